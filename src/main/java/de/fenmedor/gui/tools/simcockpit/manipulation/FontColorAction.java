/*
 * Lets the user pick a new font colour for the manipulator behind `owner` in a Swing colour
 * chooser that opens with the current font colour. The chosen colour is written to the model and
 * to the title label inside one undo transaction.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class FontColorAction extends AbstractDecisiveAction {

	final InputManipSliderControl.ColorPopupMenu owner;

	FontColorAction(final InputManipSliderControl.ColorPopupMenu owner, final String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final Color currentColor = this.owner.control.manipulator.getFontcolor();
		final Color newColor = JColorChooser.showDialog(this.owner.control.titleLabel,
				this.owner.title, currentColor);
		// `showDialog` returns null when the dialog is cancelled, so nothing changes and no undo
		// transaction is opened.
		if (newColor != null) {
			final String undoName = I18N.get("Undo").getString(
				"UndoableEdit.addSimulationLabelForegroundColor");
			final UndoTransaction trans = this.owner.control.manipulator.getStorage().createEdit(
				undoName, false);
			try {
				this.owner.control.manipulator.setFontcolor(newColor);
				this.owner.control.titleLabel.setForeground(newColor);
			}
			catch (final Exception exc) {
				// Model and label updates share one transaction, so a failure in either is rolled
				// back under the same undo name.
				trans.rollback(exc, undoName);
			}
			finally {
				// `end()` sits in `finally` so the transaction is closed after both success and
				// rollback.
				trans.end();
			}
		}

	}

}
