/*
 * Starts the program, draws three factor boxes and two arrows into the causal-analysis diagram,
 * runs Arrange around the first box and checks the resulting positions, the arrows' end points,
 * that no dialog appeared and that the tool pane has a visible width.
 */
package de.fenmedor.gui.tools.diagrams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenmedor.Main;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.SingleToolPane;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.junit.Test;

/**
 * Job: arrange a causal-loop diagram from the program's start. Arrange places the boxes beside
 * the selected one and keeps every arrow drawable (no error dialog); the workstep's tool pane
 * stands visibly beside the diagram (run under Xvfb).
 */
public class ArrangeDiagramTest {

	@Test(timeout = 180000)
	public void arrangesTheDiagramWithoutErrors() throws Exception {
		Main.main(new String[] { "-corporate", "-no_update" });
		final ScreenState2 screen = ScreenState.getInstance();
		final IActionRegistry registry = screen.getActionRegistry();
		SwingUtilities.invokeAndWait(() -> registry.getAction("Workflow.setWorkstepCausal_analysis").actionPerformed(null));
		final DiagramTool tool = (DiagramTool) screen.getToolPanel();
		final Box[] boxes = new Box[3];
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < 3; i++) {
				// Boxes are placed at x 300, 200 and 100 on one row at y 300.
				IDecisiveAction insert = registry.createAction("DiagramEditing.insertFactor", new Point(300 - 100 * i, 300));
				insert.actionPerformed(null);
				boxes[i] = (Box) insert.getValue("DiagramEditing.userObject");
				// Ends the name editor opened by the insertion, as the user's Enter would, before
				// the next box is inserted.
				find(tool.getActiveSheet().getPresentation()).stopEditing();
			}
			DiagramControl control = (DiagramControl) tool.getActiveSheet();
			// Both arrows point into boxes[0], the box Arrange is run around.
			control.insertArrow(boxes[1], boxes[0], 0, 0);
			control.insertArrow(boxes[2], boxes[0], 0, 0);
		});

		SwingUtilities.invokeAndWait(() -> registry.createAction("DiagramEditing.distributeBoxes", boxes[0]).actionPerformed(null));
		// An empty invokeAndWait lets events queued by the action run before the positions are
		// read.
		SwingUtilities.invokeAndWait(() -> { });

		// After Arrange the centre box stands at x 50 and its two causes beside it at x 190.
		assertEquals(50, boxes[0].getCoord().getXpos());
		assertEquals(190, boxes[1].getCoord().getXpos());
		assertEquals(190, boxes[2].getCoord().getXpos());
		for (Object arrow : ((Diagram) tool.getAbstraction()).getElementsByClass(Arrow.class)) {
			assertTrue("an arrow lost its end points", ((Arrow) arrow).getCoords().size() >= 2);
		}
		for (Window w : Window.getWindows()) {
			assertTrue("error dialog after arrange: " + w, !(w instanceof JDialog && w.isVisible()));
		}

		// the workstep's tool pane gets a visible share beside the diagram
		final JComponent toolPane = ((SingleToolPane) screen.getMethods().findComponent("ToolPane")).getPresentation();
		// Lets pending layout run so the pane's width is measured after the split is laid out.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue("tool pane width " + toolPane.getWidth(), toolPane.getWidth() > 100);
	}

	/**
	 * Returns the first JGraph found depth-first, or null if the tree holds none.
	 */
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
