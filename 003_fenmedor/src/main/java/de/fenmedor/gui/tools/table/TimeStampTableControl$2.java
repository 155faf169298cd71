package de.fenmedor.gui.tools.table;

import de.fenmedor.undo.UndoTransaction;

import java.util.Enumeration;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class TimeStampTableControl$2 implements TableColumnModelListener {

    public void columnAdded(TableColumnModelEvent e)
    {
    }

    public void columnRemoved(TableColumnModelEvent e)
    {
    }

    public void columnMoved(TableColumnModelEvent e)
    {
        saveColumnWidths();
    }

    public void columnMarginChanged(ChangeEvent e)
    {
        // Widths are not saved while the model is frozen, so adjusting a frozen table leaves the
        // stored layout unchanged.
        if ((timeStampControl.tableModel != null) && (!timeStampControl.tableModel.getFreezed()))
        {
            saveColumnWidths();
        }
    }

    public void columnSelectionChanged(ListSelectionEvent e)
    {
    }

    private void saveColumnWidths()
    {
        TableColumnModel cm = timeStampControl.table.getColumnModel();

        if (timeStampControl.tableModel != null)
        {
            Enumeration cols = cm.getColumns();
            // Widths are stored as one string, e.g. columns of 70, 120 and 90 give "70;120;90".
            StringBuffer actualWidthCoords = new StringBuffer();
            while (cols.hasMoreElements())
            {
                TableColumn tableColumn = (TableColumn)cols.nextElement();
                actualWidthCoords.append(tableColumn.getWidth());
                actualWidthCoords.append(";");
            }
            String widthCoords = actualWidthCoords.toString();
            if (widthCoords.length() >= 1)
            {
                // Removes the trailing separator; an empty string, which means no columns, is not
                // saved.
                widthCoords = widthCoords.substring(0, widthCoords.length() - 1);

                // Saved only when the widths changed, so repeated margin events create no
                // duplicate undo steps.
                if (!widthCoords.equals(timeStampControl.tableModel.getWidthCoords()))
                {
                    String name = "setWidthCoords";
                    UndoTransaction undo = timeStampControl.tableModel.getStorage().beginCompoundTransaction(name, true);
                    try
                    {
                        timeStampControl.tableModel.setWidthCoords(widthCoords);
                    }
                    catch (Exception ex)
                    {
                        undo.handleException(ex, name);
                    } finally {
                        undo.end();
                    }
                }
            }
        }
    }

    final TimeStampTableControl timeStampControl;

    TimeStampTableControl$2(TimeStampTableControl timeStampTableControl) {
        timeStampControl = timeStampTableControl;
    }
}
