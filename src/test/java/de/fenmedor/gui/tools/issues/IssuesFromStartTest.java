package de.fenmedor.gui.tools.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import de.fenmedor.Main;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.IIssueElement;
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
        Main.main(new String[] { "-corporate", "-no_update" });
        for (int i = 0; i < 600 && (ScreenState.getInstance() == null
                || ScreenState.getInstance().getModel().getScenario() == null); i++) {
            Thread.sleep(100);
        }
        final ScreenState2 screen = ScreenState.getInstance();
        final ContextManager2 context = screen.getModel();
        final Factor stock = new Factor();
        SwingUtilities.invokeAndWait(() -> {
            UndoTransaction t = context.getProject().getStorage().createEdit("model", true);
            try {
                context.getScenario().getModel().addElement(stock);
                stock.setName("Stock");
                stock.setType("level");
            } finally {
                t.end();
            }
        });
        perform(screen, "Workflow.setWorkstepCausal_analysis");
        perform(screen, "Screenstate.showIssues");

        final JTree tree = (JTree) find(screen.getMethods().findTool("IssuesTool").getPresentation2(), JTree.class);
        final IIssueElement[] issue = new IIssueElement[1];
        for (int tries = 0; tries < 50 && issue[0] == null; tries++) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                for (int i = 0; i < tree.getRowCount(); i++) {
                    tree.expandRow(i);
                    Object node = tree.getPathForRow(i).getLastPathComponent();
                    if (node instanceof IIssueElement && ((IIssueElement) node).getContext() == stock) {
                        issue[0] = (IIssueElement) node;
                        Rectangle r = tree.getRowBounds(i);
                        MouseEvent e = new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 2,
                                false, MouseEvent.BUTTON1);
                        // the double click opens the modal quick fix dialog
                        SwingUtilities.invokeLater(() -> {
                            for (MouseListener l : tree.getMouseListeners()) {
                                l.mouseClicked(e);
                            }
                        });
                        return;
                    }
                }
            });
        }
        assertNotNull("the level is not listed", issue[0]);
        Thread.sleep(1500);

        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isVisible()) {
                    // the first fix: change the level to a non-level; the choice is taken when its button loses the focus
                    AbstractButton fix = (AbstractButton) find(w, JRadioButton.class);
                    fix.doClick();
                    for (FocusListener l : fix.getFocusListeners()) {
                        l.focusLost(new FocusEvent(fix, FocusEvent.FOCUS_LOST));
                    }
                    AbstractButton ok = findButton(w, "OK");
                    SwingUtilities.invokeLater(ok::doClick);
                }
            }
        });
        Thread.sleep(1500);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("auxiliary", stock.getType());
        // .. and its issue has left the list
        final boolean[] listed = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
                listed[0] |= tree.getPathForRow(i).getLastPathComponent() == issue[0];
            }
        });
        assertFalse("the fixed issue is still listed", listed[0]);
    }

    private static void perform(ScreenState2 screen, String key) throws Exception {
        SwingUtilities.invokeLater(() -> screen.getActionRegistry().getAction(key)
                .actionPerformed(new ActionEvent(screen, 1, key)));
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(() -> { });
    }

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
