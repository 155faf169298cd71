package de.fenmedor.gui.tools.diagrams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.fenmedor.Main;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Interaction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.util.WindowUtils;
import org.jgraph.JGraph;
import org.junit.Test;

/**
 * Job: set box and arrow properties from the program's start. The box's popup menu colours the
 * box; the arrow's popup menu turns its polarity; the box's properties show the button beside its
 * unit box with its whole text, and the unit editor it opens is known where it was placed; the
 * cause tree of a selected box opens (run under Xvfb).
 */
public class BoxArrowPropertiesTest {

	/**
	 * One test method carries the whole flow, because each later step works on the boxes, arrow
	 * and dialogs that the earlier steps made.
	 */
	@Test(timeout = 180000)
	public void popupMenusSetColourAndPolarity() throws Exception {
		Main.main(new String[] { "-corporate", "-no_update" });
		final ScreenState2 screen = ScreenState.getInstance();
		final IActionRegistry registry = screen.getActionRegistry();
		SwingUtilities.invokeAndWait(() -> registry.getAction("Workflow.setWorkstepCausal_analysis").actionPerformed(null));
		final DiagramTool tool = (DiagramTool) screen.getToolPanel();
		final Box[] boxes = new Box[2];
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < 2; i++) {
				// The two factors are inserted 250 pixels apart, at (80, 100) and (330, 100).
				IDecisiveAction insert = registry.createAction("DiagramEditing.insertFactor", new Point(80 + 250 * i, 100));
				insert.actionPerformed(null);
				boxes[i] = (Box) insert.getValue("DiagramEditing.userObject");
				// Inserting a factor leaves its name editor open, and stopEditing closes it as
				// Enter would before the next insert.
				find(tool.getActiveSheet().getPresentation()).stopEditing();
			}
			((DiagramControl) tool.getActiveSheet()).insertArrow(boxes[0], boxes[1], 0, 0);
		});
		final DiagramControl control = (DiagramControl) tool.getActiveSheet();
		// The arrow inserted above is the diagram's only arrow, so index 0 is that arrow.
		final Arrow arrow = (Arrow) ((Diagram) tool.getAbstraction()).getElementsByClass(Arrow.class).get(0);
		final Color before = (Color) boxes[0].getProperty("color");

		SwingUtilities.invokeAndWait(() -> {
			// The first DecisiveMenu in the box's popup is taken as the colour menu, and its first
			// built item sets a new colour.
			JPopupMenu menu = control.getKit().createPopupMenu(new Point(90, 110), boxes[0], Arrays.asList(boxes[0]));
			for (Component c : menu.getComponents()) {
				if (c instanceof DecisiveMenu) {
					((JMenuItem) ((DecisiveMenu) c).buildItems(new Object[0]).get(0)).doClick();
					break;
				}
			}
			// The first component of the arrow's popup is clicked as the polarity switch, and the
			// assertion below expects polarity -1 after it.
			JPopupMenu arrowMenu = control.getKit().createPopupMenu(new Point(200, 110), arrow, Arrays.asList(arrow));
			((AbstractButton) arrowMenu.getComponent(0)).doClick();
		});

		assertNotEquals(before, boxes[0].getProperty("color"));
		assertEquals(-1, ((Interaction) arrow.getRef()).getProperty("polarity"));

		// This uses invokeLater because invokeAndWait would block on the dialog until it closes;
		// waitForDialog then picks the dialog up from this thread.
		SwingUtilities.invokeLater(() -> registry.createAction("BoxProperties.showBoxProperties", boxes[0]).actionPerformed(null));
		final JDialog dialog = RunningProgram.waitForDialog();
		final AbstractButton unitEditor = RunningProgram.button(dialog, "Unit editor...");
		// The button must be at least its preferred width and end inside its parent, so its text
		// is not cut off.
		assertTrue(unitEditor.getWidth() >= unitEditor.getPreferredSize().width
				&& unitEditor.getX() + unitEditor.getWidth() <= unitEditor.getParent().getWidth());
		// the unit editor stays known where it was put (else its menus open offset by its place)
		for (int i = 0; i < 6; i++) {
			SwingUtilities.invokeLater(unitEditor::doClick);
			// The click runs later on the event thread, so the editor is polled for.
			final JDialog editor = ownedDialog(dialog);
			RunningProgram.idle();
			// On every opening the editor must sit exactly where centering places it.
			assertEquals(WindowUtils.getPointForCentering(editor), editor.getLocationOnScreen());
			RunningProgram.pressButton(editor, "Cancel");
		}
		RunningProgram.pressButton(dialog, "Cancel");

		// the cause tree of a selected box is offered, also once the causal tool of the tool pane
		// (shown with a loop) has taken the cause tree's action over, and opens in its window
		SwingUtilities.invokeAndWait(() -> {
			screen.getMethods().findTool("CauseTreeTool");
			control.setSelection(boxes[1]);
			// The selection has changed, so the actions are refreshed before the cause tree
			// action's enabled state is checked.
			registry.refreshAll();
		});
		final IDecisiveAction causeTree = registry.getAction("TreeTool.showCauseTree");
		assertTrue("cause tree disabled", causeTree.isEnabled());
		SwingUtilities.invokeLater(() -> causeTree.actionPerformed(null));
		RunningProgram.pressButton(RunningProgram.waitForDialog(), "Close");
	}

	/**
	 * This polls 100 times at 100 ms (about 10 s) for a showing JDialog owned by owner and returns
	 * the first one found.
	 */
	private static JDialog ownedDialog(JDialog owner) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : owner.getOwnedWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no unit editor");
	}

	/**
	 * This is a depth-first search for the first JGraph in the component tree and returns null if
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
