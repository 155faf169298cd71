/*
 * Lets the user pick a new background colour for a graph control from its chart popup menu, and
 * applies it as one undoable edit. The chooser opens preset to the manipulator's stored colour.
 * When the user confirms, the colour is written to the manipulator first and then copied to every
 * panel, bar, label, the scroll bar and the chart of the same control, so the stored value and the
 * visible widgets agree.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class GraphBackgroundColorAction extends AbstractDecisiveAction {

	/**
	 * Popup menu that supplies the control to recolour, plus the dialog's parent component and
	 * title.
	 */
	final InputManipGraphControl.ChartPopupMenu menu;

	GraphBackgroundColorAction(InputManipGraphControl.ChartPopupMenu chartpopupmenu, String s) {
		super(s);
		menu = chartpopupmenu;
	}

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		Color color = menu.control.manipulator.getColor();
		// showDialog returns null when the user cancels, and then nothing is changed and no edit
		// is opened.
		Color color1 = JColorChooser.showDialog(menu.component, menu.title, color);
		if (color1 != null) {
			String editName = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelBackgroundColor");
			// The edit is opened before any change, so all the setters below are grouped under
			// this one named undo entry.
			UndoTransaction undotransaction = menu.control.manipulator.getStorage().createEdit(
					editName,
					false);
			try {
				menu.control.manipulator.setColor(color1);
				menu.control.headerPanel.setBackground(color1);
				menu.control.topBar.setBackground(color1);
				menu.control.bottomBar.setBackground(color1);
				menu.control.titleLabel.setBackground(color1);
				menu.control.iconPanel.setBackground(color1);
				menu.control.footerPanel.setBackground(color1);
				menu.control.chartControl.getScrollBar().setBackground(color1);
				menu.control.chartControl.getFreeChartPanel().getChart().setBackgroundPaint(color1);
			} catch (Exception exception) {
				// If any setter throws, the setters after it are skipped and the transaction is
				// rolled back with the exception and the edit name.
				undotransaction.rollback(exception, editName);
				return;
			} finally {
				// The finally block runs after a rollback as well as after success, so the
				// transaction is ended on both paths.
				undotransaction.end();
			}
			return;
		} 
	}

}
