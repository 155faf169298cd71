package de.fenmedor.gui.tools.discus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.tools.diagrams.DiagramTool;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Statement;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.junit.Test;

/**
 * Job: the discussion of a factor from the program's start: View > Discussion, Reply, OK; the
 * tree of the statements follows the model while a reply is being made (run under Xvfb).
 */
public class DiscussionFromStartTest {

    /** Kept here, so the handler's logger is not collected. */
    private static final Logger undoLog = Logger.getLogger("de.fenmedor.undo");

    /**
     * The whole program starts and dialogs are shown, so the timeout is generous.
     */
    @Test(timeout = 180000)
    public void repliesAreListedAndNoListenerFails() throws Exception {
        RunningProgram.start();
        RunningProgram.click("Workflow.setWorkstepCausal_analysis");
        final DiagramTool tool = (DiagramTool) ScreenState.getInstance().getToolPanel();
        final JGraph graph = (JGraph) RunningProgram.findOf(tool.getActiveSheet().getPresentation(), JGraph.class);
        final Box[] box = new Box[1];
        SwingUtilities.invokeAndWait(() -> {
            IDecisiveAction insert = RunningProgram.actions.createAction("DiagramEditing.insertFactor", new Point(80, 100));
            insert.actionPerformed(null);
            box[0] = (Box) insert.getValue("DiagramEditing.userObject");
            graph.stopEditing();
        });
        // Collects every record of level WARNING or above logged on the undo logger while the
        // dialogs run.
        final List failures = new ArrayList();
        undoLog.addHandler(new Handler() {
            public void publish(LogRecord r) {
                if (r.getLevel().intValue() >= Level.WARNING.intValue()) {
                    failures.add(r.getMessage() + " " + r.getThrown());
                }
            }
            public void flush() { }
            public void close() { }
        });
        Element2 factor = box[0].getRef();
        // the second time the sheet of the first is closed and its tree model disposed
        for (int i = 0; i < 2; i++) {
            final IDecisiveAction show = RunningProgram.actions.createAction("DiscussionTool.showDiscussion", factor);
            // invokeLater, so a dialog that blocks while shown does not hold the test thread;
            // waitForDialog then picks it up.
            SwingUtilities.invokeLater(() -> show.actionPerformed(null));
            JDialog dialog = RunningProgram.waitForDialog();
            RunningProgram.pressButton(dialog, "Reply");
            RunningProgram.pressButton(dialog, "OK");
        }
        // An empty list prints as "[]", so any failure is listed in the assert's message.
        assertEquals("[]", failures.toString());
        // Two rounds, one Reply each: two statements hang off the factor.
        assertEquals(2, factor.getOutgoing().size());

        // the description typed is kept when Reply is clicked at once (before the focus moves)
        final IDecisiveAction show = RunningProgram.actions.createAction("DiscussionTool.showDiscussion", factor);
        SwingUtilities.invokeLater(() -> show.actionPerformed(null));
        final JDialog dialog = RunningProgram.waitForDialog();
        RunningProgram.pressButton(dialog, "Reply");
        final Statement[] first = new Statement[1];
        final DecisiveTextArea area = (DecisiveTextArea) RunningProgram.findOf(dialog, DecisiveTextArea.class);
        SwingUtilities.invokeAndWait(() -> {
            // After Reply the new statement is selected; it is the one given the text below.
            first[0] = (Statement) ((JTree) RunningProgram.findOf(dialog, JTree.class)).getLastSelectedPathComponent();
            area.requestFocusInWindow();
        });
        // Focus arrives asynchronously; waits up to 10 s (100 times 100 ms).
        for (int i = 0; i < 100 && !area.isFocusOwner(); i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> {
            area.setText("Because");
            AbstractButton reply = RunningProgram.button(dialog, "Reply");
            // The focus request is only queued; doClick runs in the same task, before the text
            // area loses the focus.
            reply.requestFocusInWindow();
            reply.doClick();
        });
        // that reply (to the first) is deleted: the first is a leaf again, to be edited or deleted
        RunningProgram.pressButton(dialog, "Delete");
        // With its reply deleted the first statement can be deleted again and its text edited.
        assertTrue(RunningProgram.button(dialog, "Delete").isEnabled());
        assertTrue(area.isEnabled());
        RunningProgram.pressButton(dialog, "OK");
        // Checked after OK, so the text survived both the Reply and the closing of the dialog.
        assertEquals("Because", first[0].getText());
    }
}
