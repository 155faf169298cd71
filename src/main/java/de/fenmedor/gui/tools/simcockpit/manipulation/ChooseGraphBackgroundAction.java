/*
 * Lets the user recolour a graph control's background from its popup menu. A modal colour chooser
 * starts at the manipulator's current colour. On confirmation the manipulator stores the new
 * colour, and each surrounding panel, bar and label, the scroll bar and the chart background are
 * repainted with it. All of this happens inside one undo transaction opened on the manipulator's
 * storage.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class ChooseGraphBackgroundAction extends DecisiveAction {
    /**
     * Popup menu that owns this entry. It supplies the dialog parent and title, and its enclosing
     * control holds the manipulator and every widget that gets recoloured.
     */
    final InputManipGraphControl.ChartPopupMenu control;

    ChooseGraphBackgroundAction(final InputManipGraphControl.ChartPopupMenu controlParam, final String caption) {
        super(caption);
        this.control = controlParam;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final Color oldColor = this.control.control.manipulator.getColor();
        final Color newColor = JColorChooser.showDialog(this.control.component, this.control.title, oldColor);
        // showDialog returns null when the user cancels, so then no undo edit is opened and
        // nothing changes.
        if (newColor != null) {
        	
            final String actionName = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelBackgroundColor");
            final UndoTransaction undoTransaction = this.control.control.manipulator.getStorage()
                    .createEdit(actionName, false);
            try {
                // The stored colour is set first, and the widget calls that follow mirror it on
                // screen.
                this.control.control.manipulator.setColor(newColor);
                this.control.control.headerPanel.setBackground(newColor);
                this.control.control.topBar.setBackground(newColor);
                this.control.control.bottomBar.setBackground(newColor);
                this.control.control.titleLabel.setBackground(newColor);
                this.control.control.iconPanel.setBackground(newColor);
                this.control.control.footerPanel.setBackground(newColor);
                this.control.control.chartControl.getScrollBar().setBackground(newColor);
                this.control.control.chartControl.getFreeChartPanel().getChart().setBackgroundPaint(newColor);
            } catch (final Exception ex) {
                // On failure the cause is passed to abort, and the finally block still calls end,
                // so the transaction is closed on both paths.
                undoTransaction.abort(ex, actionName);
            } finally {
                undoTransaction.end();
            }
        }
    }
}
