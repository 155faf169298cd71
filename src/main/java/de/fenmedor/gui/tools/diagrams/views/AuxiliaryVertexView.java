package de.fenmedor.gui.tools.diagrams.views;

/**
 * View of an auxiliary in a stock and flow diagram: an ellipse.
 */
public class AuxiliaryVertexView extends EllipseVertexView {

    /**
     * Adds nothing to EllipseVertexView; only the type differs.
     */
    public AuxiliaryVertexView(Object cell) {
        super(cell);
    }
}
