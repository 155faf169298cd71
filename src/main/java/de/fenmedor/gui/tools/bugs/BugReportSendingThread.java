/*
 * Sends one feedback report off the calling thread: it takes the owner's current report form,
 * writes it to a temporary file, sends it, and falls back to the mail client if that fails. A
 * dialog then tells the user whether the report went out. Once the temporary file exists, it is
 * deleted however the run ends.
 */
package de.fenmedor.gui.tools.bugs;

import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.util.LogConfigurator;

import java.io.File;
import java.io.IOException;

/**
 * Sends a feedback report in the background: saves it to a temporary file, sends it
 * and falls back to the mail client if sending fails.
 */
class BugReportSendingThread extends Thread {

    final BugReportToolOwner tool;

    BugReportSendingThread(BugReportToolOwner tool) {
        super();
        this.tool = tool;
    }

    @Override
    public void run() {
        File report = null;
        try {
            // Assumes the report tool's current sheet is the report form being submitted.
            BugReportControl reportControl = (BugReportControl) this.tool.reportTool.currentSheet;
            report = File.createTempFile("feedbackReport", ".txt");

            boolean ok = this.tool.reportTool.saveReport(reportControl, report);
            //send report
            if (ok) {
                // Sending is attempted only when saving succeeded, and ok is overwritten with the
                // send result.
                ok = this.tool.reportTool.sendFeedbackReport(reportControl, null);
            }
            if (!ok) {
                // The mail client is the fallback whenever either saving or sending failed.
                ok = this.tool.reportTool.openMailClient(reportControl);
            }

            if (ok) {
                this.tool.reportTool.dialogHandler.showTextMessage(I18N.get("GUI").getString("BugReportTool.sent_successfully.dialogTitle"));
            } else {
                DecisiveLabel message = new DecisiveLabel(I18N.get("GUI").getString("BugReportTool.sending_failed.label"));
                this.tool.reportTool.dialogHandler.showMessage(message, I18N.get("GUI").getString("BugReportTool.bug_sending"));
            }
        } catch (IOException ioe1) {
            // Reached when the temporary file cannot be created, in which case report stays null
            // and nothing is deleted.
            LogConfigurator.getErrorHandler().errorWithCause("BugReport.couldnt_create_tmpfile", ioe1);
        } finally {
            if (report != null) {
                report.delete();
            }
        }
    }
}
