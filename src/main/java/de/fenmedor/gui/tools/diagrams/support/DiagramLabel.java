/*
 * Shows read-only text in a diagram by painting a non-editable, unfocusable text area directly.
 * The area's placeholder carries the caption, so the label is drawn without adding a child
 * component.
 */
package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveTextArea;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Non editing label for diagrams using a text area combined with the placeholder feature.
 */
public class DiagramLabel extends JComponent
{
    /**
     * This field is static, so every label shares one text area, and each new label replaces it
     * with one built for its own owner. That is why the methods below set this label's caption
     * again before each use.
     */
    private static DecisiveTextArea textField;
    private ScreenState2 owner;
    private String text;

    public DiagramLabel(ScreenState2 owner1)
    {
        owner = owner1;
        initTextField();
    }

    private void initTextField()
    {
        textField = new DecisiveTextArea(23,
                                         70, owner);
        textField.setEditable(false);
        textField.setFocusable(false);
        textField.setSize(textField.getPreferredSize());
        textField.setLocation(50, 50);
        Border border = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        Border foreground = BorderFactory.createLineBorder(GuiUtilities.getMidGray());
        Border compound = BorderFactory.createCompoundBorder(foreground, border);
        textField.setBorder(compound);
        // The area's real text stays empty, so the placeholder, which is set to the caption, is
        // what gets shown and measured.
        textField.setText("");
    }

    public void setText(String caption)
    {
        text = caption;
    }

    @Override
    public Dimension getPreferredSize()
    {
        // quick and dirty - use text as place holder
        textField.setPlaceholder(text);
        return textField.getPreferredSize();
    }

    @Override
    public void paint(Graphics g)
    {
        textField.setPlaceholder(text);
        textField.setBackground(this.getBackground());
        textField.paint(g);
    }
}
