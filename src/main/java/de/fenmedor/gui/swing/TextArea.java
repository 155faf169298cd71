package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Text area using the application's default font, that hands out the one scroll pane it is shown
 * in.
 */
public class TextArea extends JTextArea {

    private JScrollPane scrollPane;

    public TextArea(int rows, int columns) {
        super(rows, columns);
        setFont(GuiUtilities.getDefaultFont());
    }

    /**
     * @return the scroll pane holding this area, created on the first call
     */
    public JScrollPane getScrollPane() {
        // The pane is created once and kept, because a Swing component has only one parent and a
        // second pane would take the area out of the first.
        if (scrollPane == null) {
            scrollPane = new JScrollPane(this);
        }
        return scrollPane;
    }
}
