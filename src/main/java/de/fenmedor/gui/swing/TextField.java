/*
 * Text field in the application's default font; both constructors set that font right after the
 * superclass constructor runs.
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.JTextField;

/**
 * Text field using the application's default font.
 */
public class TextField extends JTextField {

    public TextField() {
        super();
        setFont(GuiUtilities.getDefaultFont());
    }

    public TextField(int columns) {
        super(columns);
        setFont(GuiUtilities.getDefaultFont());
    }
}
