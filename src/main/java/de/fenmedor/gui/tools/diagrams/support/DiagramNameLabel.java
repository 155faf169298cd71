/*
 * Draws a text string by borrowing a read-only, unfocusable DecisiveTextArea. setText only stores
 * the string; getPreferredSize and paint each push it into the text area before measuring or
 * painting. The text area is a static field, so all instances share it and each constructor
 * replaces it. Whichever label measured or painted last leaves its text there.
 */
package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.GuiContext;
import de.fenmedor.gui.swing.DecisiveTextArea;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Label component that renders its text through a non-editable rich text field.
 */
public class DiagramNameLabel extends JComponent {
    private static DecisiveTextArea textField;
    private GuiContext actions;
    private String text;

    public DiagramNameLabel(GuiContext actions) {
        this.actions = actions;
        initComponents();
    }

    /**
     * Create a new component for displaying rich texts
     */
    private void initComponents() {
        int cols = 70;
        int size = 17;
        textField = new DecisiveTextArea(size, cols, actions);
        textField.setEditable(false);
        textField.setFocusable(false);
        final Dimension preferredSize = textField.getPreferredSize();
        textField.setSize(preferredSize);
        textField.setLocation(50, 50);

        // createCompoundBorder puts its first argument outside, so the grey line surrounds a
        // 5-pixel empty gap around the text.
        Border gapBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        Border grayBorder = BorderFactory.createLineBorder(GuiUtilities.getBorderColor());
        Border compoundBorder = BorderFactory.createCompoundBorder(grayBorder, gapBorder);
        textField.setBorder(compoundBorder);

        textField.setText("");
    }

    /**
     * Sets the text to be displayed.
     */
    public void setText(String text) {
        this.text = text;
    }


    @Override
    public Dimension getPreferredSize() {
        // The stored text is loaded before measuring, because another label may have left
        // different text in the shared area.
        textField.setText(this.text);
        return textField.getPreferredSize();
    }

    @Override
    public void paint(Graphics g) {
        textField.setText(text);
        textField.setBackground(getBackground());
        // The text area draws straight into this component's graphics, so its own location does
        // not shift the drawing.
        textField.paint(g);
    }


}
