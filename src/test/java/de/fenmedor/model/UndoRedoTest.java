package de.fenmedor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.tools.diagrams.DiagramTool;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Discussion;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Problem;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Statement;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jgraph.JGraph;
import org.junit.Test;

/**
 * Undo and redo through the context manager of changes made in transactions of the project's
 * undo storage.
 */
public class UndoRedoTest {

    /** Job: undo and redo of a changed property. */
    @Test
    public void aChangeIsUndoneAndRedone() {
        ModelFixture f = new ModelFixture();
        Project project = f.contextManager.getProject();
        Problem problem = ProjectFilesTest.problemOf(project);
        // Ended in finally: an open transaction would take in this thread's later changes as
        // nested ones.
        UndoTransaction t = project.getStorage().createEdit("rename", true);
        try {
            problem.setName("Costs rise");
        } finally {
            t.end();
        }
        f.contextManager.undo();
        // A new project's problem has the empty name.
        assertEquals("", problem.getName());
        f.contextManager.redo();
        assertEquals("Costs rise", problem.getName());
    }

    /** Job: undo and redo of an added and of a deleted element. */
    @Test
    public void addingAndDeletingAreUndone() {
        ModelFixture f = new ModelFixture();
        Discussion discussion = f.contextManager.getProject().getDiscussion();
        Statement statement = new Statement();
        UndoTransaction add = discussion.getStorage().createEdit("add", true);
        try {
            discussion.addElement(statement);
        } finally {
            add.end();
        }
        UndoTransaction delete = discussion.getStorage().createEdit("delete", true);
        try {
            discussion.removeElement(statement);
        } finally {
            delete.end();
        }
        assertEquals(0, discussion.getElementCount());
        // The first undo takes back the delete and the second the add. The two redos then add and
        // delete again, which leaves 0, so one undo brings the statement back.
        f.contextManager.undo();
        assertTrue(statement.getParentElement() == discussion);
        f.contextManager.undo();
        assertEquals(0, discussion.getElementCount());
        f.contextManager.redo();
        f.contextManager.redo();
        assertEquals(0, discussion.getElementCount());
        f.contextManager.undo();
        assertEquals(1, discussion.getElementCount());
    }

    /**
     * Job: in Causal analysis two factors are inserted and named in the diagram, then Edit > Undo
     * takes back the four steps one by one and Edit > Redo brings them back, while the validators
     * mark the factors between the steps; they never see a model half undone or redone, which the
     * log would show as a severe issue (run under Xvfb).
     */
    @Test(timeout = 180000)
    public void diagramEditsAreUndoneAndRedoneStepByStep() throws Exception {
        RunningProgram.start();
        RunningProgram.click("Workflow.setWorkstepCausal_analysis");
        final DiagramTool tool = (DiagramTool) ScreenState.getInstance().getToolPanel();
        final Diagram diagram = (Diagram) tool.getAbstraction();
        // The in-place name editor is looked for inside this JGraph after each insert.
        final JGraph graph = (JGraph) RunningProgram.findOf(tool.getActiveSheet().getPresentation(), JGraph.class);
        // Each factor makes two undo steps, its insertion and its naming, so four in all: Alpha at
        // (60, 80) and Beta at (260, 80).
        for (int i = 0; i < 2; i++) {
            final String name = (i == 0) ? "Alpha" : "Beta";
            final Point at = new Point(60 + 200 * i, 80);
            SwingUtilities.invokeAndWait(() -> {
                IDecisiveAction insert = RunningProgram.actions.createAction("DiagramEditing.insertFactor", at);
                insert.actionPerformed(null);
            });
            step(null);
            SwingUtilities.invokeAndWait(() -> {
                ((JTextComponent) RunningProgram.findOf(graph, JTextComponent.class)).setText(name);
                // stopEditing commits the text typed into the editor as the factor's name.
                graph.stopEditing();
            });
            step(null);
        }
        assertEquals("[Alpha, Beta]", names(diagram));
        final List severe = new ArrayList();
        // Catches SEVERE records of every logger through the root logger. The handler is never
        // removed, so it stays for the rest of the test run.
        Logger.getLogger("").addHandler(new Handler() {
            public void publish(LogRecord r) {
                if (r.getLevel().intValue() >= Level.SEVERE.intValue()) {
                    severe.add(r.getMessage());
                }
            }
            public void flush() { }
            public void close() { }
        });
        // Undo order: Beta's naming, Beta's insertion (1 box left), Alpha's naming, Alpha's
        // insertion.
        step("ContextManager.undo");
        assertTrue(names(diagram).startsWith("[Alpha, ") && !names(diagram).contains("Beta"));
        step("ContextManager.undo");
        assertEquals(1, diagram.getElementsByClass(Box.class).size());
        step("ContextManager.undo");
        step("ContextManager.undo");
        assertEquals("[]", names(diagram));
        for (int i = 0; i < 4; i++) {
            step("ContextManager.redo");
        }
        assertEquals("[Alpha, Beta]", names(diagram));
        assertEquals("[]", severe.toString());

        // a formula whose term is not parsed yet: the validators store the term, which is no edit
        // of the user's, so the redo of the naming just undone is kept
        step("ContextManager.undo");
        final Factor alpha = (Factor) ((Box) diagram.getElementsByClass(Box.class).get(0)).getRef();
        SwingUtilities.invokeAndWait(() -> {
            // Silent and not significant, as the validators' own changes are.
            UndoTransaction t = alpha.getStorage().beginSilentTransaction("", false);
            try {
                alpha.setFormulaText("5");
            } finally {
                t.end();
            }
        });
        // Waits at most 10 s for the validators to parse and store the term.
        for (int i = 0; i < 100 && alpha.getTerm() == null; i++) {
            Thread.sleep(100);
        }
        step(null);
        assertTrue("term stored", alpha.getTerm() != null);
        // This redo still works only because storing the term opened no new user step.
        step("ContextManager.redo");
        assertEquals("[Alpha, Beta]", names(diagram));
    }

    /**
     * Job: from the start, the Simulation workstep updates the simulation's state, and the
     * Exploration workstep makes its brainstorming diagram on the first visit, and the first
     * Edit > Copy gives the subsystems their external ids; none is an undo step: Edit > Undo stays
     * disabled (run under Xvfb).
     */
    @Test(timeout = 180000)
    public void theSimulationAndExplorationWorkstepsAndTheFirstCopyAreNoUndoSteps() throws Exception {
        RunningProgram.start();
        // The listener can be called on another thread while this thread polls, hence a
        // copy-on-write list.
        final List states = new CopyOnWriteArrayList();
        RunningProgram.contextManager.getProject().getStorage().addKeyedListener(null, "state", e -> states.add(e));
        RunningProgram.click("Workflow.setWorkstepSimulation");
        // Waits at most 30 s for the first "state" change.
        for (int i = 0; i < 300 && states.isEmpty(); i++) {
            Thread.sleep(100);
        }
        RunningProgram.idle();
        assertFalse(states.isEmpty());
        assertFalse(RunningProgram.item("ContextManager.undo").isEnabled());
        RunningProgram.click("Workflow.setWorkstepExploration");
        // Waits at most 10 s for the brainstorming diagram.
        for (int i = 0; i < 100 && RunningProgram.contextManager.getProject().getExploration().getElementsByClass(Diagram.class).isEmpty(); i++) {
            Thread.sleep(100);
        }
        RunningProgram.idle();
        assertEquals(1, RunningProgram.contextManager.getProject().getExploration().getElementsByClass(Diagram.class).size());
        assertFalse(RunningProgram.item("ContextManager.undo").isEnabled());
        RunningProgram.click("ClipboardTool.copy");
        assertFalse(RunningProgram.item("ContextManager.undo").isEnabled());
    }

    /** Clicks the action (if any), then waits for a round of the validators. */
    private static void step(String key) throws Exception {
        if (key != null) {
            RunningProgram.click(key);
        }
        // A fixed wait for a round of the validators. A round that takes longer may still be
        // running when the asserts after it read the model.
        Thread.sleep(1300);
        RunningProgram.idle();
    }

    /**
     * Names in the order of the boxes, as "[Alpha, Beta]".
     */
    private static String names(Diagram diagram) {
        List names = new ArrayList();
        for (Object box : diagram.getElementsByClass(Box.class)) {
            names.add(((Box) box).getRef().getName());
        }
        return names.toString();
    }
}
