package de.fenmedor.gui.swing;

/**
 * A {@link ProgressTask} under the name some actions use.
 */
public abstract class BackgroundTask extends ProgressTask {
}
