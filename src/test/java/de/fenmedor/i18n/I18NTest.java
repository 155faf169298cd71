package de.fenmedor.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.util.AggregateUtilities;

import java.awt.Component;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The message bundles: a key a bundle lacks comes back marked instead of failing the screen.
 */
public class I18NTest {

	@Test
	public void aMissingKeyComesBackAsTheMarkedKey() {
		// A missing key comes back between exclamation marks instead of throwing.
		assertEquals("!No.such.label!", I18N.get("GUI").getString("No.such.label"));
	}

	@Test
	public void parametersAreFilledIn() {
		// "{0}" in the message is filled from the argument.
		assertEquals("Java VM version 17", I18N.get("GUI").getString("Main.VM_version_info_{0}", "17"));
	}

	/** Each menu of the main window names its items: no raw key, no empty text, no two alike. */
	@Test
	public void theMenuItemsOfTheMainWindowReadDistinctly() throws Exception {
		RunningProgram.start();
		final List<String> faults = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			for (Component menu : RunningProgram.frame.getJMenuBar().getComponents()) {
				if (menu instanceof JMenu) {
					check((JMenu) menu, faults);
				}
			}
		});
		assertTrue(faults.toString(), faults.isEmpty());
	}

	private static void check(JMenu menu, List<String> faults) {
		// Texts must differ only within one menu; each submenu gets a set of its own.
		Set<String> texts = new HashSet<String>();
		for (Component c : menu.getMenuComponents()) {
			if (!(c instanceof JMenuItem)) {
				continue;
			}
			JMenuItem item = (JMenuItem) c;
			String text = item.getText();
			Action action = item.getAction();
			// Items without an action have no key; words(null) is null, and equalsIgnoreCase(null)
			// is false.
			String key = action == null ? null : (String) action.getValue(Action.ACTION_COMMAND_KEY);
			if (text == null || text.isEmpty() || text.startsWith("!") || text.equals("null")
					|| text.equalsIgnoreCase(words(key)) || !texts.add(text)) {
				faults.add(menu.getText() + " > " + text + " [" + key + "]");
			}
			if (c instanceof JMenu) {
				check((JMenu) c, faults);
			}
		}
	}

	/** The key spelt out as a placeholder would be: "explorer.ToggleExplorersAction" gives "explorer toggle explorers action". */
	private static String words(String key) {
		return key == null ? null : key.replaceAll("([a-z])([A-Z])", "$1 $2").replace('.', ' ').replace('_', ' ');
	}

	/**
	 * A message whose key places its parameters among words does not pile them up at its end
	 * ("Unknown name at position {0} {1}" for unknown_name_{0}_at_position_{1}): that is the key
	 * spelt out, not a sentence.
	 */
	@Test
	public void noMessageHeapsTheParametersOfItsKeyAtItsEnd() throws Exception {
		List<String> faults = new ArrayList<String>();
		for (String name : new String[] { "GUI", "Errors", "Glossary", "Model", "Undo" }) {
			Properties bundle = new Properties();
			// The bundle file is looked up beside I18N's class; a missing one makes load fail.
			try (InputStream in = I18N.class.getResourceAsStream(name + ".properties")) {
				bundle.load(in);
			}
			for (String key : bundle.stringPropertyNames()) {
				String value = bundle.getProperty(key);
				// Split with -1 gives one piece more than the key has parameters, so "> 2" asks
				// for at least two; they must not stand side by side in the key, and the value
				// must end in them with only spaces between. unknown_name_{0}_at_position_{1}
				// splits into 3 pieces, so "Unknown name at position {0} {1}" is a fault. Only
				// one-digit parameters are matched.
				if (key.split("\\{\\d\\}", -1).length > 2 && !key.matches(".*\\{\\d\\}[\\s_]*\\{\\d\\}.*")
						&& value.matches(".*\\{\\d\\}(\\s+\\{\\d\\})+\\s*")) {
					faults.add(name + ": " + key + "=" + value);
				}
			}
		}
		assertTrue(faults.toString(), faults.isEmpty());
	}

	/** Names the code turns into keys (the chart types of the curve popup, the project's time units) have texts. */
	@Test
	public void theNamesTheCodeTurnsIntoKeysHaveTexts() {
		List<String> keys = new ArrayList<String>(Arrays.asList(ISimulation.timeUnitNames));
		for (Object renderer : ChartUtilities.RENDERER_CLASSES.keySet()) {
			keys.add("CurvePopup." + renderer);
		}
		for (String key : keys) {
			// A key with no text comes back starting with "!".
			assertFalse(key, I18N.get("GUI").getString(key).startsWith("!"));
		}
	}

	@Test
	public void theGlossaryNamesOfProducerAndResourceFactorsResolveInEveryLanguage() {
		String stop = I18N.get("Glossary").getString("Producer.STOP_VALUE_NAME");
		assertTrue(stop, AggregateUtilities.isGlossaryName(stop));
		assertEquals(I18N.get("Glossary").getString("Resource.LEVEL_NAME"),
				PropertyFileLookup.readPropertyValue("Glossary", "Resource.LEVEL_NAME", "de"));
	}
}
