package de.fenmedor.gui.tools.diagrams.support;

/**
 * Inserts a new box connected to the selected box, by an arrow from or to the selection.
 */
public interface ConnectionActions {

    /**
     * Here the selection is the arrow's source, and the new box its target.
     */
    void connectFromSelection();

    void connectToSelection();
}
