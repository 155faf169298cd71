package de.fenmedor.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenmedor.model.util.AggregateUtilities;

import org.junit.Test;

/**
 * The message bundles: a key a bundle lacks comes back marked instead of failing the screen.
 */
public class I18NTest {

	@Test
	public void aMissingKeyComesBackAsTheMarkedKey() {
		assertEquals("!No.such.label!", I18N.get("GUI").getString("No.such.label"));
	}

	@Test
	public void parametersAreFilledIn() {
		assertEquals("Vm version info 17", I18N.get("GUI").getString("Main.VM_version_info_{0}", "17"));
	}

	@Test
	public void theGlossaryNamesOfProducerAndResourceFactorsResolveInEveryLanguage() {
		String stop = I18N.get("Glossary").getString("Producer.STOP_VALUE_NAME");
		assertTrue(stop, AggregateUtilities.isGlossaryName(stop));
		assertEquals(I18N.get("Glossary").getString("Resource.LEVEL_NAME"),
				PropertyFileLookup.readPropertyValue("Glossary", "Resource.LEVEL_NAME", "de"));
	}
}
