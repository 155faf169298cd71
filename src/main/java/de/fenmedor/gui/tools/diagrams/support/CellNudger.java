/*
 * Shifts each box cell given by DiagramUtilities.getBoxCells(graph, true) by a pixel count in one
 * direction. All moves are committed as a single model edit. The four public move methods only
 * choose the direction, and moveCells computes new bounds for each cell.
 */
package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.gui.tools.diagrams.DiagramUtilities;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import org.jgraph.JGraph;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;

/**
 * Nudges (moves) elements in the specified direction
 */
public class CellNudger implements ArrowMover {

    private JGraph graph;

    /**
     * Create a cell nudger for this graph
     */
    public CellNudger(JGraph graph) {
        this.graph = graph;
    }

    public void moveUp(int pixels) {
        moveCells(pixels, Direction.UP);
    }

    public void moveDown(int pixels) {
        moveCells(pixels, Direction.DOWN);
    }

    public void moveLeft(int pixels) {
        moveCells(pixels, Direction.LEFT);
    }

    public void moveRight(int pixels) {
        moveCells(pixels, Direction.RIGHT);
    }

    private void moveCells(int pixels, Direction direction) {

        // Prepare the movement attributes
        Map movenetAttributes = new HashMap();
        DefaultGraphCell[] cells = DiagramUtilities.getBoxCells(graph, true);

        // Now get all the attributes for moving the cells
        for (int i = 0; i < cells.length; i++) {
            DefaultGraphCell cell = cells[i];

            AttributeMap attributes = cell.getAttributes();
            Rectangle2D bounds = GraphConstants.getBounds(attributes);
            double boundsX = bounds.getX();
            double boundsY = bounds.getY();

            // Modify the bounds based on the direction
            switch (direction) {
                case UP:
                    // Screen y grows downward, so UP subtracts and DOWN adds.
                    boundsY -= pixels;
                    break;
                case DOWN:
                    boundsY += pixels;
                    break;
                case LEFT:
                    boundsX -= pixels;
                    break;
                case RIGHT:
                    boundsX += pixels;
                    break;
            }
            // Width and height are carried over unchanged; only the top-left corner moves.
            Rectangle2D.Double shiftedPosition = new Rectangle2D.Double(boundsX, boundsY, bounds.getWidth(), bounds.getHeight());

            // A cell whose new x or y would be negative is left out of the edit. It stays where it
            // is while the other cells still move. Example: x=3 nudged left by 5 becomes -2 and is
            // skipped.
            if (boundsX < 0 || boundsY < 0) {
                // do nothing
            } else {

                // add the movement attribute
                GraphConstants.setBounds(attributes, shiftedPosition);
                // The map from getAttributes now holds the shifted bounds and is passed as this
                // cell's change to the edit below.
                movenetAttributes.put(cell, attributes);
            }
        }

        // Now move all the cells
        graph.getModel().edit(movenetAttributes, null, null, null);
    }
}
