/*
 * Checks the demo edition's box limit in two ways: first by composing an AggregateEditing
 * component against proxies that record the messages shown and the actions registered, then by
 * driving the running program's causal diagram through its insert action. Both tests count
 * calculation elements through ProjectElements to see whether a box was kept. Each test reads the
 * process modeller setting into a field, and the @After method writes it back after every test.
 */
package de.fenmedor.methods.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.elems.Factor;

import java.awt.Point;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Job: the demo edition holds its box limit. With 20 calculation elements in the project a new
 * box is refused, and the user is told so; from the program's start, a 21st factor inserted in the
 * causal diagram is taken out again.
 */
public class DemoBoxLimitTest {

	/**
	 * The process modeller setting as read at the start of the current test, for
	 * processFeatureBack to restore.
	 */
	private boolean processFeature;

	@Test
	public void theDemoRefusesABoxBeyondTwentyCalculationElements() {
		// The rest of this test only holds in the demo edition.
		assertEquals(LicenceVersions.demoVersion, LicenceVersions.getVersion());
		// the process boxes come with the process feature
		processFeature = ModelerSettings.isShowProcessModelerFeature();
		ModelerSettings.setShowProcessModelerFeature(true);
		ModelFixture fixture = new ModelFixture();
		final List<String> told = new ArrayList<String>();
		// Records the first argument of each call whose name starts with show as the message
		// shown, and answers false to any boolean question, so a confirmation is declined; every
		// other call returns null.
		final ConfirmDialog dialogs = (ConfirmDialog) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ConfirmDialog.class }, (p, m, a) -> {
					if (m.getName().startsWith("show")) {
						told.add((String) a[0]);
					}
					return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		final ScreenState2 screen = (ScreenState2) ModelFixture.stub(ScreenState2.class);
		final Map<String, IDecisiveAction> actions = new HashMap<String, IDecisiveAction>();
		Map children = new HashMap(fixture.children);
		// Forwards every call to the stub except getDialogHandler, which hands out the recording
		// proxy, so the component's messages end up in told.
		children.put("Screenstate", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ScreenState2.class }, (p, m, a) -> m.getName().equals("getDialogHandler") ? dialogs
						: m.invoke(screen, a)));
		// Keeps each registered action under its action command key, which is how the test reaches
		// the new-producer action without a window.
		children.put("ActionRegistry", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { IActionRegistry.class }, (p, m, a) -> {
					if (m.getName().equals("registerAction")) {
						IDecisiveAction action = (IDecisiveAction) a[0];
						actions.put((String) action.getValue(javax.swing.Action.ACTION_COMMAND_KEY), action);
					}
					return null;
				}));
		AggregateEditing editing = new AggregateEditing();
		Properties properties = new Properties();
		properties.setProperty("Role", "AggregateEditing");
		// By the end of initialize the new-producer action must be in the map, or the lookup below
		// yields null.
		editing.compose(children);
		editing.parametrize(properties);
		editing.initialize();

		// Twenty factors bring the project to the limit; they go straight into the subsystem, so
		// no editing action checks them.
		for (int i = 0; i < 20; i++) {
			Factor factor = new Factor();
			factor.setName("F" + i);
			((ContextManager2) fixture.contextManager).getSubsystem().addElement(factor);
		}
		actions.get("AggregateEditing.newProducer").actionPerformed(null);

		// Still twenty means the producer box was refused, and exactly one message was shown for
		// it.
		assertEquals(20, ProjectElements.getCalculationElements(((ContextManager2) fixture.contextManager).getProject()).size());
		assertEquals(1, told.size());
	}

	@Test(timeout = 180000)
	public void theDemoTakesOutATwentyFirstFactorInsertedInTheDiagram() throws Exception {
		processFeature = ModelerSettings.isShowProcessModelerFeature();
		RunningProgram.start();
		RunningProgram.click("Workflow.setWorkstepCausal_analysis");
		for (int i = 0; i < 21; i++) {
			// Five boxes to a row: box i sits at x = 40 + 130 * (i % 5), y = 40 + 90 * (i / 5);
			// for i = 20 that is (40, 400), the start of the fifth row.
			final Point at = new Point(40 + 130 * (i % 5), 40 + 90 * (i / 5));
			// invokeAndWait runs each insert on the event thread and waits for it, so the 21
			// inserts happen one after another.
			SwingUtilities.invokeAndWait(() -> RunningProgram.actions.createAction("DiagramEditing.insertFactor", at)
					.actionPerformed(null));
		}
		// The 21st insert brings up a dialog whose text must hold the tooMuchFactors_delete
		// message.
		JDialog told = RunningProgram.waitForDialog();
		assertTrue(RunningProgram.textOf(told).contains(I18N.get("GUI").getString("DiagramControl.info.tooMuchFactors_delete")));
		RunningProgram.pressButton(told, "OK");
		// After OK the count is back at twenty, so the 21st factor was taken out.
		assertEquals(20, ProjectElements.getCalculationElements(RunningProgram.contextManager.getProject()).size());
	}

	/**
	 * Runs after each test, also after a failed one.
	 */
	@After
	public void processFeatureBack() {
		ModelerSettings.setShowProcessModelerFeature(processFeature);
	}
}
