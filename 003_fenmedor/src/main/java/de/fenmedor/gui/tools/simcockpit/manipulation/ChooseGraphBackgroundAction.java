package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

/**
 * Menu action that recolours the background of a graph control, covering both its Swing panels and
 * the chart itself.
 */
class ChooseGraphBackgroundAction extends DecisiveAction {
    final InputManipGraphControl.SimCockpitTextPopupMenu control;

    ChooseGraphBackgroundAction(final InputManipGraphControl.SimCockpitTextPopupMenu controlParam, final String caption) {
        super(caption);
        this.control = controlParam;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final Color oldColor = this.control.inputManipGraphControl.inputManipGraphInternal.getColor();
        // Cancelling the dialog returns null, and then nothing is stored and no transaction is
        // opened.
        final Color newColor = JColorChooser.showDialog(this.control.owner, this.control.title, oldColor);
        if (newColor != null) {
        	
            // This uses the same undo caption key as the other background actions, so undo lists
            // every background change under one name.
            final String actionName = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelBackgroundColor");
            final UndoTransaction undoTransaction = this.control.inputManipGraphControl.inputManipGraphInternal.getStorage()
                    .startTransaction(actionName, false);
            try {
                // The model colour is set first; the panels below only mirror it on screen.
                this.control.inputManipGraphControl.inputManipGraphInternal.setColor(newColor);
                this.control.inputManipGraphControl.headerPanel.setBackground(newColor);
                this.control.inputManipGraphControl.northPanel.setBackground(newColor);
                this.control.inputManipGraphControl.southPanel.setBackground(newColor);
                this.control.inputManipGraphControl.titleLabel.setBackground(newColor);
                this.control.inputManipGraphControl.resizeHandlePanel.setBackground(newColor);
                this.control.inputManipGraphControl.bottomPanel.setBackground(newColor);
                // The scroll bar and the chart paint are recoloured apart from the panels, because
                // they draw their own background.
                this.control.inputManipGraphControl.chartControl.getScrollBar().setBackground(newColor);
                this.control.inputManipGraphControl.chartControl.getFreeChartPanel().getChart().setBackgroundPaint(newColor);
            } catch (final Exception ex) {
                // Any exception from the chart or the components aborts the whole transaction, not
                // just the failing step.
                undoTransaction.abort(ex, actionName);
            } finally {
                undoTransaction.finish();
            }
        }
    }
}
