package de.fenmedor.gui.tools.diagrams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.Main;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.junit.Test;

/**
 * Job: draw a causal-loop diagram from the program's start. In the new project, Causal analysis
 * opens the model's diagram in the diagram tool; Insert factor puts boxes into it and an arrow joins
 * two of them, all found in the model; a selected box can be removed (run under Xvfb).
 */
public class DrawCldTest {

	@Test(timeout = 180000)
	public void insertsFactorsAndAnArrowIntoTheModelsDiagram() throws Exception {
		Main.main(new String[] { "-corporate", "-no_update" });
		final ScreenState2 screen = ScreenState.getInstance();
		final IActionRegistry registry = screen.getActionRegistry();
		SwingUtilities.invokeAndWait(() -> registry.getAction("Workflow.setWorkstepCausal_analysis").actionPerformed(null));
		final DiagramTool tool = (DiagramTool) screen.getToolPanel();
		final Diagram diagram = (Diagram) tool.getAbstraction2();
		assertNotNull("no diagram shown", diagram);

		final Box[] boxes = new Box[2];
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < 2; i++) {
				IDecisiveAction insert = registry.createAction("DiagramEditing.insertFactor", new Point(60 + 200 * i, 80));
				insert.actionPerformed(null);
				boxes[i] = (Box) insert.getValue("DiagramEditing.userObject");
				// the user presses Enter in the name editor
				JGraph graph = find(tool.getActiveSheet().getPresentation());
				graph.stopEditing();
			}
			((DiagramControl) tool.getActiveSheet()).insertArrow(boxes[0], boxes[1], 0, 0);
		});

		assertEquals(2, diagram.getElementsByClass(Box.class).size());
		assertTrue(diagram.getElementsByClass(Box.class).contains(boxes[1]));
		Arrow arrow = (Arrow) diagram.getElementsByClass(Arrow.class).get(0);
		assertEquals(boxes[0], arrow.getFrom());
		assertEquals(boxes[1], arrow.getTo());

		// selecting a box in the diagram enables removing it
		SwingUtilities.invokeAndWait(() -> screen.setSelection(boxes[1]));
		assertTrue(registry.getAction("DiagramEditing.remove").isEnabled());
	}

	private static JGraph find(Component c) {
		if (c instanceof JGraph) {
			return (JGraph) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JGraph g = find(child);
				if (g != null) {
					return g;
				}
			}
		}
		return null;
	}
}
