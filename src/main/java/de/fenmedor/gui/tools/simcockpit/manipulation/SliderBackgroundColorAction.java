/*
 * Sets the background colour of a slider manipulation control from its colour popup menu. The
 * chooser starts from the manipulator's colour. A confirmed choice is stored on the manipulator,
 * then applied to the title label, the slider, the range bar and the footer panel. The whole
 * change is one undo transaction that rolls back if any setter throws.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class SliderBackgroundColorAction extends AbstractDecisiveAction {

	/**
	 * Gives access to the slider control and the chooser's parent component and title.
	 */
	final InputManipSliderControl.ColorPopupMenu menu;

	SliderBackgroundColorAction(InputManipSliderControl.ColorPopupMenu colorpopupmenu, String s) {
		super(s);
		menu = colorpopupmenu;
	}

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		Color color = menu.control.manipulator.getColor();
		Color color1 = JColorChooser.showDialog(menu.component, menu.title, color);
		// Cancelling returns null, which skips the edit entirely.
		if (color1 != null) {
			String editName = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelBackgroundColor");
			UndoTransaction undotransaction = menu.control.manipulator.getStorage().createEdit(
					editName,
					false);
			try {
				// The stored colour is set first, and the widget setters after it only mirror this
				// value on screen.
				menu.control.manipulator.setColor(color1);
				menu.control.titleLabel.setBackground(color1);
				menu.control.slider.setBackground(color1);
				menu.control.rangeBar.setBackground(color1);
				menu.control.footerPanel.setBackground(color1);
			} catch (Exception exception) {
				// Setters after a throwing one are not reached, and the transaction is rolled back
				// with the exception.
				undotransaction.rollback(exception, editName);
				return;
			} finally {
				// Reached on success and after a rollback alike.
				undotransaction.end();
			}
			return;
		} 
	}

}
