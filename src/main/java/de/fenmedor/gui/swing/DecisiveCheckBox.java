/*
 * Check box that sets the shared default font from GuiUtilities in each of its three constructors,
 * after the JCheckBox constructor has run.
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.JCheckBox;

public class DecisiveCheckBox extends JCheckBox {
	public DecisiveCheckBox() {
        super();
        applyFont();
    }

    public DecisiveCheckBox(String text) {
        super(text);
        applyFont();
    }

    public DecisiveCheckBox(String string, boolean flag) {
        super(string, flag);
        applyFont();
    }
    
    private void applyFont() {
        this.setFont(GuiUtilities.getDefaultFont());
    }
}
