package de.fenmedor.gui.tools.diagrams.support;

/**
 * Selects the neighbouring cell of the selected cell in the named direction.
 */
public interface CellNavigator {

    /**
     * NeighborFinder implements these and keeps the selection when nothing is found.
     */
    void selectUp();

    void selectDown();

    void selectLeft();

    void selectRight();
}
