/*
 * Lets the user pick a new chart background color and applies it to the chart model and the
 * chart's panels inside one undo transaction. The action reads the current color from the owner's
 * chart model and shows a color chooser. If the user confirms, it writes the new color to the
 * model, each panel, the JFreeChart and its chart panel. An exception from these steps rolls the
 * transaction back.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class ColorChooserAction extends DecisiveAction {

    private final ChartControl._9 owner;

    /**
     * The owner supplies the chart control, the parent component and the dialog title.
     */
    ColorChooserAction(final ChartControl._9 owner, final String title) {
        super(title);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent action) {
        Color initialColor = this.owner.chartControl.chartModel.getColor();
        // The dialog blocks until it is closed and starts with the model's current color selected.
        Color newColor = JColorChooser.showDialog(this.owner.parentComponent, this.owner.dialogTitle, initialColor);
        // A null color means the dialog was cancelled, and then nothing is changed and no undo
        // step is recorded.
        if (newColor != null) {
            String origUndoTitle = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelBackgroundColor");
            UndoTransaction transaction = this.owner.chartControl.chartModel.getStorage()
                    .beginTransaction(origUndoTitle, false);
            try {
                this.owner.chartControl.chartModel.setColor(newColor);
                this.owner.chartControl.mainPanel.setBackground(newColor);
                this.owner.chartControl.headerPanel.setBackground(newColor);
                this.owner.chartControl.legendPanel.setBackground(newColor);
                this.owner.chartControl.labelPanel.setBackground(newColor);
                this.owner.chartControl.footerPanel.setBackground(newColor);
                this.owner.chartControl.jFreeChart.setBackgroundPaint(newColor);
                this.owner.chartControl.chartPanel.setBackground(newColor);
            } catch (Exception ex) {
                // An exception from any setter is handed to rollback with the undo title instead
                // of propagating.
                transaction.rollback(ex, origUndoTitle);
            } finally {
                // Runs after both success and rollback, so the transaction begun above is closed
                // on every path.
                transaction.end();
            }
        }

    }


}
