package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.gui.tools.diagrams.DiagramUtilities;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;

/**
 * Offers methods to move all selected cells in one direction by a certain amount of pixels.
 */
public class CellMover implements ArrowMover
{
    private JGraph graph;

    public CellMover(JGraph diagramView)
    {
        graph = diagramView;
    }

    public void moveUp(int amount)
    {
        moveCells(amount, Direction.UP);
    }

    public void moveDown(int amount)
    {
        moveCells(amount, Direction.DOWN);
    }

    public void moveLeft(int amount)
    {
        moveCells(amount, Direction.LEFT);
    }

    public void moveRight(int amount)
    {
        moveCells(amount, Direction.RIGHT);
    }

    /**
     * Repositioning all selected box cells by setting their bounds; cells that would leave the visible area stay in place.
     */
    private void moveCells(int amount, Direction direction)
    {
        // All changed attribute maps are collected and sent in one edit, so the whole move is a
        // single model change.
        Map nested = new HashMap();
        final DefaultGraphCell[] cells = DiagramUtilities.getBoxCells(graph, true);
        for (int i = 0; i < cells.length; i++)
        {
            DefaultGraphCell cell = cells[i];
            // Retrieve attributes
            Map attrMap = cell.getAttributes();
            // Obtain bounds
            Rectangle2D bounds = GraphConstants.getBounds(attrMap);
            double x = bounds.getX();
            double y = bounds.getY();
            // Modify bounds
            switch (direction)
            {
                case LEFT:
                    x -= amount;
                    break;
                case RIGHT:
                    x += amount;
                    break;
                case UP:
                    y -= amount;
                    break;
                case DOWN:
                    y += amount;
                    break;
            }
            Rectangle2D newBounds = new Rectangle2D.Double(x,
                                                           y,
                                                           bounds.getWidth(),
                                                           bounds.getHeight());
            // check boundaries
            if (x < 0.0 || y < 0.0)
            {
                // Skipped cells are not put into the map, so the edit leaves their bounds alone.
                continue;
            }
            // reset attributes
            GraphConstants.setBounds(attrMap, newBounds);
            // Updating Map to nested HashMap
            nested.put(cell, attrMap);
        }
        // Inserting nested to model
        graph.getModel().edit(nested, null, null, null);
    }
}
