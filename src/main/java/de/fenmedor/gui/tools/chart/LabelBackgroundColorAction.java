/*
 * Popup-menu action that lets the user pick the chart's background colour, then applies it to the
 * Chart model and to each panel of the owning control inside one undo edit. Cancelling the dialog
 * returns null, and nothing changes.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class LabelBackgroundColorAction extends AbstractDecisiveAction
{
    /**
     * Supplies the control, the parent component for the dialog and the dialog title.
     */
    final ChartControl.ChartPopupMenu owner;
    
    LabelBackgroundColorAction(ChartControl.ChartPopupMenu owner, String text)
    {
        super(text);
        this.owner = owner;
    }
    
    @Override
    public void actionPerformed(ActionEvent event)
    {
        Color color = owner.chartControl.chart.getColor();
        // The dialog opens on the current chart colour.
        Color newColor = JColorChooser.showDialog(owner.component, owner.title,
            color);
        
        if (newColor != null)
        {
            String undoText = I18N.get("Undo").getString(
                "UndoableEdit.addSimulationLabelBackgroundColor");
            UndoTransaction undoTransaction = owner.chartControl.chart.getStorage().createEdit(undoText, false);
            try
            {
                // The model is updated first, then each panel and the JFreeChart are recoloured
                // directly.
                owner.chartControl.chart.setColor(newColor);
                owner.chartControl.titlePanel.setBackground(newColor);
                owner.chartControl.subtitlePanel.setBackground(newColor);
                owner.chartControl.footerPanel.setBackground(newColor);
                owner.chartControl.bottomPanel.setBackground(newColor);
                owner.chartControl.resizeGripPanel.setBackground(newColor);
                owner.chartControl.freeChart.setBackgroundPaint(newColor);
                owner.chartControl.chartWrapper.setBackground(newColor);
            }
            catch (Exception ex)
            {
                // A failure rolls back the edit under the same undo text, and end closes it in
                // either case.
                undoTransaction.rollback(ex, undoText);
            }
            finally
            {
                undoTransaction.end();
            }
        }
    }
}
