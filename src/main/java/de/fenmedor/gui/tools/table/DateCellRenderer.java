/*
 * Renders table cells that hold time values as date strings in the format registered for the
 * current model's time unit. Both methods look up the model through ScreenState2 on every call, so
 * a change of unit takes effect on the next render. Values are epoch milliseconds held in a
 * Double, or in a String for formatValue. With the unit "nounit" they pass through unchanged.
 */
package de.fenmedor.gui.tools.table;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.util.DateUtilities;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

public class DateCellRenderer extends DefaultTableCellRenderer {

    private ScreenState2 control;

    public DateCellRenderer(ScreenState2 control) {
        super();
        this.control = control;
    }

    /**
     * Expects a Double for any unit other than "nounit"; NaN renders as an empty cell.
     */
    public void setValue(Object value) {
        Model model = control.getModel().getScenario().getModel();
        String smodel = null;
        // With the unit "nounit" the raw value is set unformatted.
        if (!"nounit".equals(model.getTimeUnit())) {
           if (((Double) value).isNaN()) {
              super.setValue("");
              return;
           }
           // longValue truncates fractional milliseconds, for example 1500.9 becomes 1500.
           long date1 = ((Double) value).longValue();
            Date tday = new Date(date1);
            // The formatter is looked up by the time unit's name in DateUtilities.formatsByName.
            DateFormat format = (DateFormat) DateUtilities.formatsByName.get(model.getTimeUnit());
            smodel = format.format(tday);
            super.setValue(smodel);
        } else {
            super.setValue(value);
        }
    }

    /**
     * Formats a value as date string for the model's time unit.
     */
    public String formatValue(Object value) {
        Model model = control.getModel().getScenario().getModel();
        String smodel = null;
        if (!"nounit".equals(model.getTimeUnit())) {
            // the value may be given as String
            if(value instanceof String) {
            	// A numeric string such as "86400000" becomes 86400000.0, one day after the epoch;
            	// a non-numeric string throws NumberFormatException.
            	value = Double.parseDouble((String)value);
            }
            long date1 = ((Double) value).longValue();
            Date tday = new Date(date1);
            DateFormat format = (DateFormat) DateUtilities.formatsByName.get(model.getTimeUnit());
            smodel = format.format(tday);
            return smodel;
        } else {
          return value.toString();
        }
    }
}
