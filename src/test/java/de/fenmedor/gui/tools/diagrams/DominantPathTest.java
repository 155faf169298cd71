package de.fenmedor.gui.tools.diagrams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.fenmedor.Main;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.LoopLabel;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.junit.Test;

/**
 * Job: the dominant path. A stock fed by an inflow that depends on the stock through an auxiliary
 * is simulated with dominant-path analysis; "Show dominant path" on the stock's box then marks the
 * loop in the diagram (run under Xvfb).
 */
public class DominantPathTest {

	@Test(timeout = 180000)
	public void runsTheSimulationAndShowsTheStocksDominantPath() throws Exception {
		Main.main(new String[] { "-corporate", "-no_update" });
		final ScreenState2 screen = ScreenState.getInstance();
		final IActionRegistry registry = screen.getActionRegistry();
		final Box[] boxes = new Box[3];
		final DiagramTool[] tool = new DiagramTool[1];
		SwingUtilities.invokeAndWait(() -> {
			registry.getAction("Workflow.setWorkstepQuantification").actionPerformed(null);
			tool[0] = (DiagramTool) screen.getToolPanel();
			for (int i = 0; i < 3; i++) {
				IDecisiveAction insert = registry.createAction("DiagramEditing.insertFactor", new Point(30, 100 + 150 * i));
				insert.actionPerformed(null);
				boxes[i] = (Box) insert.getValue("DiagramEditing.userObject");
				find(tool[0].getActiveSheet().getPresentation()).stopEditing();
			}
			DiagramControl control = (DiagramControl) tool[0].getActiveSheet();
			control.insertArrow(boxes[1], boxes[0], 0, 0);
			control.insertArrow(boxes[0], boxes[2], 0, 0);
			control.insertArrow(boxes[2], boxes[1], 0, 0);
			Factor stock = (Factor) boxes[0].getRef();
			Factor inflow = (Factor) boxes[1].getRef();
			Factor half = (Factor) boxes[2].getRef();
			UndoTransaction t = stock.getStorage().createEdit("model", true);
			try {
				stock.setName("Stock");
				inflow.setName("Inflow");
				half.setName("Half");
				stock.setType("level");
				stock.setInitialValue(100);
				inflow.setType("rate");
				inflow.setFormulaText("[Half]");
				half.setType("auxiliary");
				half.setFormulaText("[Stock] * 0.5");
				Simulation sim = (Simulation) screen.getModel().getScenario().getModel().getSimulation();
				sim.setStartTime(0);
				sim.setEndTime(4);
				sim.setStepSize(1);
				sim.setDominantPathAnalysis(true);
			} finally {
				t.end();
			}
		});

		ISimulation sim = screen.getModel().getScenario().getModel().getSimulation();
		SwingUtilities.invokeAndWait(() -> registry.getAction("SystemDynamics.runSimulation")
				.actionPerformed(new ActionEvent(screen, ActionEvent.ACTION_PERFORMED, "run")));
		for (int i = 0; i < 300 && sim.getState() != 4; i++) {
			Thread.sleep(100);
		}
		assertEquals("simulation did not finish", 4, sim.getState());
		assertFalse(sim.isDominantPathAnalysisLocked());

		// the box popup's "Show dominant path"
		SwingUtilities.invokeAndWait(() -> registry.createAction("DominantPathTool.showDominantPath", boxes[0])
				.actionPerformed(null));
		Diagram diagram = (Diagram) tool[0].getAbstraction2();
		assertEquals(1, diagram.getElementsByClass(LoopLabel.class).size());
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
