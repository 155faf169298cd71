/*
 * Finds the box cell whose center is nearest to the source cell's center in a given direction,
 * measuring distance only along that direction's axis. It scans the cells from
 * DiagramUtilities.getBoxCells once and keeps the best candidate so far, using the graph field it
 * inherits.
 */
package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.gui.tools.diagrams.DiagramUtilities;

import java.awt.geom.Rectangle2D;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;

/**
 * Finds the nearest box cell in a certain direction. The match is axis based, i.e. only the distance along the axis of the direction counts.
 */
public class AxisNeighborFinder extends NeighborFinder
{
    public AxisNeighborFinder(JGraph diagramView)
    {
        super(diagramView);
    }

    @Override
    protected DefaultGraphCell findNeighbor(DefaultGraphCell sourceCell, Direction direction)
    {
        // Only the centers are compared, so the size of a box plays no part.
        Rectangle2D r = GraphConstants.getBounds(sourceCell.getAttributes());
        double centerX = r.getCenterX();
        double centerY = r.getCenterY();
        // Find all box cells
        final DefaultGraphCell[] boxCells = DiagramUtilities.getBoxCells(graph, false);
        // Find nearest
        DefaultGraphCell nearest = null;
        // Starts at the largest double, so the first qualifying cell always replaces it. If no
        // cell lies on the requested side, null is returned.
        double nearestRange = Double.MAX_VALUE;
        for (int i = 0; i < boxCells.length; i++)
        {
            DefaultGraphCell targetBoxCell = boxCells[i];
            Rectangle2D rt = GraphConstants.getBounds(targetBoxCell.getAttributes());
            double dx = rt.getCenterX() - centerX;
            double dy = rt.getCenterY() - centerY;
            // Each sign test keeps only cells strictly on that side, which also excludes the
            // source cell itself because its dx and dy are 0. The offset across the axis is
            // ignored: from a center at (100,100), UP prefers a cell at (400,80), dy -20, over one
            // at (100,50), dy -50.
            switch (direction)
            {
                case UP:
                    // If two cells are the same distance away, the strict comparison keeps the one
                    // found first.
                    if (dy < 0.0 && Math.abs(dy) < nearestRange)
                    {
                        nearestRange = Math.abs(dy);
                        nearest = targetBoxCell;
                    }
                    break;
                case DOWN:
                    if (dy > 0.0 && Math.abs(dy) < nearestRange)
                    {
                        nearestRange = Math.abs(dy);
                        nearest = targetBoxCell;
                    }
                    break;
                case LEFT:
                    if (dx < 0.0 && Math.abs(dx) < nearestRange)
                    {
                        nearestRange = Math.abs(dx);
                        nearest = targetBoxCell;
                    }
                    break;
                case RIGHT:
                    if (dx > 0.0 && Math.abs(dx) < nearestRange)
                    {
                        nearestRange = Math.abs(dx);
                        nearest = targetBoxCell;
                    }
                    break;
            }
        }
        return nearest;
    }
}
