package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.DecisiveTextArea;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Displays a preview component for the label
 */
public class LabelPreview extends JComponent {

    /**
     * The editor we use behind the scenes
     */
    private static DecisiveTextArea editor;
    private ScreenState2 frame;

    /**
     * The label text we're using
     */
    private String label;

    /**
     * Construct the label preview
     * @param inFrame the editor frame
     */
    public LabelPreview(ScreenState2 inFrame) {
        frame = inFrame;

        // Configure the editor
        initEditor();
    }

    private void initEditor() {
        // Install the text component
        editor = new DecisiveTextArea(23, 70,frame);
        editor.setEditable(false);
        editor.setFocusable(false);

        // Make sure the cell will grow
        editor.setSize(editor.getPreferredSize());
        editor.setLocation(50, 50);

        Border insideBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        Border outsideBorder = BorderFactory.createLineBorder(GuiUtilities.getBorderColor());
        editor.setBorder(BorderFactory.createCompoundBorder(outsideBorder, insideBorder));
        editor.setText("");
    }

    /**
     * Set the label text
     *
     * @param inLabel the new value
     */
    public void setLabel(String inLabel) {
        label = inLabel;
    }

    /**
     * The preferred size is the size of the underlying editor
     *
     * @return the prefferred size
     */
    @Override
    public Dimension getPreferredSize() {
        // The label is pushed into the editor before measuring, because the shared editor may hold
        // another preview's text.
        editor.setText(label);
        return editor.getPreferredSize();
    }

    /**
     * Paint the underlying editor. Note that this doesn't support editing the text, just showing a preview
     *
     * @param g the graphic context
     */
    @Override
    public void paint(Graphics g) {
        editor.setText(label);
        editor.setBackground(getBackground());
        // Painting delegates to the shared editor at this component's graphics, copying the
        // background so it matches.
        editor.paint(g);
    }
}
