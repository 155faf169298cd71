package de.fenmedor.gui.layout;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.PlaceholderTextField;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

/**
 * Placeholder text field for a number (anything Double can parse). Text that is no number is
 * replaced by "0" when the focus leaves the field.
 */
public class NumberField extends PlaceholderTextField
{
	public NumberField(ScreenState2 screenState)
	{
		super(screenState);
		setInputVerifier(new InputVerifier()
		{
			public boolean verify(JComponent input)
			{
				return isNumber(getText());
			}

			// This always returns true, so focus can always leave. Bad text is reset first: "1e3"
			// and " 2 " stay as typed, while "abc" and "" become "0".
			public boolean shouldYieldFocus(JComponent input)
			{
				if (!verify(input))
					setText("0");
				return true;
			}
		});
	}

	/**
	 * @return whether text is a number Double can parse
	 */
	static boolean isNumber(String text)
	{
		try
		{
			// Double.parseDouble also accepts "NaN" and "Infinity", so those stay in the field.
			Double.parseDouble(text);
			return true;
		}
		catch (NumberFormatException ex)
		{
			return false;
		}
	}
}
