package de.fenmedor.actions;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.JMenu;

/**
 * A menu that has the default font applied.
 */
public class FontMenu extends JMenu {

	/**
	 * Create a JMenu with the specified text.
	 */
	public FontMenu(String s) {
		// The default font is set after construction, so it replaces the look-and-feel font.
		super(s);
		applyDefaultFont();
	}

	private void applyDefaultFont() {
		setFont(GuiUtilities.getDefaultFont());
	}

}
