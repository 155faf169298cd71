package de.fenmedor.gui.tools.diagrams;

import static org.junit.Assert.assertEquals;

import de.fenmedor.gui.ScreenState;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Card;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.junit.Test;

/**
 * Job: brainstorm in the Exploration step. Its button opens the brainstorming diagram; the
 * background menu's Insert card puts in a card with its box, drawn with the card's name; the card
 * menu's Header makes it a header card, and the tool bar's Make a causal loop diagram then gives
 * the model a factor for it. Nothing is logged as SEVERE on the way (run under Xvfb).
 */
public class BrainstormingDiagramTest {

	@Test(timeout = 180000)
	public void insertsACardMakesItAHeaderAndACausalLoopDiagramFromIt() throws Exception {
		final List<LogRecord> severe = new ArrayList<LogRecord>();
		Logger.getLogger("").addHandler(new Handler() {
			public void publish(LogRecord r) {
				if (r.getLevel().intValue() >= Level.SEVERE.intValue()) {
					severe.add(r);
				}
			}
			public void flush() { }
			public void close() { }
		});
		RunningProgram.start();
		RunningProgram.click("Workflow.setWorkstepExploration");
		final DiagramControl control = (DiagramControl) ScreenState.getInstance().getToolPanel().getActiveSheet();
		final Diagram diagram = (Diagram) control.getAbstraction();
		assertEquals("brainstorming", diagram.getType());
		final JGraph graph = (JGraph) RunningProgram.findOf(control.getPresentation(), JGraph.class);

		SwingUtilities.invokeAndWait(() -> {
			popup(graph, 100, 300).doClick(); // Insert card
			MenuSelectionManager.defaultManager().clearSelectedPath();
			graph.stopEditing(); // the user presses Enter in the name editor
		});
		Box box = (Box) diagram.getElementsByClass(Box.class).get(0);
		final Card card = (Card) box.getRef();
		assertEquals(diagram.getRefGroup(), card.getParentElement());
		final DefaultGraphCell cell = (DefaultGraphCell) graph.getRoots()[0];
		assertEquals(box, cell.getUserObject());
		assertEquals("Factor", card.getName());
		assertEquals("Factor", graph.convertValueToString(cell));

		SwingUtilities.invokeAndWait(() -> {
			graph.setSelectionCell(cell);
			popup(graph, 110, 310);
			JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			RunningProgram.find(menu, "Brainstorming.changeType").doClick(); // Header
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
		assertEquals("header", card.getType());
		SwingUtilities.invokeAndWait(() -> graph.clearSelection()); // a click on the background

		RunningProgram.click("Brainstorming.extractCLD");
		List factors = RunningProgram.contextManager.getScenario().getModel().findElementsByClass(Factor.class);
		assertEquals(1, factors.size());
		assertEquals(card, ((Factor) factors.get(0)).getTrace());
		assertEquals(new ArrayList<LogRecord>(), severe);
	}

	/** Right click on the graph; returns the menu's Insert card item (the background menu has it). */
	private static AbstractButton popup(JGraph graph, int x, int y) {
		graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
			InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
		JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		return RunningProgram.find(menu, "DiagramEditing.insertCard");
	}
}
