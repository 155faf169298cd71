/*
 * Edge view that gives every instance the same CurvedEdgeRenderer, so its polyline, Bezier, spline
 * and parallel drawing apply to these edges.
 */
package de.fenmedor.gui.tools.diagrams.views;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.EdgeRenderer;
import org.jgraph.graph.EdgeView;

public class PlainEdgeView extends EdgeView
{

    private static final EdgeRenderer defaultRenderer = new CurvedEdgeRenderer();


    public PlainEdgeView(Object o) {
        super(o);
    }

    @Override
    public CellViewRenderer getRenderer() {
        return defaultRenderer;
    }
}
