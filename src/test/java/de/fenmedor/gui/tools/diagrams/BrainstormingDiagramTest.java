package de.fenmedor.gui.tools.diagrams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.print.PrintDialog;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Card;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: brainstorm in the Exploration step. Its button opens the brainstorming diagram; the
 * background menu's Insert card puts in a card with its box, drawn with the card's name; the card
 * menu's Header makes it a header card, and the tool bar's Make a causal loop diagram then gives
 * the model a factor for it. The background menu's Print... and Save diagram as image... print and
 * save the brainstorming diagram. View > Discussion opens the discussion of a selected card (also
 * in a project named "Exploration"), and Edit > Cut puts the card on the clipboard. Nothing is
 * logged as SEVERE on the way (run under Xvfb).
 */
public class BrainstormingDiagramTest {

	/**
	 * The list is static and never cleared, so a SEVERE record from one test also fails the "[]"
	 * check of every test that runs after it.
	 */
	private static final List<String> severe = new ArrayList<String>();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startProgram() throws Exception {
		// A handler on the root logger sees the records of every logger that passes them up to it.
		Logger.getLogger("").addHandler(new Handler() {
			public void publish(LogRecord r) {
				// The check compares intValue so that any level above SEVERE counts too.
				if (r.getLevel().intValue() >= Level.SEVERE.intValue()) {
					// The message and the throwable are kept together so the failing assertion
					// prints both; a record without a throwable adds "null".
					severe.add(r.getMessage() + " " + r.getThrown());
				}
			}
			public void flush() { }
			public void close() { }
		});
		// The program is started once for the class, and each test begins by switching to the
		// Exploration step.
		RunningProgram.start();
	}

	@Test(timeout = 180000)
	public void insertsACardMakesItAHeaderAndACausalLoopDiagramFromIt() throws Exception {
		RunningProgram.click("Workflow.setWorkstepExploration");
		final DiagramControl control = (DiagramControl) ScreenState.getInstance().getToolPanel().getActiveSheet();
		final Diagram diagram = (Diagram) control.getAbstraction();
		assertEquals("brainstorming", diagram.getType());
		final JGraph graph = (JGraph) RunningProgram.findOf(control.getPresentation(), JGraph.class);

		SwingUtilities.invokeAndWait(() -> {
			// The popup is still open after the click, so clearing the selected path closes it
			// before the next right click.
			popup(graph, 100, 300).doClick(); // Insert card
			MenuSelectionManager.defaultManager().clearSelectedPath();
			graph.stopEditing(); // the user presses Enter in the name editor
		});
		Box box = (Box) diagram.getElementsByClass(Box.class).get(0);
		final Card card = (Card) box.getRef();
		assertEquals(diagram.getRefGroup(), card.getParentElement());
		final DefaultGraphCell cell = (DefaultGraphCell) graph.getRoots()[0];
		assertEquals(box, cell.getUserObject());
		// A new card gets the default name "Factor", and the graph draws the same text.
		assertEquals("Factor", card.getName());
		assertEquals("Factor", graph.convertValueToString(cell));

		SwingUtilities.invokeAndWait(() -> {
			graph.setSelectionCell(cell);
			// The right click lands 10 pixels inside the point where the card was inserted. The
			// returned item is not used, because the card's own menu is read from the selected
			// path.
			popup(graph, 110, 310);
			JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			RunningProgram.find(menu, "Brainstorming.changeType").doClick(); // Header
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
		assertEquals("header", card.getType());
		// Deselecting first makes the extraction run as it would after a click on empty
		// background.
		SwingUtilities.invokeAndWait(() -> graph.clearSelection()); // a click on the background

		RunningProgram.click("Brainstorming.extractCLD");
		List factors = RunningProgram.contextManager.getScenario().getModel().findElementsByClass(Factor.class);
		assertEquals(1, factors.size());
		// getTrace links the new factor back to the header card it came from.
		assertEquals(card, ((Factor) factors.get(0)).getTrace());
		// "[]" is the text of an empty list, so any SEVERE record shows up in the failure message.
		assertEquals("[]", severe.toString());
	}

	@Test(timeout = 180000)
	public void printsAndSavesTheBrainstormingDiagramAsImage() throws Exception {
		RunningProgram.click("Workflow.setWorkstepExploration");
		DiagramControl control = (DiagramControl) ScreenState.getInstance().getToolPanel().getActiveSheet();
		assertEquals("brainstorming", ((Diagram) control.getAbstraction()).getType());
		final JGraph graph = (JGraph) RunningProgram.findOf(control.getPresentation(), JGraph.class);

		clickOnCanvasMenu(graph, "Print...");
		final JDialog preview = RunningProgram.waitForDialog();
		// The class name is the message, so a wrong dialog type is named on failure.
		assertTrue(preview.getClass().getName(), preview instanceof PrintDialog);
		// Hiding the preview closes it without going through its buttons.
		SwingUtilities.invokeAndWait(() -> preview.setVisible(false));

		clickOnCanvasMenu(graph, "Save diagram as image...");
		final JFileChooser chooser = (JFileChooser) RunningProgram.findOf(RunningProgram.waitForDialog(), JFileChooser.class);
		// The file lives in the rule's temporary folder, which is removed after the test.
		final File image = new File(folder.getRoot(), "brainstorming.jpg");
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(image);
			chooser.approveSelection();
		});
		// Saving may finish after approveSelection returns, so this waits up to 100 idle rounds
		// for the file to get bytes.
		for (int i = 0; i < 100 && image.length() == 0; i++) {
			RunningProgram.idle();
		}
		assertTrue(image.length() > 0);
		assertEquals("[]", severe.toString());
	}

	@Test(timeout = 180000)
	public void discussesASelectedCardAndCutsItToTheClipboard() throws Exception {
		// The project is named like the step, and View > Discussion must still open the card's
		// discussion.
		SwingUtilities.invokeAndWait(() -> RunningProgram.contextManager.getProject().setName("Exploration"));
		RunningProgram.click("Workflow.setWorkstepExploration");
		DiagramControl control = (DiagramControl) ScreenState.getInstance().getToolPanel().getActiveSheet();
		final JGraph graph = (JGraph) RunningProgram.findOf(control.getPresentation(), JGraph.class);
		final Box[] box = new Box[1];
		SwingUtilities.invokeAndWait(() -> {
			popup(graph, 300, 60).doClick(); // Insert card, type a name, Enter
			MenuSelectionManager.defaultManager().clearSelectedPath();
			((JTextField) RunningProgram.findOf(graph, JTextField.class)).setText("Idea");
			graph.stopEditing();
			// The new card stays selected after editing; the discussion and cut below act on that
			// selection.
			box[0] = (Box) ((DefaultGraphCell) graph.getSelectionCell()).getUserObject();
		});
		assertEquals("Idea", box[0].getRef().getName());

		RunningProgram.click("DiscussionTool.showDiscussion");
		JDialog dialog = RunningProgram.waitForDialog();
		assertEquals(box[0].getRef(), ((JTree) RunningProgram.findOf(dialog, JTree.class)).getModel().getRoot());
		RunningProgram.pressButton(dialog, "Cancel");

		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// The clipboard is emptied first, so the text read after the cut can only come from the
		// cut.
		SwingUtilities.invokeAndWait(() -> clipboard.setContents(new StringSelection(""), null));
		RunningProgram.click("ClipboardTool.cut");
		String copied = (String) clipboard.getData(DataFlavor.stringFlavor);
		// The cut text must have its header and a CARD line with the name. The whole text is the
		// message, so it shows on failure.
		assertTrue(copied, copied.startsWith("CONSIDEOCLIPBOARD") && copied.contains("\nCARD;Idea;"));
		assertFalse(((Diagram) control.getAbstraction()).containsElement(box[0]));
		assertEquals("[]", severe.toString());
	}

	/** Right click on empty canvas, then a click (later: it opens a modal dialog) on the item. */
	private static void clickOnCanvasMenu(final JGraph graph, final String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			popup(graph, 600, 500);
			JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			final AbstractButton item = RunningProgram.button(menu, text);
			MenuSelectionManager.defaultManager().clearSelectedPath();
			SwingUtilities.invokeLater(() -> item.doClick());
		});
	}

	/** Right click on the graph; returns the menu's Insert card item (the background menu has it). */
	private static AbstractButton popup(JGraph graph, int x, int y) {
		// A right press with popupTrigger set opens the popup, which is read from
		// MenuSelectionManager right away, so this must run on the event thread.
		graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
			InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
		JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		return RunningProgram.find(menu, "DiagramEditing.insertCard");
	}
}
