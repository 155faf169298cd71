/*
 * A numeric text field built on DecisiveTextField that holds its value as a number and drops a
 * trailing ".0" whenever text is set.
 */
package de.fenmedor.gui.layout;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

public class BaseTextField extends DecisiveTextField
{
	private String lastValidText;

	public BaseTextField(ScreenState2 guiController)
	{
		super(guiController);
		this.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				// On Enter, text that parses as a double is set again, for example "3.0" becomes
				// "3"; any other text is replaced by the last text given to setText.
				String txt = getText();
				try
				{
					Double.valueOf(getText());
				}
				catch (NumberFormatException ex)
				{
					txt = lastValidText;
				}
				setText(txt);
			}
		});
		this.setInputVerifier(new InputVerifier()
		{
			public boolean verify(JComponent arg0)
			{
				boolean valid = true;
				final String text = getText();
				try
				{
					Double.parseDouble(text);
				}
				catch (NumberFormatException ex)
				{
					valid = false;
				}
				return valid;
			}

			public boolean shouldYieldFocus(JComponent arg0)
			{
				// Invalid text is overwritten with "0" and focus is always released, so the user
				// is never stuck in the field.
				if (!verify(arg0))
					setText("0");
				return true;
			}
		});
	}

	public void setText(String text)
	{
		if (text != null && text.endsWith(".0"))
			text = text.substring(0, text.length() - 2);
		// lastValidText holds whatever passes through here, including the text set by the Enter
		// handler and focus handling above.
		lastValidText = text;
		super.setText(text);

	}
}
