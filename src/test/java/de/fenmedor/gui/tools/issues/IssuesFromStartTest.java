/*
 * Runs the whole program and checks the issues list and its quick fix dialog. Both tests use
 * listAndFix. It starts the program only if no ScreenState exists yet, so the second test reuses
 * the running program. It then inserts a named factor box, makes the factor a level and waits for
 * its issue in the issues tree. Double-clicking that issue opens the fix dialog, where the
 * numbered radio button is chosen and OK pressed. Finally it waits until the issue leaves the
 * tree. Model edits and clicks run on the Swing event thread, while sleeps and polling stay on the
 * test thread.
 */
package de.fenmedor.gui.tools.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import de.fenmedor.Main;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The issues list on the running program (started through Main, run under Xvfb): a level without
 * dependencies is listed, and its quick fix, chosen in the dialog the double click opens, applies.
 */
public class IssuesFromStartTest {

    /** Job: a faulty model lists its issue; applying the first quick fix mends the factor. */
    @Test(timeout = 120000)
    public void aLevelWithoutDependenciesIsListedAndFixed() throws Exception {
        // Fix 1 turns the level back into an auxiliary.
        assertEquals("auxiliary", listAndFix("Stock", 1).getType());
    }

    /** The second fix inserts two boxes in turn: both are kept, so the level gets a flow with an input. */
    @Test(timeout = 120000)
    public void theBorderFixGivesTheLevelAFlowWithItsInput() throws Exception {
        // After fix 2, Store depends on one interaction whose source is the new flow, and that
        // flow in turn has one dependency.
        Factor store = listAndFix("Store", 2);
        assertEquals(1, store.getDependencies().size());
        Factor flow = (Factor) ((Interaction) store.getDependencies().get(0)).getFrom();
        assertEquals(1, flow.getDependencies().size());
    }

    /** A level drawn in the diagram under this name is listed and the fix numbered so applied; its issue leaves the list. */
    private Factor listAndFix(String name, int fixNo) throws Exception {
        // The program is started at most once per JVM. A later call finds the ScreenState and
        // skips start-up.
        if (ScreenState.getInstance() == null) {
            Main.main(new String[] { "-corporate", "-no_update" });
        }
        // Polls up to 600 times 100 ms (60 s) until both the screen state and its scenario exist.
        for (int i = 0; i < 600 && (ScreenState.getInstance() == null
                || ScreenState.getInstance().getModel().getScenario() == null); i++) {
            Thread.sleep(100);
        }
        final ScreenState2 screen = ScreenState.getInstance();
        final ContextManager2 context = screen.getModel();
        perform(screen, "Workflow.setWorkstepCausal_analysis");
        // y = 150 × fixNo places the two tests' boxes at 150 and 300, so they do not overlap. The
        // insert is posted and given 1.5 s to finish.
        SwingUtilities.invokeLater(() -> screen.getActionRegistry().getAction("DiagramEditing.insertFactor")
                .withArguments(new Object[] { new java.awt.Point(100, 150 * fixNo), name }).actionPerformed(new ActionEvent(screen, 1, name)));
        Thread.sleep(1500);
        Factor found = null;
        // If several boxes carry the name, the last one found wins.
        for (Object box : context.getProject().findElementsByClass(Box.class)) {
            if (name.equals(((Box) box).getName())) {
                found = (Factor) ((Box) box).getRef();
            }
        }
        final Factor stock = found;
        SwingUtilities.invokeAndWait(() -> {
            UndoTransaction t = context.getProject().getStorage().createEdit("model", true);
            try {
                stock.setType("level");
            } finally {
                t.end();
            }
        });
        perform(screen, "Workflow.setWorkstepCausal_analysis");

        // The first JTree found in the issues tool's presentation is the issue list.
        final JTree tree = (JTree) find(screen.getMethods().findTool("IssuesTool").getPresentation(), JTree.class);
        if (!tree.isShowing()) {
            // Help > Issues shows and hides the list
            perform(screen, "Screenstate.showIssues");
        }
        final IIssueElement[] issue = new IIssueElement[1];
        // Polls up to 50 times 200 ms (10 s). getRowCount is read on every pass, so rows revealed
        // by expandRow are visited in the same scan.
        for (int tries = 0; tries < 50 && issue[0] == null; tries++) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                for (int i = 0; i < tree.getRowCount(); i++) {
                    tree.expandRow(i);
                    Object node = tree.getPathForRow(i).getLastPathComponent();
                    if (node instanceof IIssueElement && ((IIssueElement) node).getContext() == stock) {
                        issue[0] = (IIssueElement) node;
                        Rectangle r = tree.getRowBounds(i);
                        // Click count 2 at a point 5 pixels inside the row bounds makes this a
                        // double click on the issue row.
                        MouseEvent e = new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 2,
                                false, MouseEvent.BUTTON1);
                        // the double click opens the modal quick fix dialog
                        SwingUtilities.invokeLater(() -> {
                            // The listeners are called directly inside a later event-thread task,
                            // so this invokeAndWait returns while the modal dialog is open.
                            for (MouseListener l : tree.getMouseListeners()) {
                                l.mouseClicked(e);
                            }
                        });
                        // Stops at the first matching row, so only one double click is sent.
                        return;
                    }
                }
            });
        }
        assertNotNull("the level is not listed", issue[0]);
        // Gives the quick fix dialog time to appear.
        Thread.sleep(1500);

        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isVisible()) {
                    // the choice is taken when its button loses the focus
                    AbstractButton fix = radioButton(w, new int[] { fixNo });
                    fix.doClick();
                    // doClick alone does not move the focus, so the focus loss that takes the
                    // choice is delivered to the button's listeners by hand.
                    for (FocusListener l : fix.getFocusListeners()) {
                        l.focusLost(new FocusEvent(fix, FocusEvent.FOCUS_LOST));
                    }
                    AbstractButton ok = findButton(w, "OK");
                    // OK is clicked in a later event-thread task, after this one has finished.
                    SwingUtilities.invokeLater(ok::doClick);
                }
            }
        });
        // .. and its issue leaves the list once the model is validated again
        final boolean[] listed = { true };
        // Each pass resets the flag and ORs in whether any row is the very same issue node. Polls
        // up to 10 s.
        for (int tries = 0; tries < 50 && listed[0]; tries++) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                listed[0] = false;
                for (int i = 0; i < tree.getRowCount(); i++) {
                    tree.expandRow(i);
                    listed[0] |= tree.getPathForRow(i).getLastPathComponent() == issue[0];
                }
            });
        }
        assertFalse("the fixed issue is still listed", listed[0]);
        return stock;
    }

    /**
     * Posts the action, waits 1 s, then an empty invokeAndWait, which returns only after the event
     * queue has run the tasks posted before it.
     */
    private static void perform(ScreenState2 screen, String key) throws Exception {
        SwingUtilities.invokeLater(() -> screen.getActionRegistry().getAction(key)
                .actionPerformed(new ActionEvent(screen, 1, key)));
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** The count[0]th radio button in the container. */
    private static AbstractButton radioButton(Container c, int[] count) {
        for (Component child : c.getComponents()) {
            if (child instanceof JRadioButton && --count[0] == 0) {
                return (AbstractButton) child;
            }
            AbstractButton found = child instanceof Container ? radioButton((Container) child, count) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the first button whose text equals the given text exactly, searching depth first, or
     * null if there is none.
     */
    private static AbstractButton findButton(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton found = findButton((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first component of the given type in depth-first order, or null if none is
     * found.
     */
    private static Component find(Container c, Class type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
