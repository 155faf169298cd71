package de.fenmedor.gui.tools.table;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class TimeStampTableControl$11 extends MouseMotionAdapter {

    TimeStampTableControl$11(TimeStampTableControl timestampcontrol) {
        super();
        timeStampControl = timestampcontrol;
    }

    /**
     * Dragging only marks the gesture and selects the row under the pointer; the move happens on
     * release.
     */
    public void mouseDragged(MouseEvent e) {
        timeStampControl.dragging = true;
        int position = timeStampControl.table.rowAtPoint(e.getPoint());
        // A pointer outside all rows gives -1, which makes setRowSelectionInterval throw.
        timeStampControl.table.setRowSelectionInterval(position, position);
        timeStampControl.table.setSelectionForeground(Color.BLACK);
        timeStampControl.table.setSelectionBackground(Color.WHITE);
    }

    final TimeStampTableControl timeStampControl;
}
