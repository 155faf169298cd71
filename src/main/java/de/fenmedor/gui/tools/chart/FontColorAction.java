/*
 * Menu action that lets the user pick a chart font colour and applies it to the chart and to its
 * title and description labels as one undoable edit.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class FontColorAction extends AbstractDecisiveAction {

		final ChartControl.ChartPopupMenu owner;
		
		FontColorAction(ChartControl.ChartPopupMenu owner, String iconName) {
			super(iconName); 
			this.owner = owner;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// The chooser starts at the chart's current font colour.
			Color color = owner.chartControl.chart.getFontcolor();
			// A cancelled dialog returns null, which leaves everything unchanged.
			color = JColorChooser.showDialog(owner.chartControl.titlePanel, owner.title, color);
						
			if (color != null) {
				String undoName = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelForegroundColor");
				
				// On any exception the transaction is rolled back; end runs in every case.
				UndoTransaction transaction = owner.chartControl.chart.getStorage().createEdit(undoName, false);
				try {
					owner.chartControl.chart.setFontcolor(color);
					owner.chartControl.titleLabel.setForeground(color);
					owner.chartControl.descriptionLabel.setForeground(color);
				} catch (Exception ex) {
					transaction.rollback(ex, undoName);
				} finally {
					transaction.end();
				}
			} 
		}
	}
