package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

/**
 * Menu action that sets the background colour for a table control holding several entries,
 * applying it to every surrounding panel.
 */
class ChooseMultipleTableBackgroundAction extends DecisiveAction {
    final MultipleManipTableControl.MultipleTableColorMenu control;

    ChooseMultipleTableBackgroundAction(final MultipleManipTableControl.MultipleTableColorMenu controlParam, final String caption) {
        super(caption);
        this.control = controlParam;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final Color oldColor = this.control.multipleManipTableControl.multipleManipTableInternal.getColor();
        // A null result means the user cancelled, and then the stored colour stays as it was.
        final Color newColor = JColorChooser.showDialog(this.control.anchor, this.control.title, oldColor);
        if (newColor != null) {
        	
            final String actionName = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelBackgroundColor");
            // A single transaction makes the model change and all the panel updates one undo step.
            final UndoTransaction undoTransaction = this.control.multipleManipTableControl.multipleManipTableInternal.getStorage()
                    .startTransaction(actionName, false);
            try {
                // The colour is stored before the panels are painted, so a failure further down
                // still aborts the model change.
                this.control.multipleManipTableControl.multipleManipTableInternal.setColor(newColor);
                this.control.multipleManipTableControl.headerPanel.setBackground(newColor);
                this.control.multipleManipTableControl.rowPanel.setBackground(newColor);
	    		this.control.multipleManipTableControl.scrollPane.setBackground(newColor);
	    		this.control.multipleManipTableControl.tablePanel.setBackground(newColor);
	    		this.control.multipleManipTableControl.buttonPanel.setBackground(newColor);
	    		this.control.multipleManipTableControl.footerPanel.setBackground(newColor);
	    		this.control.multipleManipTableControl.westPanel.setBackground(newColor);
	    		this.control.multipleManipTableControl.eastPanel.setBackground(newColor);
            } catch (final Exception ex) {
                // Abort receives the exception and the caption so the failed step can be reported
                // under the same name it would have in the undo list.
                undoTransaction.abort(ex, actionName);
            } finally {
                undoTransaction.finish();
            }
        }
    }
}
