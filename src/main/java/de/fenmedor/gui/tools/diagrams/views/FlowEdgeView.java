package de.fenmedor.gui.tools.diagrams.views;

/**
 * View of a flow in a stock and flow diagram, drawn by the curved edge renderer (a double line
 * in its parallel mode).
 */
public class FlowEdgeView extends PlainEdgeView {

    /**
     * Adds nothing to PlainEdgeView; only the type differs.
     */
    public FlowEdgeView(Object cell) {
        super(cell);
    }
}
