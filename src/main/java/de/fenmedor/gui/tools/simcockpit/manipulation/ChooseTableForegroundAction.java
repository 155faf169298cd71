/*
 * Lets the user change the font colour of a single table control. The modal chooser is parented on
 * the title label and starts at the stored font colour. A confirmed choice becomes the new font
 * colour and is applied to the title label's foreground, wrapped in one undo transaction.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class ChooseTableForegroundAction extends DecisiveAction {
    /**
     * Popup menu whose control gives access to inputManip and the title label.
     */
    final InputManipTableControl.ColorPopupMenu control;

    ChooseTableForegroundAction(final InputManipTableControl.ColorPopupMenu controlParam, final String caption) {
        super(caption);
        this.control = controlParam;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final Color oldColor = this.control.control.inputManip.getFontcolor();
        final Color newColor = JColorChooser.showDialog(this.control.control.titleLabel, this.control.title, oldColor);
        // Null means the dialog was cancelled, so no edit takes place.
        if (newColor != null) {
            final String actionName = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelForegroundColor");
            final UndoTransaction undoTransaction = this.control.control.inputManip.getStorage()
                    .createEdit(actionName, false);
            try {
                this.control.control.inputManip.setFontcolor(newColor);
                this.control.control.titleLabel.setForeground(newColor);
            } catch (final Exception ex) {
                // On failure the transaction is aborted with the cause, and end still runs in
                // finally.
                undoTransaction.abort(ex, actionName);
            } finally {
                undoTransaction.end();
            }
        }
    }
}
