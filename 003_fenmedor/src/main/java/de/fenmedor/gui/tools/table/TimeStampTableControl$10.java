package de.fenmedor.gui.tools.table;

import de.fenmedor.undo.UndoTransaction;

import java.util.Enumeration;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Writes the current column widths back to the table element when columns are moved or resized.
 */
class TimeStampTableControl$10 implements TableColumnModelListener
  {
    final TimeStampTableControl control;

    TimeStampTableControl$10(TimeStampTableControl control)
    {
      this.control = control;
    }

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
      // Resizing a frozen table is not persisted, but moving a column is saved even when frozen.
      if (control.tableElement != null && control.tableElement.getFreezed() == false)
        saveColumnWidths();
    }

    public void columnSelectionChanged(ListSelectionEvent e)
    {
    }

    private void saveColumnWidths()
    {
      TableColumnModel tCM = control.table.getColumnModel();
      if (control.tableElement == null)
        return;
      Enumeration en = tCM.getColumns();
      StringBuffer widthCoords = new StringBuffer();
      while (en.hasMoreElements())
      {
        TableColumn tC = (TableColumn)en.nextElement();
        // Widths are joined as "w;w;w;"; the trailing separator is removed below, e.g. 80, 120
        // gives "80;120".
        widthCoords.append(tC.getWidth()).append(";");
      }
      String widthString = widthCoords.toString();
      // With no columns there is nothing to store.
      if (widthString.length() < 1)
        return;

      String finalString = widthString.substring(0, widthString.length() - 1);
      // Skips creating an undo entry when the widths have not changed.
      if (!finalString.equals(control.tableElement.getWidthCoords()))
      {
        final String undoString = "setWidthCoords";
        UndoTransaction trans = control.tableElement.getStorage().createDeferredEdit(undoString, true);
        try
        {
          control.tableElement.setWidthCoords(finalString);
        }
        catch (Exception e)
        {
          trans.fail(e, undoString);
        }
        finally
        {
          trans.finish();
        }
      }
    }
  }
