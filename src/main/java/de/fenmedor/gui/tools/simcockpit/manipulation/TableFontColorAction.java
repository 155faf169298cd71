/*
 * Changes the title font colour of a single-table manipulation control from its colour popup menu.
 * The chooser is parented to the title label itself and preset to the font colour held by
 * inputManip. A confirmed colour is stored on inputManip and shown as the title label's
 * foreground, all as one undoable edit.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class TableFontColorAction extends AbstractDecisiveAction {

	final InputManipTableControl.ColorPopupMenu menu;

	TableFontColorAction(InputManipTableControl.ColorPopupMenu colorpopupmenu, String s) {
		super(s);
		menu = colorpopupmenu;
	}

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		Color color = menu.control.inputManip.getFontcolor();
		Color color1 = JColorChooser.showDialog(menu.control.titleLabel,
				menu.title, color);
		// Cancelling yields null, which skips the edit.
		if (color1 != null) {
			String editName = I18N.get("Undo").getString(
					"UndoableEdit.addSimulationLabelForegroundColor");
			UndoTransaction undotransaction = menu.control.inputManip
					.getStorage()
					.createEdit(editName,
							false);
			try {
				menu.control.inputManip.setFontcolor(color1);
				menu.control.titleLabel.setForeground(color1);
			} catch (final Exception exception) {
				// Rolls back both changes under the edit's name if either setter throws.
				undotransaction
				.rollback(exception,
						editName);
				return;
			} finally {
				// Runs on both paths, so the transaction is always ended.
				undotransaction.end();
			}
			return;
		} 
	}

}
