package de.fenmedor.gui.tools.diagrams.views;

import org.jgraph.graph.VertexView;

/**
 * Common base of the vertex views that bring their own renderer.
 */
public class BaseVertexView extends VertexView {

    /**
     * Adds nothing to VertexView; subclasses supply the renderer.
     */
    public BaseVertexView(Object cell) {
        super(cell);
    }
}
