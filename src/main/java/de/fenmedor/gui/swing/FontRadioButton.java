package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

/**
 * JRadioButton with proper set default-font. 
 */
public class FontRadioButton extends javax.swing.JRadioButton
{

	/**
	 * Constructs a JRadioButton with the default-font on given text. 
	 */
	public FontRadioButton(String text)
	{
		super(text);
		applyFont();
	}

	private void applyFont()
	{
		// Called from the constructor only, so the font is fixed at creation.
		setFont(GuiUtilities.getDefaultFont());
	}

}
