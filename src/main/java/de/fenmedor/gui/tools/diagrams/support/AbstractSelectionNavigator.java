/*
 * Moves the graph's selection from the selected box to a neighbouring box on one of four sides.
 * All four public moves go through moveSelection, which acts only when a cell is selected and its
 * user object is a Box. The subclass's findNeighbor chooses the neighbour, and a null result
 * leaves the selection unchanged.
 */
package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.model.elems.Box;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;

public abstract class AbstractSelectionNavigator implements SelectionNavigator {
    protected JGraph graph;

    public AbstractSelectionNavigator(JGraph graph) {
        this.graph = graph;
    }

    public void moveUp() {
        moveSelection(Side.TOP);
    }

    public void moveDown() {
        moveSelection(Side.BOTTOM);
    }

    public void moveLeft() {
        moveSelection(Side.LEFT);
    }

    public void moveRight() {
        moveSelection(Side.RIGHT);
    }

    protected final void moveSelection(Side direction) {
        // The cast assumes selection cells are DefaultGraphCell instances; any other cell type
        // fails here with a ClassCastException.
        DefaultGraphCell selectedCell = (DefaultGraphCell) graph.getSelectionCell();
        if (selectedCell != null) {
            if (isBox(selectedCell)) {
                DefaultGraphCell neighbor = findNeighbor(selectedCell, direction);
                if (neighbor != null) {
                    graph.setSelectionCell(neighbor);
                }
            }
        }
    }

    /**
     * Implementations return the cell to select, or null to keep the current selection; the
     * parameter named left carries whichever side was asked for.
     */
    protected abstract DefaultGraphCell findNeighbor(DefaultGraphCell selectedCell, Side left);

    protected final boolean isBox(DefaultGraphCell cell) {
        return cell.getUserObject() instanceof Box;
    }

}
