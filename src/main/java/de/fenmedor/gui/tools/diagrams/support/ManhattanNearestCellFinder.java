/*
 * Picks the box cell nearest to the selection in one direction. It first keeps only the cells
 * whose centers lie mainly on that side of the selection's center. Among those it takes the one
 * with the smallest Manhattan distance between centers. Cells rejected by the inherited
 * isCandidate check are skipped entirely.
 */
package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.gui.tools.diagrams.DiagramUtilities;

import java.awt.geom.Rectangle2D;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;

/**
 * Find the cell closest to the source cell by manhattan distance from its center,
 * among the cells lying mainly in the indicated direction
 */
public class ManhattanNearestCellFinder extends NearestCellFinder {

    public ManhattanNearestCellFinder(JGraph graph) {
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
        double nearestDistance = Double.MAX_VALUE;

        for (int i = 0; i < allBoxCells.length; i++) {
            DefaultGraphCell targetCell = allBoxCells[i];
            if (isCandidate(targetCell)) {
                targetBounds = GraphConstants.getBounds(targetCell.getAttributes());
                double targetCenterDeltaX = targetBounds.getCenterX() - sourceCenterX;
                double targetCenterDeltaY = targetBounds.getCenterY() - sourceCenterY;
                boolean inDirectionalRange = false;

                switch (direction) {
                    case TOP:
                        // A cell counts as above only when its vertical offset is larger than its
                        // horizontal one. This is the 90-degree wedge pointing up. A cell exactly
                        // on a diagonal, with equal deltas, is in no direction.
                        inDirectionalRange = Math.abs(targetCenterDeltaX) < Math.abs(targetCenterDeltaY) && targetCenterDeltaY < 0;
                        break;
                    case LEFT:
                        inDirectionalRange = Math.abs(targetCenterDeltaX) > Math.abs(targetCenterDeltaY) && targetCenterDeltaX < 0;
                        break;
                    case RIGHT:
                        inDirectionalRange = Math.abs(targetCenterDeltaX) > Math.abs(targetCenterDeltaY) && targetCenterDeltaX > 0;
                        break;
                    case BOTTOM:
                        inDirectionalRange = Math.abs(targetCenterDeltaX) < Math.abs(targetCenterDeltaY) && targetCenterDeltaY > 0;
                        break;
                }

                if (inDirectionalRange) {
                    // Example: the source center is (100,100) and the targets are (130,40) and
                    // (100,20). Both are above. Their distances are 30+60=90 and 0+80=80, so the
                    // second wins although the first is vertically closer.
                    double distance = Math.abs(targetCenterDeltaX) + Math.abs(targetCenterDeltaY);
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearestItem = targetCell;
                    }
                }
            }
        }
        // Null when no candidate falls in the requested wedge.
        return nearestItem;
    }
}
