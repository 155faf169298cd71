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

    final TableControl.ColorDialogOwner owner;

    /**
     * Konstruktor der Action welche die Hintegrundfarbe setzt
     * @param colorDialogOwner Besitzer des Farbdialogs
     */
    BackgroundColorAction(TableControl.ColorDialogOwner colorDialogOwner, String selectionKey) {
        super(selectionKey);
        owner = colorDialogOwner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The simulation label's colour is the stored model value; the panels below only mirror
        // it.
        Color currentColor = owner.tableControl.simulationLabel.getColor();
        Color color = JColorChooser.showDialog(owner.parent, owner.title, currentColor);
        // A null result means the dialog was cancelled, so nothing is changed and no undo step is
        // recorded.
        if (color != null) {
            String undoMessage = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelBackgroundColor");
            // The transaction covers only the model colour. The background calls on Swing
            // components are plain UI updates, and a rollback does not restore them.
            UndoTransaction trans = owner.tableControl.simulationLabel.getStorage().startTransaction(undoMessage, false);
            try {
                // The model colour is set first, so if a later component update fails, the
                // rollback still has the model change to undo.
                owner.tableControl.simulationLabel.setColor(color);
                owner.tableControl.titlePanel.setBackground(color);
                
                owner.tableControl.valueLabel.setBackground(color);
                owner.tableControl.headerLabel.setBackground(color);
                owner.tableControl.sideLabel.setBackground(color);
                owner.tableControl.tablePanel.setBackground(color);
                owner.tableControl.footerLabel.setBackground(color);
                
                owner.tableControl.chartPanel.setBackground(color);
                owner.tableControl.controlPanel.setBackground(color);
                owner.tableControl.buttonPanel.setBackground(color);
            } catch (Exception ex) {
                trans.rollback(ex, undoMessage);
            } finally {
                trans.end();
            }
        }
    }

}
