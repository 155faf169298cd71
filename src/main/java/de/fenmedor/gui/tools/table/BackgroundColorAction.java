/*
 * Opens a colour chooser preset with the table element's stored colour. If a colour is picked, it
 * writes that colour to the model inside an undo transaction and paints it onto the header,
 * border, legend and scroll panels of the owning TableControl. Cancelling the dialog leaves
 * everything unchanged.
 */
package de.fenmedor.gui.tools.table;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

/**
 * Auslagerung des Actions zum Bearbeiten der 
 * Hintergrundfarbe
 */
 class BackgroundColorAction extends AbstractDecisiveAction {

    /**
     * Supplies the dialog's parent component and title, and the TableControl whose element and
     * panels are recoloured.
     */
    final TableControl.ColorPopupMenu owner;

    /**
     * Konstruktor der Action welche die Hintegrundfarbe setzt
     * @param colorDialogOwner Besitzer des Farbdialogs
     */
    BackgroundColorAction(TableControl.ColorPopupMenu colorDialogOwner, String selectionKey) {
        // The selection key becomes the action's key in the base class.
        super(selectionKey);
        owner = colorDialogOwner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The table's colour is the stored model value; the panels below only mirror
        // it.
        Color currentColor = owner.tableControl.tableElement.getColor();
        // The stored colour is the preset, and showDialog returns null when the user cancels,
        // which skips the whole update below.
        Color color = JColorChooser.showDialog(owner.component, owner.title, currentColor);
        if (color != null) {
            String undoMessage = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelBackgroundColor");
            // The transaction is opened before any change, so the model update and the panel
            // repaints form one named undoable step.
            UndoTransaction trans = owner.tableControl.tableElement.getStorage().createEdit(undoMessage, false);
            try {
                // The model value is set first, and the panels only copy it afterwards.
                owner.tableControl.tableElement.setColor(color);
                owner.tableControl.headerPanel.setBackground(color);
                
                owner.tableControl.headerTopPanel.setBackground(color);
                owner.tableControl.headerBottomPanel.setBackground(color);
                owner.tableControl.westPanel.setBackground(color);
                owner.tableControl.southPanel.setBackground(color);
                owner.tableControl.eastPanel.setBackground(color);
                
                owner.tableControl.legendContainer.setBackground(color);
                owner.tableControl.legendPanel.setBackground(color);
                owner.tableControl.scrollContainer.setBackground(color);
            } catch (Exception ex) {
                // Any exception from the updates goes to the transaction's rollback under the same
                // message.
                trans.rollback(ex, undoMessage);
            } finally {
                // Ending in finally closes the transaction after a success and after a rollback
                // alike.
                trans.end();
            }
        }
    }

}
