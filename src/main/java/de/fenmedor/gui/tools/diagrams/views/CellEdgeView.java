/*
 * Edge view whose renderer is one LineStyleEdgeRenderer shared by every instance; getRenderer
 * hands it this view's cell, cast to DefaultEdge, before returning it.
 */
package de.fenmedor.gui.tools.diagrams.views;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.EdgeView;

public class CellEdgeView extends EdgeView {

    private static LineStyleEdgeRenderer renderer = new LineStyleEdgeRenderer();

    public CellEdgeView(Object arg0) {
        super(arg0);
    }

    @Override
    public CellViewRenderer getRenderer() {
        renderer.setEdge((DefaultEdge) cell);
        return renderer;
    }

}
