package de.fenmedor.gui.tools.table;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Marks a drag in progress and keeps the row under the cursor selected with black on white.
 */
class TimeStampTableControl$8 extends MouseMotionAdapter
  {
    final TimeStampTableControl control;

    TimeStampTableControl$8(TimeStampTableControl control)
    {
      this.control = control;
    }

    public void mouseDragged(MouseEvent e)
    {
      control.dragging = true;
      int row = control.table.rowAtPoint(e.getPoint());
      // Negative means the pointer is outside any row.
      if (row < 0)
        return;
      control.table.setRowSelectionInterval(row, row);
      control.table.setSelectionForeground(Color.BLACK);
      control.table.setSelectionBackground(Color.WHITE);
    }
  }
