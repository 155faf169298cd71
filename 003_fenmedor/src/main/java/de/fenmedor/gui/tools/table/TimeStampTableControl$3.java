package de.fenmedor.gui.tools.table;

import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

class TimeStampTableControl$3 extends DefaultTableColumnModel {
    private final int minWidth = 70;

    TimeStampTableControl$3(TimeStampTableControl timestampcontrol) {
        super();
        timeStampControl = timestampcontrol;
    }

    public void addColumn(TableColumn column) {
        if ((column == null) || (column.getHeaderValue() == null)) {
            return;
        }
        // Estimated at 7 per header character but never below 70, e.g. a 14-character header gives
        // 98.
        int firstTryWidth = column.getHeaderValue().toString().length() * 7;

        int w = firstTryWidth > minWidth ? firstTryWidth : minWidth;
        int newIndex = getColumnCount();
        // Compares the string length, not the token count, so this only roughly guards against
        // there being no saved entry for the index.
        if ((timeStampControl.tableModel != null) && (timeStampControl.tableModel.getWidthCoords() != null) && (timeStampControl.tableModel.getWidthCoords().length() > newIndex))
        {
            int savedWidth = getSavedWidth(newIndex);
            // A missing or unparsable saved width gives 0 and keeps the estimated width.
            if (savedWidth != 0) {
                w = savedWidth;
            }
        }
        column.setPreferredWidth(w);
        super.addColumn(column);
    }

    private int getSavedWidth(int n) {
        StringTokenizer tokzer = new StringTokenizer(timeStampControl.tableModel.getWidthCoords(), ";");
        int i = 0;
        while (tokzer.hasMoreTokens()) {
            String wid = tokzer.nextToken();
            if (i == n) {
                try {
                    return Integer.parseInt(wid);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            i++;
        }

        return 0;
    }

    public TableColumn getColumn(int columnIndex) {
        // Out-of-range indexes get an unattached dummy column instead of an exception.
        if (columnIndex >= getColumnCount())
        {
            timeStampControl.logger.log(Level.FINE, "Avoided exception, set index 0");

            return new TableColumn();
        }
        return super.getColumn(columnIndex);
    }

    public void removeColumn(TableColumn column)
    {
        super.removeColumn(column);
    }

    final TimeStampTableControl timeStampControl;
}
