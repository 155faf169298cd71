package de.fenmedor.gui;

import java.awt.Window;

/**
 * Wait message with animated dots, shown from a thread of its own after {@link #start()} until
 * {@link #destroy()}; the name the tools use for {@link WaitDialogThread}.
 */
public class ProgressDialog extends WaitDialogThread {

    public ProgressDialog() {
        super();
    }

    public ProgressDialog(String message) {
        super(message);
    }

    public void setMessage(String message) {
        updateMessage(message);
    }

    public void setParentWindow(Window window) {
        setOwner(window);
    }
}
