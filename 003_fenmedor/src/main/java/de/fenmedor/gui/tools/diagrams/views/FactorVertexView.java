package de.fenmedor.gui.tools.diagrams.views;

/**
 * View of a factor box in a causal loop diagram: a rectangle with border and shadow.
 */
public class FactorVertexView extends RectVertexView {

    public FactorVertexView(Object cell) {
        super(cell);
    }
}
