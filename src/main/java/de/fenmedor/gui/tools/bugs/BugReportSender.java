/*
 * Sends a bug report off the calling thread. The owner's current sheet is saved to a temporary
 * file and sent as a feedback report; if that fails, it is handed to the local mail client. A
 * success or failure dialog follows.
 */
package de.fenmedor.gui.tools.bugs;

import de.fenmedor.gui.swing.AppLabel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.util.LogConfigurator;

import java.io.File;
import java.io.IOException;

class BugReportSender extends Thread {

    BugReportSender(BugReportToolOwner owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        File tmpFile = null;
        try {
            final BugReportControl c = (BugReportControl)owner.reportTool.currentSheet;
            tmpFile = File.createTempFile("feedbackReport", ".txt");

            boolean ok = owner.reportTool.saveReport(c, tmpFile);

            if (ok) {
                // Sending is tried only after the save succeeded.
                ok = owner.reportTool.sendFeedbackReport(c, null);
            }

            if (!ok) {
                // fall back to the local mail client
                ok = owner.reportTool.openMailClient(c);
            }

            if (ok) {
                owner.reportTool.dialogHandler.showTextMessage(I18N.get("GUI").getString(
                        "BugReportTool.sent_successfully.dialogTitle"));
            } else {
                AppLabel msg = new AppLabel(I18N.get("GUI").getString(
                        "BugReportTool.sending_failed.label"));
                owner.reportTool.dialogHandler.showMessage(msg, I18N.get("GUI").getString(
                        "BugReportTool.bug_sending"));
            }
        } catch (IOException e) {
            // An IOException skips both dialogs and is reported only through the error handler.
            LogConfigurator.getErrorHandler().errorWithCause("BugReport.couldnt_create_tmpfile", e);
        } finally {
            // Null when createTempFile threw, so there is nothing to delete.
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }

    final BugReportToolOwner owner;
}
