/*
 * Lets the user pick the input list's font colour, starting from its current one, and applies it
 * to the model and to the title and name labels within one undo transaction opened on the list's
 * storage.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation.parameters;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

/**
 * Context-menu action that sets the Inputlist font colour and repaints the title and name labels
 * with it.
 */
class FontColorAction extends AbstractDecisiveAction {
    
    /**
     * Gives access to the owner panels, the input list model and the dialog title.
     */
    final ParamlistControl.ContextMenu control;

    FontColorAction(ParamlistControl.ContextMenu c, String i18nKey) {
        super(i18nKey);
        this.control = c;
    }

    public void actionPerformed(ActionEvent e) {
        Color preselect = control.owner.inputlist.getFontcolor();
        Color result = JColorChooser.showDialog(control.owner.mainPanel, control.title, preselect);
        // Null means the dialog was cancelled, so no transaction is opened.
        if (result != null) {
            String undoString = I18N.get("Undo").getString(
                    "UndoableEdit.addSimulationLabelForegroundColor");
            UndoTransaction tx = control.owner.inputlist.getStorage().createEdit(
                    undoString, false);
            try {
                // The model is updated before the two labels, so a failure in the model setter
                // leaves the labels unchanged.
                control.owner.inputlist.setFontcolor(result);
                control.owner.titleLabel.setForeground(result);
                control.owner.nameLabel.setForeground(result);
            } catch (Exception ex) {
                tx.abort(ex, undoString);
            } finally {
                // Runs after abort too, so every opened transaction is closed.
                tx.end();
            }
        }
    }
}
