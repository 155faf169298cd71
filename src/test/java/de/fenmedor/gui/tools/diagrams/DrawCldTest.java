package de.fenmedor.gui.tools.diagrams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.Main;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.support.DiagramLabel;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.junit.Test;

/**
 * Job: draw a causal-loop diagram with the mouse from the program's start. In Causal analysis a
 * right click on empty diagram space opens the background menu, whose Insert > Insert factor puts
 * a box in; an arrow is drawn from the hover button over one box to another box; Enter on a
 * selected box adds a connected box with its arrow (run under Xvfb). A new box's name editor
 * holds the keyboard focus, so the name is typed at once.
 */
public class DrawCldTest {

	@Test(timeout = 180000)
	public void drawsFactorsAndAnArrowWithTheMouse() throws Exception {
		Main.main(new String[] { "-corporate", "-no_update" });
		final ScreenState2 screen = ScreenState.getInstance();
		final IActionRegistry registry = screen.getActionRegistry();
		SwingUtilities.invokeAndWait(() -> registry.getAction("Workflow.setWorkstepCausal_analysis").actionPerformed(null));
		final DiagramTool tool = (DiagramTool) screen.getToolPanel();
		final Diagram diagram = (Diagram) tool.getAbstraction();
		assertNotNull("no diagram shown", diagram);
		final JGraph graph = find(tool.getActiveSheet().getPresentation(), JGraph.class);

		// the empty diagram shows the guidance: a frame with its text in the top left
		final JComponent[] guidance = new JComponent[1];
		// The guidance appears after the diagram is shown, so this polls for it for up to 10 s and
		// reads the component tree on the event thread.
		for (int t = 0; t < 100 && guidance[0] == null; t++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> guidance[0] = find(graph, DiagramLabel.class));
		}
		assertNotNull("no guidance on the empty diagram", guidance[0]);
		SwingUtilities.invokeAndWait(() -> {
			BufferedImage image = new BufferedImage(guidance[0].getWidth(), guidance[0].getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			guidance[0].paint(g);
			g.dispose();
			boolean text = false;
			// The scan starts 8 pixels in from the top left and stops at y 29 and at half the
			// width; any pixel that differs from the background counts as text.
			for (int x = 8; x < image.getWidth() / 2 && !text; x++) {
				for (int y = 8; y < 30 && !text; y++) {
					text = image.getRGB(x, y) != guidance[0].getBackground().getRGB();
				}
			}
			assertTrue("the guidance frame is empty", text);
		});

		final Rectangle[] at = new Rectangle[2];
		for (int i = 0; i < 2; i++) {
			// The boxes are inserted at x 60 and 260, both at y 300.
			final int x = 60 + 200 * i;
			SwingUtilities.invokeAndWait(() -> {
				mouse(graph, MouseEvent.MOUSE_PRESSED, x, 300, MouseEvent.BUTTON3);
				JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
				// The first JMenu of the background menu is Insert, and its first item is Insert
				// factor.
				find(menu, JMenu.class).getItem(0).doClick(); // Insert > Insert factor
				MenuSelectionManager.defaultManager().clearSelectedPath();
			});
			// the name editor keeps the keyboard focus past the main area's rebuild after the
			// validators ran: the user types the name at once and presses Enter
			Component[] owner = new Component[1];
			// A text field inside the graph must own the focus for five checks in a row (about 0.5
			// s) within 10 s. A loss resets the count, so focus taken by the rebuild fails the
			// test.
			for (int held = 0, t = 0; held < 5 && t < 100; t++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> owner[0] = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
				held = owner[0] instanceof JTextField && SwingUtilities.isDescendingFrom(owner[0], graph) ? held + 1 : 0;
			}
			assertTrue("name editor has no focus: " + owner[0],
				owner[0] instanceof JTextField && SwingUtilities.isDescendingFrom(owner[0], graph));
			// Robot sends real key events to whatever owns the focus. With no Shift, VK_N then
			// VK_1 + i types "n1" for i = 0 and "n2" for i = 1.
			Robot robot = new Robot();
			for (int key : new int[] { KeyEvent.VK_N, KeyEvent.VK_1 + i, KeyEvent.VK_ENTER }) {
				robot.keyPress(key);
				robot.keyRelease(key);
			}
			robot.waitForIdle();
			// After waitForIdle, an empty task drains the events the keys queued before the name
			// is read.
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals("n" + (i + 1), ((Box) diagram.getElementsByClass(Box.class).get(i)).getRef().getName());
		}
		assertEquals(2, diagram.getElementsByClass(Box.class).size());
		SwingUtilities.invokeAndWait(() -> {
			for (Object root : graph.getRoots()) {
				Object box = ((DefaultGraphCell) root).getUserObject();
				// The graph's roots need not come in model order, so each cell's bounds are stored
				// at its box's index.
				int i = diagram.getElementsByClass(Box.class).indexOf(box);
				at[i] = graph.getCellBounds(root).getBounds();
			}
			// an arrow begun and a click beside any box: the arrow mode ends, the hover button shows again
			mouse(graph, MouseEvent.MOUSE_MOVED, (int) at[0].getCenterX(), (int) at[0].getCenterY(), MouseEvent.NOBUTTON);
			// The hover button is pressed at (5, 5) in its own coordinates.
			mouse(find(graph, JButton.class), MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1);
			for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
				mouse(graph, id, 20, 20, MouseEvent.BUTTON1);
			}
			// the hover button over the first box starts the arrow, a click on the second ends it
			mouse(graph, MouseEvent.MOUSE_MOVED, (int) at[0].getCenterX(), (int) at[0].getCenterY(), MouseEvent.NOBUTTON);
			// The pointer enters the button before pressing it, as a real pointer would.
			mouse(find(graph, JButton.class), MouseEvent.MOUSE_ENTERED, 5, 5, MouseEvent.NOBUTTON);
			mouse(find(graph, JButton.class), MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1);
			for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
				// A move, a press and a release on the second box's centre finish the arrow.
				mouse(graph, id, (int) at[1].getCenterX(), (int) at[1].getCenterY(), MouseEvent.BUTTON1);
			}
		});
		List boxes = diagram.getElementsByClass(Box.class);
		Arrow arrow = (Arrow) diagram.getElementsByClass(Arrow.class).get(0);
		assertEquals(boxes.get(0), arrow.getFrom());
		assertEquals(boxes.get(1), arrow.getTo());

		// the hover button, pressed under the pointer and so taken away without an exit, shows
		// again over the first box and goes once the pointer has stayed off it
		final JButton[] hover = new JButton[1];
		SwingUtilities.invokeAndWait(() -> {
			mouse(graph, MouseEvent.MOUSE_MOVED, (int) at[0].getCenterX(), (int) at[0].getCenterY(), MouseEvent.NOBUTTON);
			hover[0] = find(graph, JButton.class);
		});
		assertNotNull("no hover button over the box", hover[0]);
		// No further move event is sent, so the button must go on its own within 10 s.
		for (int t = 0; t < 100 && hover[0] != null; t++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> hover[0] = find(graph, JButton.class));
		}
		assertNull("the hover button stays", hover[0]);

		// Enter on the selected second box adds a box of the model and an arrow to it
		SwingUtilities.invokeAndWait(() -> {
			graph.setSelectionCell(graph.getFirstCellForLocation(at[1].getCenterX(), at[1].getCenterY()));
			KeyEvent enter = new KeyEvent(graph, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
			// The key event goes straight to the graph's key listeners, so it does not depend on
			// who owns the focus.
			for (KeyListener l : graph.getKeyListeners()) {
				l.keyPressed(enter);
			}
			// This closes the name editor of the box that Enter added.
			graph.stopEditing();
		});
		assertEquals(3, diagram.getElementsByClass(Box.class).size());
		Box third = (Box) diagram.getElementsByClass(Box.class).get(2);
		// The new box's factor belongs to the model, so it has a parent element.
		assertTrue(third.getRef().getParentElement() != null);
		Arrow second = (Arrow) diagram.getElementsByClass(Arrow.class).get(1);
		assertEquals(boxes.get(1), second.getFrom());
		assertEquals(third, second.getTo());

		// New subsystem on the first box, then Close diagram: back in the parent the subsystem box
		// is labelled with the subsystem's name, also right after a factor box's text was asked
		SwingUtilities.invokeAndWait(() -> {
			registry.createAction("SubsystemEditing.newSubsystem", boxes.get(0)).actionPerformed(null);
			registry.getAction("DiagramEditing.closeDiagram").actionPerformed(null);
		});
		SwingUtilities.invokeAndWait(() -> {
			JGraph shown = find(tool.getActiveSheet().getPresentation(), JGraph.class);
			Object factorCell = null, subsystemCell = null;
			for (Object root : shown.getRoots()) {
				Object box = ((DefaultGraphCell) root).getUserObject();
				if (box == third) { factorCell = root; }
				if (box instanceof Box && ((Box) box).isSubsystem()) { subsystemCell = root; }
			}
			assertEquals("n1", ((Box) ((DefaultGraphCell) subsystemCell).getUserObject()).getRef().getName());
			// The result is ignored on purpose: asking a factor box's text first must not change
			// the subsystem box's text.
			shown.convertValueToString(factorCell);
			assertEquals("n1", shown.convertValueToString(subsystemCell).trim());
		});
	}

	private static void mouse(Component c, int id, int x, int y, int button) {
		// A right-button event always carries BUTTON3_DOWN_MASK, a left-button event carries
		// BUTTON1_DOWN_MASK except on moves, and moves carry no mask.
		int mask = (button == MouseEvent.BUTTON3) ? InputEvent.BUTTON3_DOWN_MASK
			: (button == MouseEvent.BUTTON1 && id != MouseEvent.MOUSE_MOVED) ? InputEvent.BUTTON1_DOWN_MASK : 0;
		// Only a right press is a popup trigger, and moves report NOBUTTON whatever button was
		// passed in.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mask, x, y, 1,
			button == MouseEvent.BUTTON3 && id == MouseEvent.MOUSE_PRESSED, id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : button));
	}

	/**
	 * This is a depth-first search for the first component of the given type and returns null if
	 * there is none.
	 */
	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
