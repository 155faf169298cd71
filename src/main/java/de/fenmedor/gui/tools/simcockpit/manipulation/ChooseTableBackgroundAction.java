/*
 * Lets the user recolour a single table control's background from its colour popup menu. The
 * chooser is parented on the menu's active component and starts at the stored colour. A confirmed
 * choice updates the stored colour and then the title label, both spacers, the table presentation
 * and the button and side panels. Everything runs inside one undo transaction on the storage.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class ChooseTableBackgroundAction extends DecisiveAction {
    /**
     * Owning popup menu; its control exposes the model as inputManip rather than manipulator.
     */
    final de.fenmedor.gui.tools.simcockpit.manipulation.InputManipTableControl.ColorPopupMenu control;

    ChooseTableBackgroundAction(
            final de.fenmedor.gui.tools.simcockpit.manipulation.InputManipTableControl.ColorPopupMenu controlParam,
            final String caption) {
        super(caption);
        this.control = controlParam;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final Color oldColor = this.control.control.inputManip.getColor();
        final Color newColor = JColorChooser.showDialog(this.control.activeComponent, this.control.title, oldColor);
        // A null colour from a cancelled dialog leaves everything unchanged and opens no edit.
        if (newColor != null) {

            final String actionName = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelBackgroundColor");
            final UndoTransaction undoTransaction = this.control.control.inputManip.getStorage().createEdit(actionName, false);
            try {
                this.control.control.inputManip.setColor(newColor);
                this.control.control.titleLabel.setBackground(newColor);
                this.control.control.topSpacer.setBackground(newColor);
                this.control.control.bottomSpacer.setBackground(newColor);
                // The table's own look comes from its presentation component, so the colour is set
                // there rather than on the table control itself.
                this.control.control.tableControl.getPresentation().setBackground(newColor);
                this.control.control.buttonPanel.setBackground(newColor);
                this.control.control.eastPanel.setBackground(newColor);
                this.control.control.westPanel.setBackground(newColor);
            } catch (final Exception ex) {
                // abort records the exception under the edit's label, and finally still ends the
                // transaction.
                undoTransaction.abort(ex, actionName);
            } finally {
                undoTransaction.end();
            }
        }
    }
}
