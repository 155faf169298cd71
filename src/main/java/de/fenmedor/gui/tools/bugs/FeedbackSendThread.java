/*
 * Runs feedback submission on its own thread: writes the current sheet's report to a temporary
 * file, then tries the tool's delivery routes in turn until one succeeds. The outcome is shown
 * through the tool's dialog handler, and the temporary file is then deleted.
 */
package de.fenmedor.gui.tools.bugs;

import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.util.LogConfigurator;

import java.io.File;
import java.io.IOException;

/**
 * Saves the current feedback report to a temporary file and tries to send it
 * to the server directly, via HTTP, or by opening the mail client.
 */
class FeedbackSendThread extends Thread {

    private final BugReportTool tool;

    FeedbackSendThread(final BugReportTool tool) {
        super();
        this.tool = tool;
    }

    @Override
    public void run() {
        File feedbackReport = null;
        try {
            final BugReportControl reportControl = (BugReportControl) this.tool.currentSheet;
            feedbackReport = File.createTempFile("feedbackReport", ".txt");
            // The save result seeds the success flag, so the send with a null file runs only when
            // saving succeeded.
            boolean sent = this.tool.saveReport(reportControl, feedbackReport);
            if (sent) {
                sent = this.tool.sendFeedbackReport(reportControl, null);
            }
            // Each fallback runs only while every earlier route returned false: first the
            // file-based send, then the mail client.
            if (!sent) {
                sent = this.tool.sendFeedbackReport(reportControl, feedbackReport);
            }
            if (!sent) {
                sent = this.tool.openMailClient(reportControl);
            }

            if (sent) {
                this.tool.dialogHandler.showTextMessage(I18N.get("GUI").getString(
                        "BugReportTool.sent_successfully.dialogTitle"));
            } else {
                final DecisiveLabel sendingFailed = new DecisiveLabel(
                        I18N.get("GUI").getString(
                                "BugReportTool.sending_failed.label"));
                this.tool.dialogHandler.showMessage(sendingFailed, I18N.get("GUI")
                        .getString("BugReportTool.bug_sending"));
            }
        } catch (final IOException exception) {
            // Only IOException is handled here, and no dialog is shown in that case.
            LogConfigurator.getErrorHandler().errorWithCause(
                    "BugReport.couldnt_create_tmpfile",
                    exception);
            return;
        } finally {
            // Runs on every exit; the reference stays null when no temporary file was created.
            if (feedbackReport != null) {
                feedbackReport.delete();
            }
        }
    }
}
