/*
 * Sets the background colour of a single-table manipulation control, which is reached here through
 * its inputManip field. The chooser is parented to the menu's active component and preset to the
 * stored colour. A confirmed colour is saved on inputManip and then copied to the title label,
 * both spacers, the table's presentation and the button and side panels, all inside one undo
 * transaction.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class TableBackgroundColorAction extends AbstractDecisiveAction {

	/**
	 * Supplies the control, the active component used as the dialog parent, and the dialog title.
	 */
	final InputManipTableControl.ColorPopupMenu menu;

	TableBackgroundColorAction(InputManipTableControl.ColorPopupMenu colorpopupmenu, String s) {
		super(s);
		menu = colorpopupmenu;
	}

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		Color color = menu.control.inputManip.getColor();
		Color color1 = JColorChooser.showDialog(menu.activeComponent,
				menu.title, color);
		// A null return from the chooser means it was cancelled, and nothing is changed.
		if (color1 != null) {
			String editName = I18N.get("Undo").getString(
					"UndoableEdit.addSimulationLabelBackgroundColor");
			UndoTransaction undotransaction = menu.control.inputManip
					.getStorage()
					.createEdit(editName,
							false);
			try {
				menu.control.inputManip.setColor(color1);
				menu.control.titleLabel.setBackground(color1);
				menu.control.topSpacer.setBackground(color1);
				menu.control.bottomSpacer.setBackground(color1);
				// The table itself is recoloured through the component that getPresentation
				// returns, not through a field of the control.
				menu.control.tableControl.getPresentation().setBackground(
						color1);
				menu.control.buttonPanel.setBackground(color1);
				menu.control.eastPanel.setBackground(color1);
				menu.control.westPanel.setBackground(color1);
			} catch (final Exception exception) {
				// A throwing setter stops the remaining updates and rolls back the transaction.
				undotransaction
				.rollback(exception,
						editName);
				return;
			} finally {
				// Ends the transaction whether the updates succeeded or were rolled back.
				undotransaction.end();
			}
			return;
		} 
	}

}
