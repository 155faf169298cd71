/*
 * Chooses the neighbour by comparing box centres along one axis only. TOP and BOTTOM look at the
 * vertical offset and LEFT and RIGHT at the horizontal one, ignoring the other axis. A cell from
 * getBoxCells(graph, false) counts when its centre offset has the right sign, and the smallest
 * such offset wins. A cell whose centre shares the selected coordinate on the tested axis is never
 * chosen, so the selected cell itself drops out.
 */
package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.gui.tools.diagrams.DiagramUtilities;

import java.awt.geom.Rectangle2D;

import org.jgraph.JGraph;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;

/**
 * Finds the nearest cell in the given direction, measured along that axis only.
 */
public class NearestAlignedCellFinder extends AbstractSelectionNavigator {
    public NearestAlignedCellFinder(JGraph graph) {
        super(graph);
    }

    @Override
    protected DefaultGraphCell findNeighbor(DefaultGraphCell cell, Side direction) {
        DefaultGraphCell foundCell = null;
        AttributeMap attrMap = cell.getAttributes();
        Rectangle2D boundsSelected = GraphConstants.getBounds(attrMap);

        double xStart = boundsSelected.getCenterX();
        double yStart = boundsSelected.getCenterY();

        // Unlike the dominant-direction finder, this loop does not call isBox, so every cell in
        // the array is measured.
        DefaultGraphCell[] cells = DiagramUtilities.getBoxCells(graph, false);
        // Starting at MAX_VALUE lets the first qualifying cell win. If nothing qualifies, null is
        // returned and the selection stays where it is.
        double minDist = Double.MAX_VALUE;

        for (int i = 0; i < cells.length; i++) {
            DefaultGraphCell currentCell = cells[i];

            Rectangle2D boundsCurrent = GraphConstants.getBounds(currentCell.getAttributes());

            double xCurrent = boundsCurrent.getCenterX();
            double yCurrent = boundsCurrent.getCenterY();

            double xDist = xCurrent - xStart;
            double yDist = yCurrent - yStart;

            boolean switchNow = false;

            switch (direction) {
                case TOP:
                    // Upward means a negative y offset. From centre (100, 100), candidates at
                    // (300, 80) and (100, 40) give offsets of 20 and 60. The first wins even
                    // though it lies 200 to the right.
                    switchNow = yDist < 0;
                    if (switchNow) {
                        double yAbs = Math.abs(yDist);
                        // The strict comparison keeps the earlier cell in the array when two
                        // offsets are equal.
                        if (yAbs < minDist) {
                            foundCell = currentCell;
                            minDist = yAbs;
                        }
                    }
                    break;

                case BOTTOM:
                    switchNow = yDist > 0;
                    if (switchNow) {
                        double yAbs = Math.abs(yDist);
                        if (yAbs < minDist) {
                            foundCell = currentCell;
                            minDist = yAbs;
                        }
                    }
                    break;

                case LEFT:
                    // Left means a negative x offset; the vertical distance plays no part at all.
                    switchNow = xDist < 0;
                    if (switchNow) {
                        double xAbs = Math.abs(xDist);
                        if (xAbs  < minDist) {
                            foundCell = currentCell;
                            minDist = xAbs;
                        }
                    }
                    break;

                case RIGHT:
                    switchNow = xDist > 0;
                    if (switchNow) {
                        double xAbs = Math.abs(xDist);
                        if (xAbs  < minDist) {
                            foundCell = currentCell;
                            minDist = xAbs;
                        }
                    }
                    break;
            }

        }
        return foundCell;
    }
}
