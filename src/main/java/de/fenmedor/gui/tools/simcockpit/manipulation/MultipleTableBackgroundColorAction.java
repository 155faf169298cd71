/*
 * Recolours the background of a multiple-table manipulation control from its colour popup menu.
 * The chosen colour is stored on the manipulator and then copied to the header, content, spacer,
 * table, button and side panels. All of this runs inside one undo transaction that is rolled back
 * if any step throws. Cancelling the chooser, which returns null, changes nothing.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class MultipleTableBackgroundColorAction extends AbstractDecisiveAction {

	/**
	 * Supplies the target control and the chooser's parent component and title.
	 */
	final MultipleManipTableControl.ColorPopupMenu menu;

	MultipleTableBackgroundColorAction(MultipleManipTableControl.ColorPopupMenu colorpopupmenu, String s) {
		super(s);
		menu = colorpopupmenu;
	}

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		Color color = menu.control.manipulator.getColor();
		Color color1 = JColorChooser.showDialog(menu.component, menu.title, color);
		if (color1 != null) {
			String editName = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelBackgroundColor");
			// Opened before the first setter so the model change and every panel change form a
			// single undo entry.
			UndoTransaction undotransaction = menu.control.manipulator.getStorage().createEdit(
					editName,
					false);
			try {
				// The model is updated before the widgets, so a failure in a widget setter still
				// goes through the rollback below.
				menu.control.manipulator.setColor(color1);
				menu.control.headerPanel.setBackground(color1);
				menu.control.contentPanel.setBackground(color1);
				menu.control.topSpacer.setBackground(color1);
				menu.control.bottomSpacer.setBackground(color1);
				menu.control.tablePanel.setBackground(color1);
				menu.control.buttonPanel.setBackground(color1);
				menu.control.eastPanel.setBackground(color1);
				menu.control.westPanel.setBackground(color1);
			} catch (Exception exception) {
				// Later panels keep their old colour because the setters after the failing one do
				// not run.
				undotransaction.rollback(exception, editName);
				return;
			} finally {
				// Ends the transaction on both the success path and the rollback path.
				undotransaction.end();
			}
			return;
		} 
	}

}
