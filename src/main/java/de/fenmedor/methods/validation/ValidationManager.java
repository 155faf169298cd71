package de.fenmedor.methods.validation;

/**
 * Start and stop control of the background validation, as used by tools that must pause the
 * validators while they change the model (e.g. copying a scenario).
 */
public interface ValidationManager {

    /** true while background validation is running. */
    boolean isRunning();

    /** starts background validation. */
    void start();

    /** stops background validation. */
    void stop();
}
