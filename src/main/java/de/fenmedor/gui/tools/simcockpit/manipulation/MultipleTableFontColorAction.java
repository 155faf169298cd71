/*
 * Changes the title font colour of a multiple-table manipulation control through its colour popup
 * menu. The chooser is parented to the header panel and preset to the manipulator's font colour. A
 * confirmed colour is stored on the manipulator and set as the title label's foreground within one
 * undo transaction.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class MultipleTableFontColorAction extends AbstractDecisiveAction  {

	final MultipleManipTableControl.ColorPopupMenu menu;

	MultipleTableFontColorAction(MultipleManipTableControl.ColorPopupMenu colorpopupmenu, String s) {
		super(s);
		menu = colorpopupmenu;
	}

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		Color color = menu.control.manipulator.getFontcolor();
		Color color1 = JColorChooser.showDialog(menu.control.headerPanel, menu.title,
				color);
		// A null result means the user cancelled, so no edit is created.
		if (color1 != null) {
			String editName = I18N.get("Undo").getString(
					"UndoableEdit.addSimulationLabelForegroundColor");
			UndoTransaction undotransaction = menu.control.manipulator
			.getStorage()
			.createEdit(editName,
					false);
			try {
				menu.control.manipulator.setFontcolor(color1);
				menu.control.titleLabel.setForeground(color1);
			} catch (final Exception exception) {
				// If either setter throws, the change is rolled back under the same edit name it
				// was opened with.
				undotransaction
				.rollback(exception,
						editName);
				return;
			} finally {
				// Runs after the rollback too, so the transaction is always ended once it has been
				// created.
				undotransaction.end();
			}
			return;
		} 
	}

}
