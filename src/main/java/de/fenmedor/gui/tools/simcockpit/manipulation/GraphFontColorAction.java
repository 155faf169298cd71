/*
 * Lets the user pick the title font colour of a graph control and records it as one undoable edit.
 * The chooser is parented to the control's header panel and preset to the manipulator's font
 * colour. A confirmed choice is stored on the manipulator and then applied as the title label's
 * foreground.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class GraphFontColorAction extends AbstractDecisiveAction {

	final InputManipGraphControl.ChartPopupMenu menu;

	GraphFontColorAction(InputManipGraphControl.ChartPopupMenu chartpopupmenu, String s) {
		super(s);
		menu = chartpopupmenu;
	}

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		Color color = menu.control.manipulator.getFontcolor();
		Color color1 = JColorChooser.showDialog(menu.control.headerPanel, menu.title,
				color);
		// A cancelled chooser returns null, which leaves the colour unchanged and opens no edit.
		if (color1 != null) {
			String editName = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelForegroundColor");
			UndoTransaction undotransaction = menu.control.manipulator.getStorage().createEdit(
					editName,
					false);
			try {
				menu.control.manipulator.setFontcolor(color1);
				menu.control.titleLabel.setForeground(color1);
			} catch (Exception exception) {
				// A failing setter rolls back the transaction, and the label update is skipped if
				// the manipulator update throws.
				undotransaction.rollback(exception, editName);
				return;
			} finally {
				// Runs on both the success path and the rollback path.
				undotransaction.end();
			}
			return;
		} 
	}

}
