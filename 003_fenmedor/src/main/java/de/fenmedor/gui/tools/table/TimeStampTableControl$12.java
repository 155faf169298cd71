package de.fenmedor.gui.tools.table;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TimeStampTableControl$12 extends MouseAdapter {

    TimeStampTableControl$12(TimeStampTableControl timestampcontrol) {
        super();
        timeStampControl = timestampcontrol;
    }

    public void mouseClicked(MouseEvent e) {
        int row = timeStampControl.table.rowAtPoint(e.getPoint());
        // The pressed row is the drag source that mouseReleased uses in the later moveFactor call.
        timeStampControl.pressedRow = row;
        timeStampControl.table.setRowSelectionInterval(row, row);
        timeStampControl.table.setSelectionBackground(new Color(255, 255, 51));
        timeStampControl.table.setSelectionForeground(Color.BLACK);
    }

    public void mouseReleased(MouseEvent e) {
        int releasedRow = timeStampControl.table.rowAtPoint(e.getPoint());
        // A move needs an active drag that ends on a different, valid row, and a valid pressed
        // row.
        if ((timeStampControl.dragging)
                && (releasedRow != timeStampControl.pressedRow) && (releasedRow >= 0) && (timeStampControl.pressedRow >= 0)) {
            timeStampControl.table.setRowSelectionInterval(releasedRow, releasedRow);
            timeStampControl.dragging = false;
            timeStampControl.moveFactor(timeStampControl.pressedRow, releasedRow);
            // Resetting to -1 prevents a second release from repeating the move.
            timeStampControl.pressedRow = -1;
        }
        // The dragging flag is also cleared when the release lands on a different row without
        // triggering a move.
        if (releasedRow != timeStampControl.pressedRow) {
            timeStampControl.dragging = false;
        }
    }

    final TimeStampTableControl timeStampControl;
}
