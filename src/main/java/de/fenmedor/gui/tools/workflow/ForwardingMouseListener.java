/*
 * Wraps another mouse listener and passes on only press and release events. Clicks, enters, exits,
 * drags, moves and wheel events fall to the empty MouseAdapter methods, so the wrapped listener
 * never receives them.
 */
package de.fenmedor.gui.tools.workflow;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Forwards only mouse presses and releases to the wrapped
 * {@link com.sun.java.swing.plaf.windows.WindowsButtonListener}.
 */
class ForwardingMouseListener extends MouseAdapter {

    /**
     * Receives every press and release unchanged, including the event object.
     */
    final MouseListener delegate;
    final WorkflowButton owner;

    ForwardingMouseListener(WorkflowButton owner, MouseListener delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        delegate.mousePressed(e);
    }

    @Override
    public void mouseReleased(MouseEvent mouseevent) {
        delegate.mouseReleased(mouseevent);
    }


}
