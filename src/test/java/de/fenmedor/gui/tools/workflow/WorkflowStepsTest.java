package de.fenmedor.gui.tools.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.Main;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.ToolScreen;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.model.RunningProgram;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job: from the program's start, clicking a workstep button of the workflow bar makes that
 * workstep current, highlights its button and shows its tool (workflow.xml: Causal_analysis ->
 * BoxProperties) in the tool pane; the project definition shows no diagram tool bar and keeps its
 * description after the simulation details are cancelled. At the first-start size every workstep
 * button lies inside the window and shows its label uncut, and the project definition keeps its
 * fields inside a window of the old 950 pixels after the other steps were shown, and the
 * Exploration side pane scrolls the fields it cannot hold (run under Xvfb).
 */
public class WorkflowStepsTest {

	@Test(timeout = 180000)
	public void clickingAWorkstepSwitchesTheTool() throws Exception {
		// The program runs in the test's own VM; its screen state is then read from the singleton.
		Main.main(new String[] { "-corporate", "-no_update" });
		final ScreenState2 screen = ScreenState.getInstance();
		final JFrame frame = screen.getApplicationFrame().getFrame();
		final ToolScreen toolPane = (ToolScreen) screen.getMethods().findComponent("ToolPane");
		// At the start the project definition is the current tool.
		assertEquals("DescriptionTool", toolPane.getCurrentTool().getRole());

		// A one-element array lets the lambda on the event thread hand the found button back,
		// since a captured local must stay final.
		final AbstractButton[] button = new AbstractButton[1];
		SwingUtilities.invokeAndWait(() -> button[0] = find(frame.getContentPane(), "Causality"));
		assertNotNull("no workstep button 'Causality'", button[0]);
		// invokeAndWait returns only after the click's listeners ran, so the asserts below see the
		// switched workstep.
		SwingUtilities.invokeAndWait(() -> button[0].doClick());

		assertEquals("Causal_analysis", screen.getModel().getCurrentWorkstep().getName());
		assertEquals("BoxProperties", toolPane.getCurrentTool().getRole());
		// the button of the current step is the highlighted one
		assertTrue(button[0].isSelected());
		// the causal analysis has the widest tool bar
		for (String step : new String[] { "Definition", "Causality", "Quantify", "Simulation", "Exploration" }) {
			assertInside(frame, find(frame.getContentPane(), step));
			assertFits(find(frame.getContentPane(), step));
		}

		// the Simulation step's cockpit puts up "Run simulation"; leaving the step takes it away
		final Container bar = screen.getLayoutState().getToolBar();
		SwingUtilities.invokeAndWait(() -> find(frame.getContentPane(), "Simulation").doClick());
		assertNotNull(find(bar, "Run simulation"));
		SwingUtilities.invokeAndWait(() -> find(frame.getContentPane(), "Definition").doClick());
		assertNull(find(bar, "Run simulation"));
		// nor does the diagram's tool bar stay there; it comes back with the diagram
		assertNull(find(bar, "Parent diagram"));
		SwingUtilities.invokeAndWait(() -> button[0].doClick());
		assertNotNull(find(bar, "Parent diagram"));
		SwingUtilities.invokeAndWait(() -> find(frame.getContentPane(), "Definition").doClick());
		assertNull(find(bar, "Parent diagram"));
		// Only the width shrinks, to 950 pixels; the form holding "Project name" must still fit
		// after the wider steps were shown.
		SwingUtilities.invokeAndWait(() -> frame.setSize(950, frame.getHeight()));
		assertInside(frame, label(frame.getContentPane(), "Project name").getParent());

		// Simulation > Simulation details, Cancel: the project definition stays in the tool pane
		SwingUtilities.invokeLater(() -> RunningProgram.find(frame.getJMenuBar(), "SystemDynamics.simulationDetails").doClick());
		RunningProgram.pressButton(RunningProgram.waitForDialog(), "Cancel");
		assertEquals("DescriptionTool", toolPane.getCurrentTool().getRole());

		// the Exploration step's side pane, narrower than the form, scrolls it
		SwingUtilities.invokeAndWait(() -> find(frame.getContentPane(), "Exploration").doClick());
		// assertInside does not descend into scroll panes, so fields the pane scrolls are not held
		// to the window width.
		assertInside(frame, ((SheetTool) toolPane).getPresentation());
	}

	/** The button's label reads in full (not cut to "...") inside the button as sized. */
	private static void assertFits(AbstractButton b) {
		Insets in = b.getInsets();
		// Equal widths count as fitting; a button 100 pixels wide with insets of 14 on each side
		// leaves 72 for the text.
		assertTrue(b.getText() + " cut", b.getFontMetrics(b.getFont()).stringWidth(b.getText()) <= b.getWidth() - in.left - in.right);
	}

	/** The component, and what it holds outside scroll panes, lies within the window's width. */
	private static void assertInside(final JFrame frame, final Component c) throws Exception {
		// Laying out first makes the bounds read below those of the current size and step, not of
		// the last layout.
		SwingUtilities.invokeAndWait(() -> frame.validate());
		assertWithin(frame.getContentPane(), c);
	}

	private static void assertWithin(Container window, Component c) {
		// Bounds in the content pane's coordinates; a left edge below 0 or a right edge past the
		// width fails.
		Rectangle r = SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), window);
		assertTrue(c + " outside " + window.getWidth(), r.x >= 0 && r.x + r.width <= window.getWidth());
		// What a scroll pane holds may lie outside on purpose, and hidden parts are not checked.
		if (c instanceof Container && !(c instanceof JScrollPane)) {
			for (Component part : ((Container) c).getComponents()) {
				if (part.isVisible()) {
					assertWithin(window, part);
				}
			}
		}
	}

	private static JLabel label(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof JLabel && text.equals(((JLabel) c).getText())) {
				return (JLabel) c;
			}
			JLabel l = c instanceof Container ? label((Container) c, text) : null;
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	/**
	 * Depth first, first match wins; null when no button has the text, which the assertNull checks
	 * rely on.
	 */
	private static AbstractButton find(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton b = find((Container) c, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
