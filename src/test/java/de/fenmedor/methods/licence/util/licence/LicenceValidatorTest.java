/*
 * Checks that checkLicence returns false and leaves LicenceVersions at the demo edition, both with
 * no key stored and with a made-up key. The key is removed after each test because ModelerSettings
 * keeps it for the whole run.
 */
package de.fenmedor.methods.licence.util.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.fenmedor.ModelerSettings;
import de.fenmedor.methods.licence.LicenceVersions;

import org.junit.After;
import org.junit.Test;

/**
 * The licence check at start: without a valid licence the program is the demo edition.
 */
public class LicenceValidatorTest {

	@After
	public void clearKey() {
		ModelerSettings.removeLicenceFenmedorKey();
	}

	@Test
	public void withoutLicenceTheDemoEditionRuns() {
		ModelerSettings.removeLicenceFenmedorKey();
		assertFalse(LicenceValidator.checkLicence());
		assertEquals(LicenceVersions.demoVersion, LicenceVersions.getVersion());
	}

	@Test
	public void aMadeUpKeyDoesNotPass() {
		// The key has the two-line form, joined by CRLF and a space, that the settings hold, yet
		// it is no licence.
		ModelerSettings.setLicenceFenmedorKey("c3RhbmRhcmRfdmVyc2lvbg==\r\n bm90IGEgbGljZW5jZQ==");
		assertFalse(LicenceValidator.checkLicence());
		assertEquals(LicenceVersions.demoVersion, LicenceVersions.getVersion());
	}
}
