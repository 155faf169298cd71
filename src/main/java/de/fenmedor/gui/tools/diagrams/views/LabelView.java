package de.fenmedor.gui.tools.diagrams.views;

import org.jgraph.graph.VertexView;

/**
 * View of a text label in a diagram: the plain vertex renderer, which draws the text.
 */
public class LabelView extends VertexView {

    /**
     * Keeps VertexView's renderer, which draws the label's text.
     */
    public LabelView(Object cell) {
        super(cell);
    }
}
