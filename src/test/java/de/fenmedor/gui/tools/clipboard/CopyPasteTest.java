package de.fenmedor.gui.tools.clipboard;

import static de.fenmedor.model.RunningProgram.click;
import static de.fenmedor.model.RunningProgram.closeDialogs;
import static de.fenmedor.model.RunningProgram.contextManager;
import static de.fenmedor.model.RunningProgram.pressButton;
import static de.fenmedor.model.RunningProgram.roles;
import static de.fenmedor.model.RunningProgram.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.DiagramControl;
import de.fenmedor.gui.tools.diagrams.DiagramTool;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Project;

import java.awt.Point;

import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.junit.Test;

/**
 * Job: copy and paste through the clipboard tool, in the program started through Main (demo
 * edition, under Xvfb): two factors and an arrow drawn in the causal analysis, selected, copied
 * with Edit > Copy and pasted with Edit > Paste into the same project and into a new one.
 */
public class CopyPasteTest {

    @Test(timeout = 180000)
    public void copiedFactorsAndArrowArePastedIntoTheSameAndANewProject() throws Exception {
        RunningProgram.start();
        click("Workflow.setWorkstepCausal_analysis");
        final ScreenState2 screen = (ScreenState2) roles.get("Screenstate");
        final IActionRegistry registry = screen.getActionRegistry();
        final DiagramTool tool = (DiagramTool) screen.getToolPanel();
        SwingUtilities.invokeAndWait(() -> {
            Box[] boxes = new Box[2];
            for (int i = 0; i < 2; i++) {
                // The boxes are placed 200 apart, at (60, 80) and (260, 80).
                IDecisiveAction insert = registry.createAction("DiagramEditing.insertFactor", new Point(60 + 200 * i, 80));
                insert.actionPerformed(null);
                boxes[i] = (Box) insert.getValue("DiagramEditing.userObject");
                // Ends any cell editing the insertion left open, before the next insertion or the
                // arrow.
                graph(tool).stopEditing();
            }
            DiagramControl sheet = (DiagramControl) tool.getActiveSheet();
            // The arrow runs from the first box to the second.
            sheet.insertArrow(boxes[0], boxes[1], 0, 0);
            // the user selects all that is drawn
            sheet.setSelectionCells(graph(tool).getRoots());
        });
        click("ClipboardTool.copy");

        // in the same project the factors are there already: their names stay unique, nothing doubles
        click("ClipboardTool.paste");
        Project project = contextManager.getProject();
        // Still 2 factors, not 4: the pasted factors are not added again.
        assertEquals(2, project.findElementsByClass(Factor.class).size());
        assertEquals(2, ((Diagram) tool.getAbstraction()).getElementsByClass(Box.class).size());
        assertEquals(1, ((Diagram) tool.getAbstraction()).getElementsByClass(Arrow.class).size());

        click("FileDialogue.new");
        // "open a new window?" - no, here
        pressButton(waitForDialog(), "No");
        closeDialogs();
        // Compared by identity: a new project has to be in place.
        assertFalse(contextManager.getProject() == project);
        // The workstep is set again in the new project, so a diagram tool is active for the paste.
        click("Workflow.setWorkstepCausal_analysis");
        click("ClipboardTool.paste");
        Diagram diagram = (Diagram) ((DiagramTool) screen.getToolPanel()).getAbstraction();
        assertEquals(2, contextManager.getProject().findElementsByClass(Factor.class).size());
        assertEquals(2, diagram.getElementsByClass(Box.class).size());
        Arrow arrow = (Arrow) diagram.getElementsByClass(Arrow.class).get(0);
        // Both ends must be boxes of this diagram, not of the copied one.
        assertTrue(diagram.getElementsByClass(Box.class).contains(arrow.getFrom()));
        assertTrue(diagram.getElementsByClass(Box.class).contains(arrow.getTo()));
        assertFalse(arrow.getFrom() == arrow.getTo());
        // a factor copied without formula is pasted without one (the copy writes a blank for it)
        for (Object factor : contextManager.getProject().findElementsByClass(Factor.class)) {
            assertEquals("", ((Factor) factor).getFormulaText());
        }
    }

    private static JGraph graph(DiagramTool tool) {
        return (JGraph) RunningProgram.findOf(tool.getActiveSheet().getPresentation(), JGraph.class);
    }
}
