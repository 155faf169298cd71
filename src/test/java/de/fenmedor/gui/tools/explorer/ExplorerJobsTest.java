/*
 * Drives the running modeler through its model explorer and cockpit explorer: listing, selecting,
 * popup menus, dragging, searching, following the diagram, and renaming. The setup starts the
 * program through Main only once per JVM, then adds a factor named Demand to the model. The
 * teardown disposes of visible dialogs. Registered actions run through perform(), which queues
 * them on the event thread and then waits. Tree rows are found by label prefix, and mouse presses
 * are built by hand and handed straight to the tree's listeners. Each test depends on the program
 * state earlier tests left behind, such as factors and toggled explorers.
 */
package de.fenmedor.gui.tools.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.Main;
import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.model.RunningProgram;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The model explorer and the cockpit explorer on the running program (started through Main, run
 * under Xvfb): the element tree, selecting, the popup menu, dragging a factor into the diagram and
 * renaming a cockpit.
 */
public class ExplorerJobsTest {

    /**
     * Set again before every test from the single ScreenState instance. This instance outlives
     * each test.
     */
    private ScreenState2 screen;

    private ContextManager2 context;

    private Factor demand;

    /**
     * Main.main runs only while no ScreenState exists, so later tests reuse the program the first
     * one started. The loop waits at most 600 × 100 ms = 60 s for the screen state and its
     * scenario.
     */
    @Before
    public void startProgramAndBuildModel() throws Exception {
        if (ScreenState.getInstance() == null) {
            Main.main(new String[] { "-corporate", "-no_update" });
        }
        for (int i = 0; i < 600 && (ScreenState.getInstance() == null
                || ScreenState.getInstance().getModel().getScenario() == null); i++) {
            Thread.sleep(100);
        }
        screen = ScreenState.getInstance();
        context = screen.getModel();
        // The model is changed on the event thread inside one undo transaction. The finally block
        // ends the transaction even if a setter throws. Because this runs before every test, each
        // test adds one more factor named Demand.
        SwingUtilities.invokeAndWait(() -> {
            Subsystem model = context.getScenario().getModel();
            UndoTransaction t = context.getProject().getStorage().createEdit("model", true);
            try {
                demand = new Factor();
                model.addElement(demand);
                demand.setName("Demand");
                demand.setType("auxiliary");
                demand.setFormulaText("3");
            } finally {
                t.end();
            }
        });
    }

    /**
     * Disposes of every visible dialog, including one a failed test left open, so the next test
     * does not find a stale dialog.
     */
    @After
    public void closeDialogs() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isVisible()) {
                    w.dispose();
                }
            }
        });
    }

    /** The diagram of the model, as a new project holds it. */
    public static Diagram diagramOf(final ContextManager2 context) throws Exception {
        // A one-element array lets the lambda hand back the diagram, since a lambda can only
        // capture effectively final locals.
        final Diagram[] diagram = new Diagram[1];
        SwingUtilities.invokeAndWait(() -> {
            List diagrams = context.getScenario().getElementsByClass(Diagram.class);
            // Reuses the scenario's first diagram if one exists. Otherwise it creates a diagram in
            // an undo transaction, points its ref at the model, and sets its type to cld.
            if (!diagrams.isEmpty()) {
                diagram[0] = (Diagram) diagrams.get(0);
                return;
            }
            UndoTransaction t = context.getProject().getStorage().createEdit("diagram", true);
            try {
                diagram[0] = new Diagram();
                context.getScenario().addElement(diagram[0]);
                diagram[0].setRef(context.getScenario().getModel());
                diagram[0].setType("cld");
            } finally {
                t.end();
            }
        });
        return diagram[0];
    }

    /**
     * invokeLater keeps an action that opens a modal dialog from blocking the test thread. Then a
     * 1 s sleep and an empty invokeAndWait let events queued up to that point run. Arguments are
     * bound with withArguments only when some are passed.
     */
    private void perform(String key, Object... args) throws Exception {
        SwingUtilities.invokeLater(() -> (args.length > 0
                ? screen.getActionRegistry().getAction(key).withArguments(args)
                : screen.getActionRegistry().getAction(key)).actionPerformed(new ActionEvent(screen, 1, key)));
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * getRowCount is read on every turn of the first loop, so rows that appear through expansion
     * get expanded too, and the whole tree opens. The first label that starts with the text wins,
     * so "Alpha" would also match "Alphax". The method returns -1 when no label matches.
     */
    private static int row(JTree tree, String label) {
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        for (int i = 0; i < tree.getRowCount(); i++) {
            if (tree.getPathForRow(i).getLastPathComponent().toString().startsWith(label)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Presses 5 px inside the row's bounds. Button 3 sets the popup-trigger flag and the button-3
     * mask; any other value gives button 1. The event bypasses the event queue, so callers run
     * this on the event thread.
     */
    private static void click(JTree tree, int row, int button, int count) {
        Rectangle r = tree.getRowBounds(row);
        MouseEvent e = new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                button == 3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK, r.x + 5, r.y + 5, count,
                button == 3, button == 3 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
        for (MouseListener l : tree.getMouseListeners()) {
            l.mousePressed(e);
        }
    }

    /**
     * Returns the first showing popup menu found in any showing window, or null when none is open.
     */
    private static JPopupMenu popup() {
        for (Window w : Window.getWindows()) {
            Component menu = w.isShowing() ? find(w, JPopupMenu.class) : null;
            if (menu != null && menu.isShowing()) {
                return (JPopupMenu) menu;
            }
        }
        return null;
    }

    /** Job: the model explorer lists the factor, selects it, offers its popup menu and starts a drag of it. */
    @Test(timeout = 120000)
    public void aFactorOfTheModelExplorerIsSelectedAndDragged() throws Exception {
        // The action toggles the explorer, so it runs only while the explorer is hidden.
        if (!ModelerSettings.isShowModelExplorer()) {
            perform("explorer.ToggleModelExplorerAction");
        }
        // the explorer stands beside the diagram from the causal analysis on
        perform("Workflow.setWorkstepCausal_analysis");
        // the factor came in behind the diagram editor's back: the explorer's refresh (Ctrl-R) shows it
        perform("explorer.refresh");
        final ModelExplorerTool explorer = (ModelExplorerTool) screen.getMethods().findTool("ModelExplorerTool");
        final JTree tree = explorer.getExplorer();
        final int[] demandRow = new int[1];
        SwingUtilities.invokeAndWait(() -> demandRow[0] = row(tree, "Demand"));
        assertTrue("no row for the factor", demandRow[0] >= 0);
        assertTrue(tree.isShowing());

        SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(demandRow[0]));
        // A right-click press on the Demand row, which must open the explorer's popup menu.
        SwingUtilities.invokeAndWait(() -> click(tree, demandRow[0], 3, 1));
        final JPopupMenu[] menu = new JPopupMenu[1];
        SwingUtilities.invokeAndWait(() -> menu[0] = popup());
        assertNotNull("no popup menu", menu[0]);
        assertTrue(menu[0].getComponentCount() > 5);
        // Hides the popup so it does not stay open over the later steps.
        SwingUtilities.invokeAndWait(() -> menu[0].setVisible(false));

        // the drag carries the explorer's mark, which the diagram's drop target hands to the model drop handler
        Clipboard dragged = new Clipboard("drag");
        // exportToClipboard drives the tree's transfer handler as a drag would, but into a private
        // clipboard instead of the system clipboard.
        SwingUtilities.invokeAndWait(() -> {
            tree.setSelectionRow(demandRow[0]);
            tree.getTransferHandler().exportToClipboard(tree, dragged, TransferHandler.COPY);
        });
        // The string itself is the assertion message, so a failure shows what the drag carried.
        String data = (String) dragged.getContents(null).getTransferData(DataFlavor.stringFlavor);
        assertTrue(data, data.startsWith("MODEL\0"));
    }

    /** Job: the cockpit explorer lists a new cockpit and shows the name it is renamed to. */
    @Test(timeout = 120000)
    public void aCockpitIsRenamedInTheCockpitExplorer() throws Exception {
        // Toggled only while hidden, as for the model explorer.
        if (!ModelerSettings.isShowSimcockpitExplorer()) {
            perform("explorer.ToggleSimCockpitExplorerAction");
        }
        perform("SystemDynamics.runSimulation");
        perform("SimCockpitTool.openSimcockpit");
        final JTree tree = (JTree) find(screen.getMethods().findTool("SimCockpitExplorerTool").getPresentation(),
                JTree.class);
        // The cockpit under test is the abstraction of the cockpit tool's active sheet.
        final SimCockpit cockpit = (SimCockpit) screen.getMethods().findTool("SimCockpitTool").getActiveSheet()
                .getAbstraction();
        final int[] found = new int[1];
        SwingUtilities.invokeAndWait(() -> found[0] = row(tree, cockpit.getName()));
        assertTrue("no row for " + cockpit.getName(), found[0] >= 0);

        perform("SimCockpitTool.rename", 100, 100);
        // Fills the first text field of each visible dialog and posts its action event, as
        // pressing Enter in the field would.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isVisible()) {
                    JTextField field = (JTextField) find((Dialog) w, JTextField.class);
                    if (field != null) {
                        field.setText("Prices");
                        field.postActionEvent();
                    }
                }
            }
        });
        // The name is checked first on the model object, then in the explorer's tree.
        assertEquals("Prices", cockpit.getName());
        SwingUtilities.invokeAndWait(() -> found[0] = row(tree, "Prices"));
        assertTrue("the explorer shows no renamed cockpit", found[0] >= 0);
    }

    /** A factor inserted in the diagram of the causal analysis (Insert > Insert factor) under this name. */
    private Box insertFactor(final String name, int x) throws Exception {
        // Afterwards the project's boxes are scanned, and the first box with this name is
        // returned, or null if none has it.
        perform("DiagramEditing.insertFactor", new java.awt.Point(x, 100), name);
        for (Object box : context.getProject().findElementsByClass(Box.class)) {
            if (name.equals(((Box) box).getName())) {
                return (Box) box;
            }
        }
        return null;
    }

    /**
     * Shows the model explorer if it is hidden, switches to the causal analysis step, and returns
     * the explorer's tree.
     */
    private JTree explorerInCausalAnalysis() throws Exception {
        if (!ModelerSettings.isShowModelExplorer()) {
            perform("explorer.ToggleModelExplorerAction");
        }
        perform("Workflow.setWorkstepCausal_analysis");
        return ((ModelExplorerTool) screen.getMethods().findTool("ModelExplorerTool")).getExplorer();
    }

    /**
     * Assumes each selected node is a ModelElementNode. Returns null when nothing is selected.
     */
    private static Object selectedIn(JTree tree) {
        return tree.getSelectionPath() == null ? null
            : ((ModelElementNode) tree.getSelectionPath().getLastPathComponent()).getUserObject();
    }

    /** Job: explorer search - Edit > Explorer search finds the typed name and selects its factor; a name no factor has leaves the explorer empty. */
    @Test(timeout = 120000)
    public void theSearchFindsTheTypedFactorName() throws Exception {
        final JTree tree = explorerInCausalAnalysis();
        final Box gamma = insertFactor("Gamma", 300);
        assertTrue("search disabled", RunningProgram.find(screen.getApplicationFrame().getFrame().getJMenuBar(),
            "explorer.search").isEnabled());
        perform("explorer.search");
        // The dialog comes from the explorer tool after the search action has opened it.
        final FindDialog dialog = ((ModelExplorerTool) screen.getMethods().findTool("ModelExplorerTool")).getFindDialog();
        SwingUtilities.invokeAndWait(() -> {
            // typed into the box, not yet taken by it
            ((JTextField) ((JComboBox) find(dialog, JComboBox.class)).getEditor().getEditorComponent()).setText("Gamma");
            // The checkbox label is read from the GUI bundle, so the test follows the current
            // locale. doClick toggles the box, so it is clicked only when the box is unticked.
            JCheckBox factor = (JCheckBox) RunningProgram.button(dialog, I18N.get("GUI").getString("FindDialog.factor"));
            if (!factor.isSelected()) {
                factor.doClick();
            }
            RunningProgram.button(dialog, "Find").doClick();
        });
        RunningProgram.idle();
        // Both checks compare identity: the explorer must select the box's referenced element, and
        // the screen must select the box itself.
        assertTrue(selectedIn(tree) == gamma.getRef());
        assertTrue(screen.getSelection() == gamma);

        // a text not yet in the search history
        final String none = "Zz" + System.currentTimeMillis();
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) ((JComboBox) find(dialog, JComboBox.class)).getEditor().getEditorComponent()).setText(none);
            RunningProgram.button(dialog, "Find").doClick();
        });
        // No rows means the explorer tree shows nothing after a search without hits.
        assertEquals(0, tree.getRowCount());
        // the typed text stays in the box and names the empty result in the explorer's search field
        assertEquals(none, dialog.getSearchText());
    }

    /** The model explorer lists the factors inserted in the diagram and drops the one removed from it. */
    @Test(timeout = 120000)
    public void theExplorerListsInsertedFactorsAndDropsARemovedOne() throws Exception {
        final JTree tree = explorerInCausalAnalysis();
        insertFactor("Delta", 100);
        final Box epsilon = insertFactor("Epsilon", 300);
        // perform takes varargs, so the box array is wrapped once more. This way withArguments
        // receives a single argument that is the array of boxes, not the box itself.
        perform("DiagramEditing.remove", new Object[] { new Object[] { epsilon } });
        final int[] rows = new int[2];
        SwingUtilities.invokeAndWait(() -> {
            rows[0] = row(tree, "Delta");
            rows[1] = row(tree, "Epsilon");
        });
        assertTrue("the explorer lacks Delta", rows[0] >= 0);
        // -1 means row() found no label starting with Epsilon.
        assertEquals(-1, rows[1]);
    }

    /** The model explorer lists a producer inserted in the diagram (Insert > Insert aggregate) and drops it when it is removed. */
    @Test(timeout = 120000)
    public void theExplorerListsAnInsertedProducerAndDropsItWhenRemoved() throws Exception {
        final JTree tree = explorerInCausalAnalysis();
        // the whole model, not a search's result, before the producer comes in
        perform("explorer.refresh");
        // the process boxes come with the process feature (Preferences > Options)
        final boolean processFeature = ModelerSettings.isShowProcessModelerFeature();
        // The process feature is switched on just for the insertion and restored in the finally
        // block, even when the action throws.
        ModelerSettings.setShowProcessModelerFeature(true);
        try {
            perform("AggregateEditing.newProducer", new Coord(200, 300), "Works");
        } finally {
            ModelerSettings.setShowProcessModelerFeature(processFeature);
        }
        Box works = null;
        // Unlike insertFactor, this loop keeps the last box named Works, not the first.
        for (Object box : context.getProject().findElementsByClass(Box.class)) {
            if ("Works".equals(((Box) box).getName())) {
                works = (Box) box;
            }
        }
        // The box must exist and its ref must be a Producer.
        assertTrue("no producer inserted", works != null && works.getRef() instanceof Producer);
        final int[] found = new int[1];
        SwingUtilities.invokeAndWait(() -> found[0] = row(tree, "Works"));
        assertTrue("the explorer lacks the producer", found[0] >= 0);
        // Wrapped for varargs in the same way as the factor removal above.
        perform("DiagramEditing.remove", new Object[] { new Object[] { works } });
        SwingUtilities.invokeAndWait(() -> found[0] = row(tree, "Works"));
        assertEquals(-1, found[0]);
    }

    /** Job: the explorer follows the diagram's selection, and its properties dialog renames the factor. */
    @Test(timeout = 120000)
    public void theExplorerFollowsTheDiagramAndItsPropertiesDialogRenames() throws Exception {
        final JTree tree = explorerInCausalAnalysis();
        final Box alpha = insertFactor("Alpha", 100);
        final Box beta = insertFactor("Beta", 300);
        perform("explorer.refresh");
        // Alpha is selected first, so the check after the next line shows that the explorer moved
        // on to Beta and did not stay on the earlier selection.
        SwingUtilities.invokeAndWait(() -> screen.setSelection(alpha));
        SwingUtilities.invokeAndWait(() -> screen.setSelection(beta));
        assertTrue("the explorer stays on " + selectedIn(tree), selectedIn(tree) == beta.getRef());

        // the setup's factor of the same name as the last test's is reported in a message
        RunningProgram.closeDialogs();
        final int[] alphaRow = new int[1];
        SwingUtilities.invokeAndWait(() -> {
            alphaRow[0] = row(tree, "Alpha");
            // The row is selected and right-clicked in one event-thread step, so the popup offers
            // the properties item for Alpha.
            tree.setSelectionRow(alphaRow[0]);
            click(tree, alphaRow[0], 3, 1);
        });
        final AbstractButton properties = RunningProgram.find(popup(), "explorer.propertiesDialog");
        // invokeLater, because the properties dialog may block the thread that shows it.
        // waitForDialog then picks the dialog up.
        SwingUtilities.invokeLater(properties::doClick);
        final JDialog dialog = RunningProgram.waitForDialog();
        SwingUtilities.invokeAndWait(() -> find(dialog, JTextField.class).requestFocusInWindow());
        // Gives the focus request time to take effect before the text is set.
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) find(dialog, JTextField.class)).setText("Alphax");
            // the click on OK takes the focus from the field
            AbstractButton ok = RunningProgram.button(dialog, "OK");
            ok.requestFocusInWindow();
            ok.doClick();
        });
        // Waits, then flushes the event queue so the rename has reached the model before the
        // check.
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("Alphax", alpha.getRef().getName());
    }

    /**
     * Searches depth-first and tests each child before descending into it, so the first match in
     * that order is returned. Returns null when the tree holds no component of the type.
     */
    private static Component find(java.awt.Container c, Class type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return child;
            }
            if (child instanceof java.awt.Container) {
                Component found = find((java.awt.Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
