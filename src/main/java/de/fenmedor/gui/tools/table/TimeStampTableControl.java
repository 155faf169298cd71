package de.fenmedor.gui.tools.table;

import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table sheet whose rows are the curves of the table; a row dragged onto another row moves that
 * curve there. Column widths are kept in the table element.
 */
public class TimeStampTableControl extends TableControl {

  /**
   * Named after the package; WidthColumnModel logs to it when it meets an out-of-range column
   * index.
   */
  final Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

  /** Set while a row is dragged; a release on another row then moves the pressed row. */
  boolean dragging;

  /** Row under the last press, -1 when none. */
  int pressedRow = -1;

  /** Rows shown in a bold font (TableTool.addBoldRow and removeBoldRow). */
  final java.util.Set boldRows = new java.util.HashSet();

  public TimeStampTableControl(SheetTool tool, ScreenState context) {
    super(tool, context);
    // The model reads the saved widths from this control's table element as each column is added.
    TableColumnModel columnModel = new WidthColumnModel(this);
    columnModel.addColumnModelListener(new WidthSaver(this));
    table.setColumnModel(columnModel);
    table.addMouseMotionListener(new RowDragMarker(this));
    table.addMouseListener(new RowMover(this));
  }

  /** Sets row <code>row</code> in a bold font or back to the table's font. */
  void setBoldRow(int row, boolean bold) {
    if (bold) {
      boldRows.add(Integer.valueOf(row));
    } else {
      boldRows.remove(Integer.valueOf(row));
    }
    // The rows are joined with commas, e.g. rows 2 and 5 give "2,5". The order follows the
    // HashSet, not the row numbers.
    StringBuffer rows = new StringBuffer();
    for (java.util.Iterator it = boldRows.iterator(); it.hasNext();) {
      rows.append(rows.length() > 0 ? "," : "").append(it.next());
    }
    table.setHighlightedRows(rows.toString());
    // An empty set turns highlighting off entirely instead of leaving an empty row list active.
    table.setHighlightRows(!boldRows.isEmpty());
    table.repaint();
  }

  /**
   * Reads nothing: this table keeps its widths as "w;w;w" (WidthSaver, WidthColumnModel), not as
   * the key;width pairs of TableControl, so its columns are named from the curve group.
   */
  protected void fillWidthCoordsArray() {
  }

  /**
   * Moves the curve shown in row <code>from</code> to the position of row <code>to</code> in the
   * table's curve group, as one undoable step.
   */
  void moveFactor(int from, int to) {
    if (tableElement == null) {
      return;
    }
    // Only the first curve group of the table element is reordered.
    List groups = tableElement.getElementsByClass(CurveGroup.class);
    if (groups.isEmpty()) {
      return;
    }
    CurveGroup group = (CurveGroup) groups.get(0);
    List refs = group.getRefs();
    // An invalid source row or a negative target returns before any undo transaction is opened.
    if (from < 0 || from >= refs.size() || to < 0) {
      return;
    }
    String undoName = I18N.get("Undo").getString("UndoableEdit.moveFactor");
    UndoTransaction transaction = tableElement.getStorage().createEdit(undoName, true);
    try {
      group.moveRef((Curve) refs.get(from), to);
    } catch (Exception e) {
      transaction.rollback(e, undoName);
    } finally {
      // The transaction is ended whether the move succeeded or was rolled back.
      transaction.end();
    }
    // The rows are re-read after the transaction, so the table shows the group's new order.
    tableModel.fireTableDataChanged();
  }

  /**
   * Writes the current column widths back to the table element when columns are moved or resized.
   */
  static class WidthSaver implements TableColumnModelListener
  {
    final TimeStampTableControl control;

    WidthSaver(TimeStampTableControl control)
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
      // The model is read before the null check, but it is only used once a table element exists.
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

      // This drops the trailing ";" of the last width.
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
          trans.rollback(e, undoString);
        }
        finally
        {
          trans.end();
        }
      }
    }
  }

  static class WidthColumnModel extends DefaultTableColumnModel {
    /**
     * This is the floor for the estimated width. A saved width of any nonzero value, even a
     * smaller one, still wins.
     */
    private final int minWidth = 70;

    WidthColumnModel(TimeStampTableControl timestampcontrol) {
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
        if ((timeStampControl.tableElement != null) && (timeStampControl.tableElement.getWidthCoords() != null) && (timeStampControl.tableElement.getWidthCoords().length() > newIndex))
        {
            int savedWidth = getSavedWidth(newIndex);
            // A missing or unparsable saved width gives 0 and keeps the estimated width.
            if (savedWidth != 0) {
                w = savedWidth;
            }
        }
        column.setPreferredWidth(w);
        super.addColumn(column);
        // As in the column model this one replaces: a column change voids the cached cells and names.
        timeStampControl.cache = new Object[timeStampControl.tableModel.getRowCount()][timeStampControl.tableModel.getColumnCount()];
        timeStampControl.columnNames = new String[timeStampControl.tableModel.getColumnCount()];
    }

    /**
     * Returns token n of the ";"-separated widths, e.g. "80;120" with n 1 gives 120. A missing
     * token or an unparsable one gives 0.
     */
    private int getSavedWidth(int n) {
        StringTokenizer tokzer = new StringTokenizer(timeStampControl.tableElement.getWidthCoords(), ";");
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

  /**
   * Marks a drag in progress and keeps the row under the cursor selected with black on white.
   */
  static class RowDragMarker extends MouseMotionAdapter
  {
    final TimeStampTableControl control;

    RowDragMarker(TimeStampTableControl control)
    {
      this.control = control;
    }

    public void mouseDragged(MouseEvent e)
    {
      // The drag flag is set even when the pointer is outside the rows.
      control.dragging = true;
      int row = control.table.rowAtPoint(e.getPoint());
      // Negative means the pointer is outside any row.
      if (row < 0)
        return;
      control.table.setRowSelectionInterval(row, row);
      // Black on white marks the drop target, unlike the yellow used on press.
      control.table.setSelectionForeground(Color.BLACK);
      control.table.setSelectionBackground(Color.WHITE);
    }
  }

  /**
   * Press selects a row and remembers it; releasing on another row after a drag moves that row.
   */
  static class RowMover extends MouseAdapter
  {
    final TimeStampTableControl control;

    RowMover(TimeStampTableControl control)
    {
      this.control = control;
    }

    public void mousePressed(MouseEvent e)
    {
      int row = control.table.rowAtPoint(e.getPoint());
      // Stored before the bounds check, so a press outside the rows resets it to a negative value.
      control.pressedRow = row;
      if (row < 0)
        return;
      control.table.setRowSelectionInterval(row, row);
      // Yellow marks the row that was picked up.
      control.table.setSelectionBackground(new Color(255, 255, 51));
      control.table.setSelectionForeground(Color.BLACK);
    }

    public void mouseReleased(MouseEvent e)
    {
      int row = control.table.rowAtPoint(e.getPoint());
      // Both rows must be real and different, and a drag must have happened, before the move.
      if (control.dragging && row != control.pressedRow && row >= 0 && control.pressedRow >= 0)
      {
        control.table.setRowSelectionInterval(row, row);
        // Both the drag flag and the pressed row are cleared around the move, so a later release
        // without a new press cannot move anything again.
        control.dragging = false;
        control.moveFactor(control.pressedRow, row);
        control.pressedRow = -1;
      }
      // Releasing on the pressed row keeps the drag flag set.
      if (row != control.pressedRow)
        control.dragging = false;
    }
  }
}
