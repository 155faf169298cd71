package de.fenmedor.methods.editor;

import static org.junit.Assert.assertEquals;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.elems.Factor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * Job: the demo edition holds its box limit. With 20 calculation elements in the project a new
 * box is refused, and the user is told so.
 */
public class DemoBoxLimitTest {

	private boolean processFeature;

	@Test
	public void theDemoRefusesABoxBeyondTwentyCalculationElements() {
		assertEquals(LicenceVersions.demoVersion, LicenceVersions.getVersion());
		// the process boxes come with the process feature
		processFeature = ModelerSettings.isShowProcessModelerFeature();
		ModelerSettings.setShowProcessModelerFeature(true);
		ModelFixture fixture = new ModelFixture();
		final List<String> told = new ArrayList<String>();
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
		children.put("Screenstate", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ScreenState2.class }, (p, m, a) -> m.getName().equals("getDialogHandler") ? dialogs
						: m.invoke(screen, a)));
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
		editing.compose(children);
		editing.parametrize(properties);
		editing.initialize3();

		for (int i = 0; i < 20; i++) {
			Factor factor = new Factor();
			factor.setName("F" + i);
			((ContextManager2) fixture.contextManager).getSubsystem().addElement(factor);
		}
		actions.get("AggregateEditing.newProducer").actionPerformed(null);

		assertEquals(20, ProjectElements.getCalculationElements(((ContextManager2) fixture.contextManager).getProject()).size());
		assertEquals(1, told.size());
	}

	@After
	public void processFeatureBack() {
		ModelerSettings.setShowProcessModelerFeature(processFeature);
	}
}
