/*
 * Renders numeric time cells, taken as milliseconds, as dates formatted for the model's time unit,
 * or unchanged when the unit is "nounit". Both methods look the unit up again on every call.
 */
package de.fenmedor.gui.tools.table;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.util.DateUtilities;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

public class TimeCellRenderer extends DefaultTableCellRenderer
  {
    private ScreenState2 context;

    public TimeCellRenderer(ScreenState2 context)
    {
      this.context = context;
    }

    /**
     * formats a time compatible string for the table cell
     */
    public void setValue(Object str)
    {
      Model simCockpitModel = context.getModel().getScenario().getModel();
      // With the "nounit" unit the value is shown unformatted.
      if (!"nounit".equals(simCockpitModel.getTimeUnit()))
      {
        // Anything but a Double fails the cast here, and fractions are cut off, so 1500.9 becomes
        // 1500 ms.
        long milis = ((Double)str).longValue();
        Date d = new Date(milis);
        // The DateFormat is looked up by the unit's name in the shared formatsByName map.
        DateFormat fmt = (DateFormat)DateUtilities.formatsByName.get(simCockpitModel.getTimeUnit());
        super.setValue(fmt.format(d));
      }
      else
      {
        super.setValue(str);
      }
    }

    public String formatTimeValue(Object str)
    {
      Model simCockpitModel = context.getModel().getScenario().getModel();
      if (!"nounit".equals(simCockpitModel.getTimeUnit()))
      {
        // Unlike setValue, this accepts a String and parses it first, so "60000" is formatted as
        // 60000 ms.
        if (str instanceof String)
        {
          str = Double.parseDouble((String)str);
        }
        long milis = ((Double)str).longValue();
        Date d = new Date(milis);
        DateFormat fmt = (DateFormat)DateUtilities.formatsByName.get(simCockpitModel.getTimeUnit());
        return fmt.format(d);
      }
      // With "nounit", the value's own toString is returned, so a String argument comes back
      // unchanged.
      return str.toString();
    }
  }
