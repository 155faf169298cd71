package de.fenmedor.gui.swing;

/**
 * One step of work that a {@link ProgressDialog} runs in the background.
 */
public abstract class ProgressTask implements Runnable {

    /**
     * @return the text the dialog shows while this task runs, or null to keep the dialog's message
     */
    protected String getDescription() {
        // Null tells the dialog to keep showing the message it already has.
        return null;
    }
}
