package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

/**
 * FormattedTextField with proper set default-font. 
 */
public class FormattedField extends javax.swing.JFormattedTextField
{

	/**
	 * Constructs a FormattedField with given formatter and color scheme default-font 
	 */
	public FormattedField(AbstractFormatter formatter)
	{
		super(formatter);
		applyFont();
	}
	
	/**
	 * Constructs a standard FormattedField with the color scheme default-font
	 */
	public FormattedField()
	{
		super();
		applyFont();
	}

	private void applyFont()
	{
		// deriveFont(float) keeps the default font's family and style and sets the size to 8
		// points, whatever the default size is.
		setFont(GuiUtilities.getDefaultFont().deriveFont(8f));
	}

}
