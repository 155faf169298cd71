package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.JRadioButtonMenuItem;

/**
 * A JRadioButtonMenuItem whose font defaults to the application default.
 */
public class AppRadioButtonMenuItem extends JRadioButtonMenuItem {

    /**
     * Sets the application default font right after the superclass constructor.
     */
    public AppRadioButtonMenuItem() {
        super();
        applyFont();
    }

    private void applyFont() {
        this.setFont(GuiUtilities.getDefaultFont());
    }
}
