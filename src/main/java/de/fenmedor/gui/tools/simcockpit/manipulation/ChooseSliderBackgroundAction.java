/*
 * Lets the user recolour a slider control's background from its colour popup menu. The modal
 * chooser starts at the manipulator's current colour. Once a colour is confirmed, it is stored in
 * the manipulator and applied to the title label, slider, range bar and footer panel. All of this
 * happens inside one undo transaction on the manipulator's storage.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class ChooseSliderBackgroundAction extends DecisiveAction {
    /**
     * Popup menu supplying the dialog parent and title, and through its control the manipulator
     * and the widgets to repaint.
     */
    final InputManipSliderControl.ColorPopupMenu control;

    ChooseSliderBackgroundAction(final InputManipSliderControl.ColorPopupMenu controlParam, final String caption) {
        super(caption);
        this.control = controlParam;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final Color oldColor = this.control.control.manipulator.getColor();
        final Color newColor = JColorChooser.showDialog(this.control.component, this.control.title, oldColor);
        // Cancelling the chooser returns null, so no edit is opened.
        if (newColor != null) {
            final String actionName = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelBackgroundColor");
            final UndoTransaction undoTransaction = this.control.control.manipulator.getStorage()
                    .createEdit(actionName, false);
            try {
                this.control.control.manipulator.setColor(newColor);
                this.control.control.titleLabel.setBackground(newColor);
	    		this.control.control.slider.setBackground(newColor);
	    		this.control.control.rangeBar.setBackground(newColor);
	    		this.control.control.footerPanel.setBackground(newColor);
            } catch (final Exception ex) {
                // An exception from any setter aborts the transaction with that cause, and end is
                // still called in finally.
                undoTransaction.abort(ex, actionName);
            } finally {
                undoTransaction.end();
            }
        }
    }
}
