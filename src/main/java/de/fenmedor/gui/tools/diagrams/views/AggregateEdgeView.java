package de.fenmedor.gui.tools.diagrams.views;

/**
 * View of an arrow, drawn with its line style and decorations.
 */
public class AggregateEdgeView extends CellEdgeView {

    /**
     * Adds nothing to CellEdgeView; only the type differs.
     */
    public AggregateEdgeView(Object cell) {
        super(cell);
    }
}
