package de.fenmedor.gui.tools.diagrams.support;

import de.fenmedor.model.elems.Box;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;

/**
 * Moves the selection from the one selected box cell to the neighbour a subclass finds in the
 * named direction; nothing happens without such a box or neighbour.
 */
public abstract class NeighborFinder implements CellNavigator {

    protected JGraph graph;

    public NeighborFinder(JGraph graph) {
        this.graph = graph;
    }

    public void selectUp() {
        select(Direction.UP);
    }

    public void selectDown() {
        select(Direction.DOWN);
    }

    public void selectLeft() {
        select(Direction.LEFT);
    }

    public void selectRight() {
        select(Direction.RIGHT);
    }

    private void select(Direction direction) {
        // With several cells selected, navigation starts from the one getSelectionCell returns.
        DefaultGraphCell selected = (DefaultGraphCell) graph.getSelectionCell();
        // Arrows, labels and other cells never start navigation; only a cell whose user object is
        // a Box does.
        if (selected != null && isBoxCell(selected)) {
            DefaultGraphCell neighbor = findNeighbor(selected, direction);
            if (neighbor != null) {
                // The neighbour replaces the whole selection.
                graph.setSelectionCell(neighbor);
            }
        }
    }

    /**
     * Returns the cell to select next, or null to keep the selection.
     */
    protected abstract DefaultGraphCell findNeighbor(DefaultGraphCell sourceCell, Direction direction);

    /**
     * A cell whose user object is null is not a box.
     */
    protected boolean isBoxCell(DefaultGraphCell cell) {
        return cell.getUserObject() instanceof Box;
    }
}
