/*
 * Lets the user pick a background color for a parameter list from a context menu. It opens a Swing
 * color chooser seeded with the list's current color. If a color is chosen, it stores the color on
 * the model element and repaints every panel of the owning control with it, all inside one undo
 * transaction.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation.parameters;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class BackgroundColorAction extends AbstractDecisiveAction {
    
    /**
     * Menu this action belongs to; its owner gives access to the model element and the panels to
     * recolor, and the menu itself supplies the dialog parent and title.
     */
    final ParamlistControl.ContextMenu control;

    BackgroundColorAction(ParamlistControl.ContextMenu c, String i18nKey) {
        super(i18nKey);
        this.control = c;
    }

    public void actionPerformed(ActionEvent e) {
        Color preselect = control.owner.inputlist.getColor();
        Color result = JColorChooser.showDialog(control.dialogParent, control.title, preselect);
        // showDialog returns null when the user cancels, in which case nothing changes and no undo
        // edit is opened.
        if (result != null) {
            String undoString = I18N.get("Undo").getString(
                    "UndoableEdit.addSimulationLabelBackgroundColor");
            UndoTransaction tx = control.owner.inputlist.getStorage().createEdit(undoString, false);
            try {
                control.owner.inputlist.setColor(result);
                control.owner.mainPanel.setBackground(result);
                control.owner.headerPanel.setBackground(result);
                control.owner.listPanel.setBackground(result);
                control.owner.namePanel.setBackground(result);
                control.owner.tablePanel.setBackground(result);
                control.owner.sliderPanel.setBackground(result);
                control.owner.valuePanel.setBackground(result);
                control.owner.buttonPanel.setBackground(result);
                control.owner.footerPanel.setBackground(result);
                control.owner.handlePanel.setBackground(result);
            } catch (Exception ex) {
                tx.abort(ex, undoString);
            } finally {
                tx.end();
            }
        }
    }
}
