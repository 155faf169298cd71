/*
 * Runs the whole program to check the factor impact chart for three factors joined along two
 * paths. Three factor boxes are inserted in the diagram and joined by three arrows. Their names,
 * impacts and polarities are then set in a single "model" edit. C's box popup starts "Show factor
 * impacts", which opens a modal chooser. The test checks that Undo still names the model edit,
 * selects every factor and confirms. It then polls the FactorImpactTool sheet until its chart
 * dataset appears and checks the series names and coordinates. The find and waitForDialog helpers
 * search the Swing component tree and the open windows.
 */
package de.fenmedor.gui.tools.impact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.Main;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.tools.diagrams.DiagramControl;
import de.fenmedor.gui.tools.diagrams.DiagramTool;
import de.fenmedor.gui.trees.ChooserTree;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.junit.Test;

/**
 * Job: the paths between two factors. In A -> B -> C (+50 %, +40 %) and A -> C (-30 %), "Show factor
 * impacts" in C's box popup charts A's impact on C summed over both paths; showing them makes no
 * undo step of its own (run under Xvfb).
 */
public class FactorImpactPathsTest {

	/**
	 * The timeout covers program start-up and the polling loops below.
	 */
	@Test(timeout = 180000)
	public void chartsTheImpactSummedOverAllPaths() throws Exception {
		Main.main(new String[] { "-corporate", "-no_update" });
		final ScreenState2 screen = ScreenState.getInstance();
		final IActionRegistry registry = screen.getActionRegistry();
		// One-element arrays carry the boxes and the diagram control out of the event-thread
		// lambda.
		final Box[] boxes = new Box[3];
		final DiagramControl[] control = new DiagramControl[1];
		SwingUtilities.invokeAndWait(() -> {
			registry.getAction("Workflow.setWorkstepCausal_analysis").actionPerformed(null);
			DiagramTool tool = (DiagramTool) screen.getToolPanel();
			for (int i = 0; i < 3; i++) {
				// The boxes go to x 80, 280, 480 and y 100, 180, 100 (i % 2 lowers only the middle
				// one), so A and C lie to either side of B.
				IDecisiveAction insert = registry.createAction("DiagramEditing.insertFactor", new Point(80 + 200 * i, 100 + 80 * (i % 2)));
				insert.actionPerformed(null);
				boxes[i] = (Box) insert.getValue("DiagramEditing.userObject");
				// Ends any in-place edit left open on the graph before the next box is inserted.
				find(tool.getActiveSheet().getPresentation(), JGraph.class).get(0).stopEditing();
			}
			control[0] = (DiagramControl) tool.getActiveSheet();
			// The arrows are drawn in the order A → B, B → C, A → C, which the impact loop below
			// indexes into.
			control[0].insertArrow(boxes[0], boxes[1], 0, 0);
			control[0].insertArrow(boxes[1], boxes[2], 0, 0);
			control[0].insertArrow(boxes[0], boxes[2], 0, 0);
			UndoTransaction t = boxes[0].getStorage().createEdit("model", true);
			try {
				String[] names = { "A", "B", "C" };
				for (int i = 0; i < 3; i++) {
					((Factor) boxes[i].getRef()).setName(names[i]);
				}
				// This relies on the arrows being listed in insertion order: index 0 gets 50,
				// index 1 gets 40, and index 2 (A → C) gets 30 with polarity -1.
				List arrows = ((Diagram) tool.getAbstraction()).getElementsByClass(Arrow.class);
				double[] impacts = { 50, 40, 30 };
				for (int i = 0; i < 3; i++) {
					Interaction link = (Interaction) ((Arrow) arrows.get(i)).getRef();
					link.setStaticImpact(impacts[i]);
					link.setPolarity(i == 2 ? -1 : 1);
				}
			} finally {
				t.end();
			}
		});

		// C's popup: "Show factor impacts"; it asks which factors to chart
		SwingUtilities.invokeAndWait(() -> {
			JGraph graph = find(control[0].getPresentation(), JGraph.class).get(0);
			// Selects the graph cell holding C, so the popup acts on C.
			for (Object cell : graph.getRoots()) {
				if (((DefaultGraphCell) cell).getUserObject() == boxes[2]) {
					control[0].setSelectionCells(new Object[] { cell });
				}
			}
			// The popup is built for C at a point inside C's box, which sits at about 480, 100.
			JPopupMenu menu = control[0].getKit().createPopupMenu(new Point(490, 110), boxes[2], Arrays.asList(boxes[2]));
			for (Component c : menu.getComponents()) {
				if (c instanceof JMenuItem && "FactorImpactTool.showFactorImpacts".equals(((JMenuItem) c).getActionCommand())) {
					assertTrue("Show factor impacts is disabled", c.isEnabled());
					// Clicking directly would run the modal chooser inside this invokeAndWait and
					// block the test thread. invokeLater lets this task return first.
					SwingUtilities.invokeLater(() -> ((JMenuItem) c).doClick());
				}
			}
		});
		// If no modal dialog shows within about 10 s, this is null and the next assertion fails.
		JDialog chooser = waitForDialog();
		assertNotNull("no factor chooser", chooser);
		// the configuration the impacts are shown with is made by now; Undo still names the model
		assertEquals("model", registry.getAction("ContextManager.undo").getValue(Action.SHORT_DESCRIPTION));
		SwingUtilities.invokeAndWait(() -> {
			// Selects every factor in the chooser and presses the first button found in it.
			find(chooser, ChooserTree.class).get(0).setAllSelected(true);
			find(chooser, JButton.class).get(0).doClick();
		});

		// Polls up to 100 times, 100 ms apart, until the factor impact tool has an active sheet.
		// The dataset is read on the event thread.
		final Object[] result = new Object[1];
		for (int i = 0; i < 100 && result[0] == null; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				SheetAdapter sheet = (SheetAdapter) screen.getMethods().findTool("FactorImpactTool").getActiveSheet();
				if (sheet != null) {
					result[0] = find(((FactorImpactControl) sheet.getControl()).getPresentation(), ChartPanel.class)
							.get(0).getChart().getXYPlot().getDataset();
				}
			});
		}
		FactorImpactDataSet data = (FactorImpactDataSet) result[0];
		assertNotNull("no factor impact chart", data);
		// C's causes, by name: A and B
		assertEquals(2, data.getSeriesCount());
		assertEquals("A", data.getSeriesName(0));
		assertEquals("B", data.getSeriesName(1));
		// A on C: 100 * 0.5 * 0.4 over A -> B -> C plus -30 over A -> C
		assertEquals(-10, data.getX(0, 0).doubleValue(), 1e-9);
		// B reaches C only by B → C, so its value is 100 × 0.4 = 40.
		assertEquals(40, data.getX(1, 0).doubleValue(), 1e-9);
		// no feedback loop on either path: the loops add no effect
		assertEquals(0, data.getY(0, 0).doubleValue(), 1e-9);
	}

	/**
	 * Returns the first visible modal dialog, polling for about 10 s. On timeout it returns null,
	 * leaving the failure to the caller's assertion.
	 */
	private static JDialog waitForDialog() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible() && ((JDialog) w).isModal()) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * Searches depth first and collects every matching component. A parent is listed before its
	 * descendants, so index 0 is the first match in component order.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> out = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				out.add(type.cast(child));
			}
			if (child instanceof Container) {
				out.addAll(find((Container) child, type));
			}
		}
		return out;
	}
}
