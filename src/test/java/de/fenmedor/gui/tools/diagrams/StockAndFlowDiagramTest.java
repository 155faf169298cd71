/*
 * Starts the program, switches to Quantification and builds three factors: the outer two each
 * point at the middle one, and the right-hand arrow is made negative. Ctrl+T on the middle factor
 * turns it into a level and the other two into rates. Pressing the sfd toggle then switches the
 * diagram type and kit. Every cell's view is then collected into a map, so that the stock, the
 * valves, the flows, the clouds and the cloud arrows' routing can be checked outside the event
 * thread. A final mouse release over a selected rate and its flow must complete without throwing.
 */
package de.fenmedor.gui.tools.diagrams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.kits.SFDKit;
import de.fenmedor.gui.tools.diagrams.views.BoxView;
import de.fenmedor.gui.tools.diagrams.views.FlowEdgeView;
import de.fenmedor.gui.tools.diagrams.views.LabelView;
import de.fenmedor.gui.tools.diagrams.views.SFDVicinityArrow;
import de.fenmedor.gui.tools.diagrams.views.SFDVicinityBox;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.GraphConstants;
import org.junit.Test;

/**
 * Job: make a stock with an inflow and an outflow in Quantification and see it drawn as stock and
 * flow. Two factors point at a third, the outflow's arrow is made negative (the arrow menu's
 * polarity item), Ctrl+T on the selected third factor makes it a level, which turns the other two
 * into rates; the tool bar's sfd toggle then draws the level as a box, the rates as valves with
 * their flows and clouds (run under Xvfb).
 */
public class StockAndFlowDiagramTest {

	@Test(timeout = 180000)
	public void makesAStockWithInflowAndOutflowAndDrawsThem() throws Exception {
		// ScreenState's instance is read only after the program has started here.
		RunningProgram.start();
		final ScreenState2 screen = ScreenState.getInstance();
		final IActionRegistry registry = screen.getActionRegistry();
		final Box[] boxes = new Box[3];
		final Map<Object, Object> views = new HashMap<Object, Object>();
		SwingUtilities.invokeAndWait(() -> {
			registry.getAction("Workflow.setWorkstepQuantification").actionPerformed(null);
			DiagramTool tool = (DiagramTool) screen.getToolPanel();
			DiagramControl control = (DiagramControl) tool.getActiveSheet();
			JGraph graph = find(control.getPresentation());
			for (int i = 0; i < 3; i++) {
				// The factors are placed in a row at x 40, 190 and 340, y 100. stopEditing closes
				// each new box's name editor before the next insert.
				IDecisiveAction insert = registry.createAction("DiagramEditing.insertFactor", new Point(40 + 150 * i, 100));
				insert.actionPerformed(null);
				boxes[i] = (Box) insert.getValue("DiagramEditing.userObject");
				graph.stopEditing();
			}
			control.insertArrow(boxes[0], boxes[1], 0, 0);
			control.insertArrow(boxes[2], boxes[1], 0, 0);
			// boxes[2] has just this one arrow going out, so the first element of getOutgoing is
			// the outflow.
			Arrow outflow = (Arrow) boxes[2].getOutgoing().iterator().next();
			registry.createAction("DiagramEditing.changePolarity", outflow).actionPerformed(null);

			graph.setSelectionCell(cellOf(graph, boxes[1]));
			// The key event goes straight to the graph while the middle box is selected, so the
			// graph's own key handling runs the Ctrl+T shortcut.
			graph.dispatchEvent(new KeyEvent(graph, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
					InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_T, KeyEvent.CHAR_UNDEFINED));
		});
		// These asserts run after invokeAndWait has returned, so the type changes made on the
		// event thread are already in place.
		assertEquals("level", ((Factor) boxes[1].getRef()).getType());
		assertEquals("rate", ((Factor) boxes[0].getRef()).getType());
		assertEquals("rate", ((Factor) boxes[2].getRef()).getType());

		// The toggle is looked up by its name, and doClick below fires it as a user press would.
		final AbstractButton sfdToggle = RunningProgram.item("DiagramTool.toggleSfdView");
		SwingUtilities.invokeAndWait(() -> {
			sfdToggle.doClick();
			DiagramTool tool = (DiagramTool) screen.getToolPanel();
			assertEquals("sfd", ((Diagram) tool.getAbstraction()).getType());
			assertTrue(((DiagramControl) tool.getActiveSheet()).getKit() instanceof SFDKit);
			JGraph graph = find(tool.getActiveSheet().getPresentation());
			for (Object cell : DefaultGraphModel.getAll(graph.getModel())) {
				if (cell instanceof DefaultGraphCell) {
					Object user = ((DefaultGraphCell) cell).getUserObject();
					// Cells whose user object is an SFDVicinityBox are keyed by the cell itself;
					// every other view is keyed by its model element. The cloud count below finds
					// the clouds through these cell keys.
					views.put(user instanceof SFDVicinityBox ? cell : user, graph.getGraphLayoutCache().getMapping(cell, false));
					if (user instanceof SFDVicinityArrow) {
						// Each SFDVicinityArrow overwrites this entry, so it holds the routing of
						// the last one found.
						views.put("cloud arrow routing", GraphConstants.getRouting(((DefaultGraphCell) cell).getAttributes()));
					}
				}
			}
		});
		// Once the sfd view is on, the level must have a BoxView and both rates must have a
		// LabelView.
		assertTrue("stock drawn by " + views.get(boxes[1]), views.get(boxes[1]) instanceof BoxView);
		assertTrue("inflow drawn by " + views.get(boxes[0]), views.get(boxes[0]) instanceof LabelView);
		assertTrue("outflow drawn by " + views.get(boxes[2]), views.get(boxes[2]) instanceof LabelView);
		for (Box rate : new Box[] { boxes[0], boxes[2] }) {
			// A rate's only outgoing arrow is its flow, which must be drawn by a FlowEdgeView.
			Object flow = views.get(rate.getOutgoing().iterator().next());
			assertTrue("flow drawn by " + flow, flow instanceof FlowEdgeView);
		}
		int clouds = 0;
		for (Object key : views.keySet()) {
			if (key instanceof DefaultGraphCell && ((DefaultGraphCell) key).getUserObject() instanceof SFDVicinityBox) {
				clouds++;
			}
		}
		// Two rates, each with one SFDVicinityBox cell, give exactly 2.
		assertEquals("a cloud for each rate", 2, clouds);
		// a cloud's arrow is styled as such: drawn straight, not routed like the flow
		assertEquals(Routings.straightRouting, views.get("cloud arrow routing"));

		// a click on the inflow and its flow: the release rebuilds the sfd model without failing
		SwingUtilities.invokeAndWait(() -> {
			JGraph graph = find(screen.getToolPanel().getActiveSheet().getPresentation());
			// The inflow and its flow are selected together. A button-1 release at (5, 5) with no
			// modifiers is then dispatched. The test passes as long as nothing throws.
			graph.setSelectionCells(new Object[] { cellOf(graph, boxes[0]), cellOf(graph, boxes[0].getOutgoing().iterator().next()) });
			graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
	}

	/**
	 * Compares user objects by identity across every cell of the model, including edges and ports.
	 * Returns the first match, or null when none is found.
	 */
	private static DefaultGraphCell cellOf(JGraph graph, Object userObject) {
		for (Object cell : DefaultGraphModel.getAll(graph.getModel())) {
			if (cell instanceof DefaultGraphCell && ((DefaultGraphCell) cell).getUserObject() == userObject) {
				return (DefaultGraphCell) cell;
			}
		}
		return null;
	}

	/**
	 * A depth-first search of the component tree that returns the first JGraph found, or null when
	 * there is none.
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
