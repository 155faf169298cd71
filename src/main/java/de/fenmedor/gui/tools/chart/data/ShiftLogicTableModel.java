/*
 * Presents a transformation's weekday shift logic as a Swing table with seven rows and two
 * columns: column 0 shows localized weekday names from Monday to Sunday, and column 1 shows the
 * matching entry of the array that getShiftLogic returns. An edit in column 1 reads that array,
 * replaces one entry and writes the whole array back through setShiftLogic.
 */
package de.fenmedor.gui.tools.chart.data;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ITransformation;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the weekday shift logic of a transformation.
 */

class ShiftLogicTableModel extends AbstractTableModel {

    /**
     * Row index maps directly onto this array, so row 0 is Monday and row 6 is Sunday;
     * getShiftLogic must return at least seven entries for getValueAt and setValueAt to stay in
     * bounds.
     */
    private final String[] weekdayNames = { I18N.get("Glossary").getString("Monday"),
            I18N.get("Glossary").getString("Tuesday"),
            I18N.get("Glossary").getString("Wednesday"),
            I18N.get("Glossary").getString("Thursday"),
            I18N.get("Glossary").getString("Friday"),
            I18N.get("Glossary").getString("Saturday"),
            I18N.get("Glossary").getString("Sunday") };
    private ITransformation shiftLogic;

    final TransformationEditControl control;

    public ShiftLogicTableModel(TransformationEditControl control, ITransformation sl) {
        super();
        this.control = control;
        shiftLogic = sl;
    }

    public int getColumnCount() {
        return 2;
    }

    public int getRowCount() {
        return 7;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Only the value column accepts edits; weekday names are fixed labels.
        return column == 1;
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 0:
                return String.class;
            case 1:
                return Double.class;
            default:
                return super.getClass();
        }
    }

    public Object getValueAt(int row, int column) {
        switch (column) {
            case 0:
                return weekdayNames[row];
            case 1:
                double[] values = shiftLogic.getShiftLogic();
                return new Double(values[row]);
            default:
                return "########";
        }

    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        // Null edits are ignored, and the value is cast to Double, matching the class declared for
        // column 1.
        if (column == 1 && aValue != null) {
            double[] values = shiftLogic.getShiftLogic();
            values[row] = ((Double) aValue).doubleValue();
            shiftLogic.setShiftLogic(values);
        }

    }

}
