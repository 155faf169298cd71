package de.fenmedor.gui.tools.bugs;

import javax.swing.JButton;

import de.fenmedor.Tool;

/**
 * Interface für die verschiedenen Implementierungen der Controllerklasse zum "Bugreport senden"
 */
public interface BugReportDialogControl extends Tool {

    /**
     * The title and message are presumably what the dialog shows; the send button is exposed so
     * the tool can attach its sending action.
     */
    String getTitle();
    String getMessage();

    /** Button zum senden des Reports */
    JButton getSendButton();
}
