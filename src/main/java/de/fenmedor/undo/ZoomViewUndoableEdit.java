/*
 * Records one horizontal zoom step on a chart panel so it can be undone and redone. Undo zooms the
 * other way at the same x position, and redo repeats the recorded direction.
 */
package de.fenmedor.undo;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.jfree.chart.ChartPanel;

public class ZoomViewUndoableEdit extends AbstractUndoableEdit
        implements
            UndoableEdit {
    private ChartPanel chartPanel;
    private boolean isZoomIn;
    private double xPosition;

    public ZoomViewUndoableEdit(ChartPanel chartPanel, boolean isZoomIn, double xPosition) {
        this.chartPanel = chartPanel;
        this.isZoomIn = isZoomIn;
        this.xPosition = xPosition;
    }

    /**
     * super.redo() throws CannotRedoException unless the edit is in its undone state, so the panel
     * is not zoomed twice.
     */
    public void redo() throws CannotRedoException {
        super.redo();
        if (isZoomIn) {
            chartPanel.zoomInHorizontal(xPosition);
        } else {
            chartPanel.zoomOutHorizontal(xPosition);
        }
    }

    /**
     * super.undo() does the matching state check before the inverse zoom. A zoom-in of the panel
     * is undone by zoomOutHorizontal at the same x.
     */
    public void undo() throws CannotUndoException {
        super.undo();
        if (isZoomIn) {
            chartPanel.zoomOutHorizontal(xPosition);
        } else {
            chartPanel.zoomInHorizontal(xPosition);
        }
    }

    public String toString() {
        StringBuffer message = new StringBuffer("ZoomViewUndoableEdit[");
        message.append("isZoomIn = ");
        message.append(isZoomIn);
        message.append(", xposition = ");
        message.append(xPosition);
        message.append("]");
        return message.toString();
    }

    /**
     * Not significant, so UndoHistory undoes and redoes this edit together with its neighbours
     * until it reaches a significant edit.
     */
    public boolean isSignificant() {
        return false;
    }

}
