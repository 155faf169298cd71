/*
 * Picks the box cell that is next from the selection along one screen axis, like arrow-key
 * movement in a grid. Only the coordinate of the chosen direction is compared between cell
 * centers. A cell far off to the side can therefore win if its gap on that axis is the smallest.
 */
package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.gui.tools.diagrams.DiagramUtilities;

import java.awt.geom.Rectangle2D;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;

/**
 * Finds the cell whose center is nearest along the axis of the indicated direction,
 * similar to arrow up, down, left, right movement in a grid.
 */
public class AxisNearestCellFinder extends NearestCellFinder {

    public AxisNearestCellFinder(JGraph graph) {
        super(graph);
    }

    @Override
    protected DefaultGraphCell findNearestCell(DefaultGraphCell currentSelection, Side direction) {
        Rectangle2D sourceBounds = GraphConstants.getBounds(currentSelection.getAttributes());
        double sourceCenterX = sourceBounds.getCenterX();
        double sourceCenterY = sourceBounds.getCenterY();

        DefaultGraphCell[] allBoxCells = DiagramUtilities.getBoxCells(graph, false);
        Rectangle2D targetBounds;
        DefaultGraphCell nearestItem = null;
        // Starting at Double.MAX_VALUE means the first qualifying cell always replaces it. Because
        // the comparison is strict, a tie keeps the cell found earlier.
        double nearestDistance = Double.MAX_VALUE;

        for (int i = 0; i < allBoxCells.length; i++) {
            DefaultGraphCell targetCell = allBoxCells[i];
            targetBounds = GraphConstants.getBounds(targetCell.getAttributes());
            double targetCenterDeltaX = targetBounds.getCenterX() - sourceCenterX;
            double targetCenterDeltaY = targetBounds.getCenterY() - sourceCenterY;

            // Screen y grows downward, so TOP needs a negative y delta and BOTTOM a positive one.
            // A cell whose center matches on the tested axis has a zero delta and fails every
            // strict sign test. Example: the source center is (100,100) and the targets are
            // (300,90) and (100,40). For TOP the first target's gap is 10 and the second's is 60,
            // so (300,90) wins despite its 200-pixel sideways offset.
            switch (direction) {
                case TOP:
                    if (targetCenterDeltaY < 0 && Math.abs(targetCenterDeltaY) < nearestDistance) {
                        nearestDistance = Math.abs(targetCenterDeltaY);
                        nearestItem = targetCell;
                    }
                    break;
                case LEFT:
                    if (targetCenterDeltaX < 0 && Math.abs(targetCenterDeltaX) < nearestDistance) {
                        nearestDistance = Math.abs(targetCenterDeltaX);
                        nearestItem = targetCell;
                    }
                    break;
                case RIGHT:
                    if (targetCenterDeltaX > 0 && Math.abs(targetCenterDeltaX) < nearestDistance) {
                        nearestDistance = Math.abs(targetCenterDeltaX);
                        nearestItem = targetCell;
                    }
                    break;
                case BOTTOM:
                    if (targetCenterDeltaY > 0 && Math.abs(targetCenterDeltaY) < nearestDistance) {
                        nearestDistance = Math.abs(targetCenterDeltaY);
                        nearestItem = targetCell;
                    }
                    break;
            }
        }
        // Null when no box center lies on the requested side.
        return nearestItem;
    }
}
