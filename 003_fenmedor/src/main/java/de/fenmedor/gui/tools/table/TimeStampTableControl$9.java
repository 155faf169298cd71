package de.fenmedor.gui.tools.table;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Click selects a row and remembers it; releasing on another row after a drag moves that row.
 */
class TimeStampTableControl$9 extends MouseAdapter
  {
    final TimeStampTableControl control;

    TimeStampTableControl$9(TimeStampTableControl control)
    {
      this.control = control;
    }

    public void mouseClicked(MouseEvent e)
    {
      int row = control.table.rowAtPoint(e.getPoint());
      // Stored before the bounds check, so a click outside the rows resets it to a negative value.
      control.pressedRow = row;
      if (row < 0)
        return;
      control.table.setRowSelectionInterval(row, row);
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
        control.dragging = false;
        control.moveFactor(control.pressedRow, row);
        control.pressedRow = -1;
      }
      // Releasing on the pressed row keeps the drag flag set.
      if (row != control.pressedRow)
        control.dragging = false;
    }
  }
