package de.fenmedor.gui.tools.diagrams.support;

public interface ArrowConnector {

    /**
     * Inserts a new box and an arrow from the current box to it.
     * The current box stays selected.
     */
    void connectToTarget();

    /**
     * Inserts a new box and an arrow from it to the current box.
     * The current box stays selected.
     */
    void connectFromSource();
}
