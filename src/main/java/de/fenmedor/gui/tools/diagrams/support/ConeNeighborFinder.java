/*
 * Finds the box cell nearest to the source cell in a given direction, counting only cells whose
 * centers lie in the 90-degree cone around that direction. Each candidate first passes the cone
 * test and is then ranked by the sum of its horizontal and vertical center offsets. The lowest sum
 * wins.
 */
package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.gui.tools.diagrams.DiagramUtilities;

import java.awt.geom.Rectangle2D;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;

/**
 * Finds the nearest box cell in a certain direction. The match is cone based, i.e. the target has to lie within the quarter around the direction.
 */
public class ConeNeighborFinder extends NeighborFinder
{
    public ConeNeighborFinder(JGraph diagramView)
    {
        super(diagramView);
    }

    @Override
    protected DefaultGraphCell findNeighbor(DefaultGraphCell sourceCell, Direction direction)
    {
        Rectangle2D r = GraphConstants.getBounds(sourceCell.getAttributes());
        double centerX = r.getCenterX();
        double centerY = r.getCenterY();
        // Find all box cells
        final DefaultGraphCell[] boxCells = DiagramUtilities.getBoxCells(graph, false);
        // Find nearest
        DefaultGraphCell nearest = null;
        // Any matching cell replaces this starting value. If no cell matches, null is returned.
        double nearestRange = Double.MAX_VALUE;
        for (int i = 0; i < boxCells.length; i++)
        {
            DefaultGraphCell targetBoxCell = boxCells[i];
            if (isBoxCell(targetBoxCell)) // see helper method
            {
                Rectangle2D rt = GraphConstants.getBounds(targetBoxCell.getAttributes());
                double dx = rt.getCenterX() - centerX;
                double dy = rt.getCenterY() - centerY;
                boolean match = false;
                // A cell is in the cone when its offset along the direction is strictly larger
                // than its offset across it and has the right sign. Cells exactly on a diagonal,
                // where |dx| equals |dy|, match no direction, and neither does the source cell
                // itself.
                switch (direction)
                {
                    case UP:
                        match = Math.abs(dx) < Math.abs(dy) && dy < 0.0;
                        break;
                    case DOWN:
                        match = Math.abs(dx) < Math.abs(dy) && dy > 0.0;
                        break;
                    case LEFT:
                        match = Math.abs(dx) > Math.abs(dy) && dx < 0.0;
                        break;
                    case RIGHT:
                        match = Math.abs(dx) > Math.abs(dy) && dx > 0.0;
                        break;
                }
                if (match)
                {
                    // The range is the Manhattan distance. Seen from (100,100), a center at
                    // (130,40) has dx 30 and dy -60, so it matches UP and scores 90. If two cells
                    // tie, the one found first is kept.
                    double currentRange = Math.abs(dx) + Math.abs(dy);
                    if (currentRange < nearestRange)
                    {
                        nearestRange = currentRange;
                        nearest = targetBoxCell;
                    }
                }
            }
        }
        return nearest;
    }
}
