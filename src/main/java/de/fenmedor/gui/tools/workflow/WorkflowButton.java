package de.fenmedor.gui.tools.workflow;

import com.jgoodies.uif.component.ToolBarButton;
import com.sun.java.swing.plaf.windows.WindowsButtonListener;

import de.fenmedor.i18n.I18N;

import java.awt.Dimension;
import java.awt.event.MouseListener;

import javax.swing.JButton;

/**
 * Wraps the tool bar button of one workstep.
 */
class WorkflowButton {

    /** absolute sizes! */
    private final int buttonWidth = 100, buttonHeight = 35;

    /** the wrapped button */
    private JButton button;

    /**
     * @param action action of the workstep shown by the button
     */
    WorkflowButton(WorkstepAction action) {
        // The button takes its text, icon and enabled state from the action.
        button = new JButton(action);
        button.setFocusable(false);
        // The key embeds action.getWorkstep() through its toString(), not getName().
        String tooltip = I18N.get("GUI").getString("WorkflowControl.ws_" + action.getWorkstep() + ".description");
        button.setToolTipText(tooltip);
        // Minimum and preferred are both fixed at 100 x 35 so the tool bar cannot shrink the
        // buttons.
        Dimension dim = new Dimension(buttonWidth, buttonHeight);
        button.setMinimumSize(dim);
        button.setPreferredSize(dim);
        button.putClientProperty("jgoodies.noContentBorder", Boolean.TRUE);
        this.configureMouseListeners();
        // Runs after the listeners are swapped; listeners it adds itself are left untouched.
        ToolBarButton.configureButton(button, true, true);
    }

    /**
     * Replaces the Windows button listeners by listeners that only forward
     * presses and releases.
     */
    private void configureMouseListeners() {
        MouseListener mouseListeners[] = button.getMouseListeners();
        for (int i = 0; i < mouseListeners.length; i++) {
            MouseListener current = mouseListeners[i];
            // Only Windows look-and-feel listeners are wrapped; under other look-and-feels the
            // loop changes nothing.
            if (current instanceof WindowsButtonListener) {
                // The wrapper is added before the original is removed; the array is a copy, so
                // changing listeners during the loop is fine.
                button.addMouseListener(new ForwardingMouseListener(this, current));
                button.removeMouseListener(current);
            }
        }
    }

    /**
     * @return wrapped button
     */
    final JButton getButton() {
        return this.button;
    }
}
