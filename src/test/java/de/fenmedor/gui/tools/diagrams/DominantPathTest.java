/*
 * Starts the whole program, builds a three-factor feedback loop in Quantification, runs a
 * simulation with dominant-path analysis and checks that the stock box's popup item marks that
 * loop in the diagram. Every UI and model change runs on the event thread through invokeAndWait,
 * while the waits for the background validators and for the simulation poll from the test thread
 * in 100 ms sleeps. The boxes, the diagram tool and the menu item are passed out of the lambdas in
 * one-element arrays, because a lambda can only capture effectively final locals. The steps must
 * run in this order: build, wait for validation, run, wait for the finished state, then use the
 * popup.
 */
package de.fenmedor.gui.tools.diagrams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fenmedor.Main;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.methods.graph.IPath;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.LoopLabel;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.junit.Test;

/**
 * Job: the dominant path. A stock fed by an inflow that depends on the stock through an auxiliary
 * is simulated with dominant-path analysis; after the run, "Show dominant path" in the stock box's
 * popup is enabled and marks the loop in the diagram (run under Xvfb).
 */
public class DominantPathTest {

	@Test(timeout = 180000)
	public void runsTheSimulationAndShowsTheStocksDominantPath() throws Exception {
		// ScreenState's instance and its action registry are read only after this call has started
		// the program.
		Main.main(new String[] { "-corporate", "-no_update" });
		final ScreenState2 screen = ScreenState.getInstance();
		final IActionRegistry registry = screen.getActionRegistry();
		final Box[] boxes = new Box[3];
		final DiagramTool[] tool = new DiagramTool[1];
		SwingUtilities.invokeAndWait(() -> {
			registry.getAction("Workflow.setWorkstepQuantification").actionPerformed(null);
			tool[0] = (DiagramTool) screen.getToolPanel();
			// The boxes are stacked at x 30 and y 100, 250 and 400. Each insert opens a name
			// editor, and stopEditing closes it before the next insert.
			for (int i = 0; i < 3; i++) {
				IDecisiveAction insert = registry.createAction("DiagramEditing.insertFactor", new Point(30, 100 + 150 * i));
				insert.actionPerformed(null);
				// The insert action hands back the box it created under this key. The test keeps
				// it to wire arrows and to name the factors.
				boxes[i] = (Box) insert.getValue("DiagramEditing.userObject");
				find(tool[0].getActiveSheet().getPresentation()).stopEditing();
			}
			DiagramControl control = (DiagramControl) tool[0].getActiveSheet();
			// These three arrows close the loop boxes[1] -> boxes[0] -> boxes[2] -> boxes[1],
			// which is the three-edge path asserted at the end.
			control.insertArrow(boxes[1], boxes[0], 0, 0);
			control.insertArrow(boxes[0], boxes[2], 0, 0);
			control.insertArrow(boxes[2], boxes[1], 0, 0);
			Factor stock = (Factor) boxes[0].getRef();
			Factor inflow = (Factor) boxes[1].getRef();
			Factor half = (Factor) boxes[2].getRef();
			// All of the renames, types, formulas and simulation settings go into one edit. The
			// finally block ends it even if a setter throws, so no edit is left open.
			UndoTransaction t = stock.getStorage().createEdit("model", true);
			try {
				stock.setName("Stock");
				inflow.setName("Inflow");
				half.setName("Half");
				stock.setType("level");
				stock.setInitialValue(100);
				inflow.setType("rate");
				// The formulas refer to the factors by the bracketed names set just above.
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

		// the validators check the changed model in the background; the run waits for no errors
		ValidatorService validators = (ValidatorService) screen.getMethods().findComponent("Validators");
		// The loop always waits at least 10 ticks (1 s) so the validators can start. It then keeps
		// waiting while any "quantification" issue is an error, up to 100 ticks (10 s). If errors
		// remain, it falls through without failing.
		for (int i = 0; i < 100 && (i < 10 || hasError(validators.getIssues("quantification"))); i++) {
			Thread.sleep(100);
		}
		ISimulation sim = screen.getModel().getScenario().getModel().getSimulation();
		SwingUtilities.invokeAndWait(() -> registry.getAction("SystemDynamics.runSimulation")
				.actionPerformed(new ActionEvent(screen, ActionEvent.ACTION_PERFORMED, "run")));
		// Polls up to 300 times at 100 ms, about 30 s, for state 4, which the assertion below
		// treats as finished.
		for (int i = 0; i < 300 && sim.getState() != 4; i++) {
			Thread.sleep(100);
		}
		assertEquals("simulation did not finish", 4, sim.getState());
		assertFalse(sim.isDominantPathAnalysisLocked());

		// the stock box's popup offers "Show dominant path" after the run; clicking it marks the loop
		final JMenuItem[] item = new JMenuItem[1];
		SwingUtilities.invokeAndWait(() -> {
			// The popup is built straight from the kit, at (40, 110) inside the first box, which
			// was inserted at (30, 100). That box is both the target and the whole selection.
			JPopupMenu menu = ((DiagramControl) tool[0].getActiveSheet()).getKit()
					.createPopupMenu(new Point(40, 110), boxes[0], Arrays.asList(boxes[0]));
			for (Component c : menu.getComponents()) {
				if (c instanceof JMenuItem && "DominantPathTool.showDominantPath".equals(((JMenuItem) c).getActionCommand())) {
					item[0] = (JMenuItem) c;
				}
			}
			assertTrue("Show dominant path is disabled after the run", item[0].isEnabled());
			item[0].doClick();
		});
		// The click has to have added exactly one loop label to the diagram.
		Diagram diagram = (Diagram) tool[0].getAbstraction();
		assertEquals(1, diagram.getElementsByClass(LoopLabel.class).size());
		// the marked path is the loop Stock -> Half -> Inflow -> Stock
		LoopLabel label = (LoopLabel) diagram.getElementsByClass(LoopLabel.class).get(0);
		assertEquals(3, ((IPath) label.getRef()).getEdges().size());
	}

	/**
	 * A null list counts as having no issues. Each element is cast to IIssueElement, and the first
	 * one whose type is "error" ends the search.
	 */
	private static boolean hasError(List issues) {
		for (Object issue : issues == null ? Collections.emptyList() : issues) {
			if ("error".equals(((IIssueElement) issue).getType())) {
				return true;
			}
		}
		return false;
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
