package de.fenmedor.gui.tools.diagrams.support;

/**
 * Moves between the diagram of a subsystem and the diagrams above and below it.
 */
public interface ArrangeController {

    /**
     * Moves up: opens the diagram above the current subsystem's.
     */
    void openParentDiagram();

    void openSelectedDiagram();
}
