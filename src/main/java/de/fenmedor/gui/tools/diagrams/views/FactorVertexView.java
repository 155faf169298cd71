package de.fenmedor.gui.tools.diagrams.views;

import org.jgraph.graph.VertexView;

/**
 * View of a factor box in a causal loop diagram: the plain vertex renderer, which draws the
 * factor's name with the icons, border and colours the kit gives the box.
 */
public class FactorVertexView extends VertexView {

    /**
     * Keeps VertexView's renderer; the kit supplies icons, border and colours.
     */
    public FactorVertexView(Object cell) {
        super(cell);
    }
}
