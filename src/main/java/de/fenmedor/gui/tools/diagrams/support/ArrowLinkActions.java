package de.fenmedor.gui.tools.diagrams.support;

/**
 * Links the selected box to a new box, by an arrow from or to it.
 */
public interface ArrowLinkActions {

    /**
     * The two differ only in the direction of the new arrow.
     */
    void linkFrom();

    void linkTo();
}
