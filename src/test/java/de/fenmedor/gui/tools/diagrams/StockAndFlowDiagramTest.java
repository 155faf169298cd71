package de.fenmedor.gui.tools.diagrams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenmedor.Main;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.kits.SFDKit;
import de.fenmedor.gui.tools.diagrams.views.BoxView;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.junit.Test;

/**
 * Job: draw a stock-and-flow diagram from the program's start. In Quantification the diagram is
 * switched to the stock-and-flow view; a factor made a stock (level) is drawn framed (run under
 * Xvfb).
 */
public class StockAndFlowDiagramTest {

	@Test(timeout = 180000)
	public void drawsAStockFramedInTheStockAndFlowView() throws Exception {
		Main.main(new String[] { "-corporate", "-no_update" });
		final ScreenState2 screen = ScreenState.getInstance();
		final IActionRegistry registry = screen.getActionRegistry();
		final Object[] view = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			registry.getAction("Workflow.setWorkstepQuantification").actionPerformed(null);
			DiagramTool tool = (DiagramTool) screen.getToolPanel();
			registry.getAction("DiagramTool.toggleSfdView").actionPerformed(null);
			assertEquals("sfd", ((Diagram) tool.getAbstraction2()).getType());
			assertTrue(((DiagramControl) tool.getActiveSheet()).getKit() instanceof SFDKit);

			IDecisiveAction insert = registry.createAction("DiagramEditing.insertFactor", new Point(30, 100));
			insert.actionPerformed(null);
			Box box = (Box) insert.getValue("DiagramEditing.userObject");
			JGraph graph = find(tool.getActiveSheet().getPresentation());
			graph.stopEditing();
			Factor factor = (Factor) box.getRef();
			UndoTransaction t = factor.getStorage().createEdit("level", true);
			try {
				factor.setType("level");
			} finally {
				t.end();
			}
			tool.select(null);
			for (Object cell : DefaultGraphModel.getAll(graph.getModel())) {
				if (cell instanceof DefaultGraphCell && ((DefaultGraphCell) cell).getUserObject() == box) {
					view[0] = graph.getGraphLayoutCache().getMapping(cell, false);
				}
			}
		});
		assertTrue("stock drawn by " + view[0], view[0] instanceof BoxView);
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
