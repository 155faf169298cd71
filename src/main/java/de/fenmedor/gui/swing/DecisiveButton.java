/*
 * Button that replaces the look-and-feel font with the application default font. Each of the five
 * constructors first runs the matching JButton constructor and then calls initComponents, which
 * applies that font.
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Overrides {@link JButton} to apply a default {@link java.awt.Font} when constructing
 */
public class DecisiveButton extends JButton {

	public DecisiveButton() {
		super();
		initComponents();
	}

	public DecisiveButton(String text) {
		super(text);
		initComponents();
	}

	public DecisiveButton(String text, Icon icon) {
		super(text, icon);
		initComponents();
	}

	public DecisiveButton(Action a) {
		super(a);
		initComponents();
	}

	public DecisiveButton(Icon icon) {
		super(icon);
		initComponents();
	}

	/**
	 * Every constructor ends here, so the font step is written only once.
	 */
	private void initComponents() {
		applyAppFont();
	}

	private void applyAppFont() {
		setFont(GuiUtilities.getDefaultFont());
	}
}
