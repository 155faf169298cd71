/*
 * Moves the box cells returned by DiagramUtilities.getBoxCells(graph, true) by a pixel count in
 * one direction. The four public shifts funnel into shiftCells, which computes new bounds for each
 * cell and submits all of them in one model edit. Only the origin changes; width and height are
 * kept. A negative pixel count moves the cells the opposite way.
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

public class CellShiftNavigator implements CellShifter {
    private JGraph graph;

    public CellShiftNavigator(JGraph graph) {
        this.graph = graph;
    }

    public void shiftUp(int pixels) {
        shiftCells(pixels, Direction.UP);
    }

    public void shiftDown(int pixels) {
        shiftCells(pixels, Direction.DOWN);
    }

    public void shiftLeft(int pixels) {
        shiftCells(pixels, Direction.LEFT);
    }

    public void shiftRight(int pixels) {
        shiftCells(pixels, Direction.RIGHT);
    }

    private void shiftCells(int pixels, Direction direction) {
        // The new bounds are applied through a single model edit.
        Map nested = new HashMap();
        DefaultGraphCell[] cells = DiagramUtilities.getBoxCells(graph, true);

        for (int i = 0; i < cells.length; i++) {
            DefaultGraphCell cell = cells[i];
            AttributeMap attr = cell.getAttributes();
            // The new rectangle is built from these bounds, so every cell moves by the same offset
            // relative to where it was.
            Rectangle2D b = GraphConstants.getBounds(attr);
            double newX = b.getX();
            double newY = b.getY();
            switch (direction) {
                case UP:
                    // Screen y grows downward, so up subtracts: a box at y = 100 shifted up by 10
                    // ends at y = 90.
                    newY -= pixels;
                    break;
                case DOWN:
                    newY += pixels;
                    break;
                case LEFT:
                    newX -= pixels;
                    break;
                case RIGHT:
                    // RIGHT falls through into default, which only breaks, so the result is the
                    // same as with a break.
                    newX += pixels;
                default:
                    break;
            }

            // The bounds are written into the cell's attribute map, and that map is then handed to
            // the model as the cell's new attributes.
            GraphConstants.setBounds(attr, new Rectangle2D.Double(newX, newY, b.getWidth(), b.getHeight()));
            nested.put(cell, attr);
        }

        // A single edit call carries every moved cell, so the whole shift is applied as one model
        // change.
        graph.getModel().edit(nested, null, null, null);
    }

}
