package de.fenmedor.gui.tools.bugs;

import de.fenmedor.actions.AbstractDecisiveAction;

import java.awt.event.ActionEvent;

/**
 * The send action of the bug report tool: sends the current report in a background thread.
 */
class BugReportToolOwner extends AbstractDecisiveAction {

    final BugReportTool reportTool;

    BugReportToolOwner(BugReportTool reportTool, String key) {
        super(key);
        this.reportTool = reportTool;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Every invocation starts a new thread, so the send work runs off the thread that fired
        // the action.
        new BugReportSendingThread(this).start();
    }
}
