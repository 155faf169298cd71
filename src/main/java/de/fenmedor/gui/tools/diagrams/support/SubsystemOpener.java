package de.fenmedor.gui.tools.diagrams.support;

/**
 * Both methods do nothing when there is no suitable subsystem to open.
 */
public interface SubsystemOpener {

    /**
     * Opens the parent subsystem of the current abstraction
     * otherwise nothing happens.
     */
    void openParentSubsystem();

    /**
     * Opens the selected subsystem
     * otherwise nothing happens.
     */
    void openSelectedSubsystem();
}
