/*
 * Extends the Swing combo box so that each of its three constructors, after the superclass has
 * taken the items or model, applies the font from GuiUtilities.getDefaultFont().
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * A JComboBox whose font defaults to the application default.
 */
public class AppComboBox extends JComboBox {

    public AppComboBox() {
        super();
        applyFont();
    }

    public AppComboBox(final Object[] items) {
        super(items);
        applyFont();
    }

    public AppComboBox(final ComboBoxModel aModel) {
        super(aModel);
        applyFont();
    }

    private void applyFont() {
        this.setFont(GuiUtilities.getDefaultFont());
    }
}
