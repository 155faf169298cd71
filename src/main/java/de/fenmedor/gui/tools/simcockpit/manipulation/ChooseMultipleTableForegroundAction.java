/*
 * Lets the user change the font colour of a multiple-table control. The chooser starts at the
 * manipulator's font colour, which is kept apart from its background colour. A confirmed choice is
 * stored as the new font colour and applied to the title label's foreground, inside one undo
 * transaction.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class ChooseMultipleTableForegroundAction extends DecisiveAction {
    final MultipleManipTableControl.ColorPopupMenu control;

    ChooseMultipleTableForegroundAction(final MultipleManipTableControl.ColorPopupMenu controlParam, final String caption) {
        super(caption);
        this.control = controlParam;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final Color oldColor = this.control.control.manipulator.getFontcolor();
        // Here the dialog is parented on the control's header panel, not on the popup menu's
        // component.
        final Color newColor = JColorChooser.showDialog(this.control.control.headerPanel, this.control.title, oldColor);
        // A null result means cancel, so no transaction is created.
        if (newColor != null) {
            final String actionName = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelForegroundColor");
            final UndoTransaction undoTransaction = this.control.control.manipulator.getStorage()
                    .createEdit(actionName, false);
            try {
                this.control.control.manipulator.setFontcolor(newColor);
                this.control.control.titleLabel.setForeground(newColor);
            } catch (final Exception ex) {
                // A failing setter aborts the edit with its cause, and end in finally still closes
                // the transaction.
                undoTransaction.abort(ex, actionName);
            } finally {
                undoTransaction.end();
            }
        }
    }
}
