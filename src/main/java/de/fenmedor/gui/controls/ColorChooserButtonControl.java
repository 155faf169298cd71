/*
 * Shows a button whose foreground colour is bound to a colour property of the model. Clicking
 * opens a modal JColorChooser dialog that starts from the button's background; pressing OK sets
 * the foreground and writes it to the model through BeanControl.write. No focus listener is
 * registered, so the chooser's OK action is the only path that writes.
 */
package de.fenmedor.gui.controls;

import de.fenmedor.gui.DialogFactory;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.i18n.I18N;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;

public class ColorChooserButtonControl extends BeanControl {
	/**
	 * Loaded once, when the class is initialized.
	 */
	private static final String dialogTitle = I18N.get("GUI").getString("ColorChooserButtonControl.TITLE");

	public ColorChooserButtonControl(Object model, String propertyName) {
		super(model, propertyName, new StyledButton(Icons.COLOR_CHOOSER), "foreground", false);
		// Attaches the chooser action to the button passed to super after the superclass
		// has finished setup.
		presentation = createButton();
		// Reloads the model's colour into the button's foreground after the chooser action is
		// attached.
		refresh();
	}

	private JButton createButton() {
		JButton button = (JButton) presentation;
		final JColorChooser chooser = new JColorChooser();
		// Passed as the dialog's OK listener; cancel has no listener, so cancelling leaves both
		// button and model unchanged.
		final ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Color color = chooser.getColor();
				presentation.setForeground(color);
				write();
			}
		};
		button.addActionListener(new ActionListener() {
			private ActionListener listener;

			private JColorChooser dialogChooser;

			{
				listener = l;
				dialogChooser = chooser;
			}

			public void actionPerformed(ActionEvent e) {
				dialogChooser.setColor(presentation.getBackground());
				JDialog dialog = JColorChooser.createDialog(DialogFactory
						.currentWindow(), dialogTitle, true, dialogChooser,
                        listener,
				        null);
				dialog.setVisible(true);
			}
		});
		return button;
	}
}
