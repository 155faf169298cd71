package de.fenmedor.gui.tools.diagrams.views;

/**
 * View of a vicinity box on the right side of a rate: an arrow glyph pointing in the box's
 * direction.
 */
public class VicinityBoxRightView extends ArrowVertexView {

    /**
     * Adds nothing to ArrowVertexView; direction is passed through unchanged.
     */
    public VicinityBoxRightView(Object cell, int direction) {
        super(cell, direction);
    }
}
