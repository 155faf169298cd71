/*
 * Chooses the neighbour among box cells whose centre lies mainly in the requested direction. The
 * offset along the requested axis must be larger in magnitude than the offset along the other
 * axis, and it must have the right sign. Among those cells, the smallest sum of absolute x and y
 * offsets between centres wins. If no cell qualifies, null is returned and the selection stays.
 */
package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.gui.tools.diagrams.DiagramUtilities;

import java.awt.geom.Rectangle2D;

import org.jgraph.JGraph;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;

/**
 * Finds the nearest box among the cells that lie mainly in the given direction.
 */
public class NearestDominantCellFinder extends AbstractSelectionNavigator {

    public NearestDominantCellFinder(JGraph graph) {
        super(graph);
    }

    protected DefaultGraphCell findNeighbor(DefaultGraphCell cell, Side direction) {
        DefaultGraphCell foundCell = null;
        AttributeMap attrMap = cell.getAttributes();
        Rectangle2D boundsSelected = GraphConstants.getBounds(attrMap);

        double xStart = boundsSelected.getCenterX();
        double yStart = boundsSelected.getCenterY();

        DefaultGraphCell[] cells = DiagramUtilities.getBoxCells(graph, false);

        double minDist = Double.MAX_VALUE;
        for (int i = 0; i < cells.length; i++) {
            DefaultGraphCell currentCell = cells[i];
            // Cells whose user object is not a Box are skipped, even if getBoxCells returned them.
            if (isBox(currentCell)) {
                Rectangle2D boundsCurrent = GraphConstants.getBounds(currentCell.getAttributes());

                double xCurrent = boundsCurrent.getCenterX();
                double yCurrent = boundsCurrent.getCenterY();

                double xDist = xCurrent - xStart;
                double yDist = yCurrent - yStart;

                boolean distanceValid = false;

                switch (direction) {
                    case TOP:
                        // From centre (100, 100), a candidate at (300, 80) has |dx| = 200 and |dy|
                        // = 20, so it fails TOP but fits RIGHT. A cell at an exact diagonal, where
                        // |dx| = |dy|, fits no side.
                        distanceValid = Math.abs(xDist) < Math.abs(yDist) && yDist < 0;
                        break;

                    case BOTTOM:
                        distanceValid = Math.abs(xDist) < Math.abs(yDist) && yDist > 0;
                        break;

                    case LEFT:
                        distanceValid = Math.abs(xDist) > Math.abs(yDist) && xDist < 0;
                        break;

                    case RIGHT:
                        distanceValid = Math.abs(xDist) > Math.abs(yDist) && xDist > 0;
                        break;
                }


                if (distanceValid) {
                    // For that candidate the distance is 200 + 20 = 220.
                    final double currentDistance = Math.abs(xDist) + Math.abs(yDist);
                    // The strict comparison keeps the earlier cell in the array when two distances
                    // tie.
                    if (currentDistance < minDist) {
                        minDist = currentDistance;
                        foundCell = currentCell;
                    }
                }
            }
        }

        return foundCell;
    }

}
