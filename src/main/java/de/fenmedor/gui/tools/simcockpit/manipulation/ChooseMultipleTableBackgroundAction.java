/*
 * Lets the user recolour the background of a multiple-table control from its colour popup menu.
 * The current manipulator colour starts the modal chooser. A confirmed choice is stored in the
 * manipulator and then applied to the header, content, table, button, spacer and side panels. All
 * of this runs in one undo transaction on the manipulator's storage.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class ChooseMultipleTableBackgroundAction extends DecisiveAction {
    /**
     * Owning popup menu that gives the dialog parent and title, and reaches the control's
     * manipulator and panels through its control field.
     */
    final MultipleManipTableControl.ColorPopupMenu control;

    ChooseMultipleTableBackgroundAction(final MultipleManipTableControl.ColorPopupMenu controlParam, final String caption) {
        super(caption);
        this.control = controlParam;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final Color oldColor = this.control.control.manipulator.getColor();
        final Color newColor = JColorChooser.showDialog(this.control.component, this.control.title, oldColor);
        // A cancelled dialog yields null, which skips the whole edit.
        if (newColor != null) {
        	
            // The undo label text is looked up in the Undo bundle under this key.
            final String actionName = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelBackgroundColor");
            final UndoTransaction undoTransaction = this.control.control.manipulator.getStorage()
                    .createEdit(actionName, false);
            try {
                this.control.control.manipulator.setColor(newColor);
                this.control.control.headerPanel.setBackground(newColor);
                this.control.control.contentPanel.setBackground(newColor);
	    		this.control.control.topSpacer.setBackground(newColor);
	    		this.control.control.tablePanel.setBackground(newColor);
	    		this.control.control.buttonPanel.setBackground(newColor);
	    		this.control.control.bottomSpacer.setBackground(newColor);
	    		this.control.control.westPanel.setBackground(newColor);
	    		this.control.control.eastPanel.setBackground(newColor);
            } catch (final Exception ex) {
                // abort receives the exception and the label, and end runs afterwards in finally
                // either way.
                undoTransaction.abort(ex, actionName);
            } finally {
                undoTransaction.end();
            }
        }
    }
}
