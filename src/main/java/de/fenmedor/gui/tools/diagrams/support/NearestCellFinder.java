package de.fenmedor.gui.tools.diagrams.support;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;

/**
 * Selection navigator whose subclasses pick the nearest candidate cell on a side.
 */
public abstract class NearestCellFinder extends AbstractSelectionNavigator {

    public NearestCellFinder(JGraph graph) {
        super(graph);
    }

    protected DefaultGraphCell findNeighbor(DefaultGraphCell selectedCell, Side side) {
        // A neighbour is always the subclass's nearest cell on that side.
        return findNearestCell(selectedCell, side);
    }

    /**
     * The direction is the side, relative to the current selection, in which to search.
     */
    protected abstract DefaultGraphCell findNearestCell(DefaultGraphCell currentSelection, Side direction);

    /**
     * Only box cells can be selected by navigation.
     */
    protected boolean isCandidate(DefaultGraphCell cell) {
        return isBox(cell);
    }
}
