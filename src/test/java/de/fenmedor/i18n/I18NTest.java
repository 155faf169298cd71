package de.fenmedor.i18n;

import static org.junit.Assert.assertEquals;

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
}
