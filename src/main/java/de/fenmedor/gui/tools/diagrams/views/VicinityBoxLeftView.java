package de.fenmedor.gui.tools.diagrams.views;

/**
 * View of a vicinity box on the left side of a rate: an arrow glyph pointing in the box's
 * direction.
 */
public class VicinityBoxLeftView extends ArrowVertexView {

    /**
     * Adds nothing to ArrowVertexView; direction is passed through unchanged.
     */
    public VicinityBoxLeftView(Object cell, int direction) {
        super(cell, direction);
    }
}
