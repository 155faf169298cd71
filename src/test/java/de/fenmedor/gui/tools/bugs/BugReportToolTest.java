/*
 * Starts a bug report server in a daemon thread that stores into a temporary folder, and points
 * the bugReportServer system property at it. It then sends a report through BugReportTool from a
 * BugReportControl sheet. The screen state and frame are dynamic proxies that answer only the
 * calls the sheet makes. Afterwards the single stored file is checked for its type header and END
 * marker, and the finally block removes the property and closes the server.
 */
package de.fenmedor.gui.tools.bugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bugreportserver.BugReportServer;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.IApplicationFrame;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Bug reports: the report is sent to the server the setting "bugReportServer" names.
 */
public class BugReportToolTest {

    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    /** Job: a bug report is sent to the stand-in server at 127.0.0.1 and stored there. */
    @Test
    public void aReportReachesTheServerTheSettingNames() throws Exception {
        // Port 0 leaves the choice of port open; the port actually used is read back with getPort
        // for the property.
        BugReportServer server = new BugReportServer(0, store.getRoot());
        Thread serverThread = new Thread(server);
        // A daemon thread cannot keep the JVM alive if the server is still running when the test
        // ends.
        serverThread.setDaemon(true);
        serverThread.start();
        // Must be set before the tool sends, since the setting is what routes the report to this
        // server.
        System.setProperty("bugReportServer", "127.0.0.1:" + server.getPort());
        try {
            // the sheet's text areas ask the program's frame (here a window, not full screen)
            IApplicationFrame frame = (IApplicationFrame) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] { IApplicationFrame.class },
                    (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
            // Returns the frame proxy for any method whose return type is IApplicationFrame, and
            // null for everything else.
            ScreenState2 screenState = (ScreenState2) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] { ScreenState2.class },
                    (proxy, method, args) -> method.getReturnType() == IApplicationFrame.class ? frame : null);
            BugReportTool tool = new BugReportTool();
            BugReportControl sheet = new BugReportControl(tool, screenState);

            assertTrue(tool.sendFeedbackReport(sheet, null));

            File[] stored = store.getRoot().listFiles();
            // Exactly one file shows the report arrived and was stored once.
            assertEquals(1, stored.length);
            String report = new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(report.contains("REPORT TYPE: "));
            assertTrue(report.trim().endsWith("END"));
        } finally {
            // Runs even when an assertion fails, so no later code sees the property pointing at a
            // closed server.
            System.clearProperty("bugReportServer");
            server.close();
        }
    }
}
