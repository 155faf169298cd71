/*
 * Exercises the static licence helpers, whose state lives in ModelerSettings and LicenceVersions
 * and so outlasts each test. The @After method puts that state back to the demo edition with no
 * key and an empty stored licence, so the tests do not depend on their order.
 */
package de.fenmedor.methods.licence.util.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fenmedor.ModelerSettings;
import de.fenmedor.methods.licence.LicenceVersions;


import org.junit.After;
import org.junit.Test;

/**
 * The rules the licence checks rest on: the machine fingerprint, the form of the serial number
 * and the key, and which connectors an edition brings.
 */
public class LicenceRulesTest {

	@After
	public void demo() {
		// setVersion and the saved licence are global, so without this reset they would carry over
		// into the next test.
		LicenceVersions.setVersion(LicenceVersions.demoVersion);
		ModelerSettings.removeLicenceFenmedorKey();
		ModelerSettings.saveLicence("", "", "");
	}

	@Test
	public void theFingerprintBindsTheRegistrationToThisMachine() {
		String id = MachineFingerprint.getMachineId();
		// The machine id has to come out the same on each call, or a stored registration could
		// never match it.
		assertEquals(id, MachineFingerprint.getMachineId());
		MachineFingerprint.storeLicence("Ann Example", "12345678");
		assertTrue(LicenceValidator.isPropertyCodeValid());
		// The same name and number saved under another machine id make the property code invalid.
		ModelerSettings.saveLicence("Ann Example", "12345678", "someOtherMachine");
		assertFalse(LicenceValidator.isPropertyCodeValid());
	}

	@Test
	public void serialNumbersAndKeysAreParsed() throws Exception {
		// 1234-5678 has eight digits and passes, 1234-567 with seven fails, and an empty name
		// fails even with eight digits.
		assertTrue(MachineFingerprint.isValidLicenceKey("Ann", "1234-5678"));
		assertFalse(MachineFingerprint.isValidLicenceKey("Ann", "1234-567"));
		assertFalse(MachineFingerprint.isValidLicenceKey("", "12345678"));
		assertEquals("12345678", MachineFingerprint.stripSeparators("12 34-5678"));
		// Even an empty string parses to a nonzero number.
		assertTrue(0 != LicenceValidator.parseLicenceNumber(""));
		// the machine is matched, but without a key the program is not licensed
		MachineFingerprint.storeLicence("Ann Example", "12345678");
		assertFalse(LicenceValidator.isLicensed());
	}

	@Test
	public void editionsBringTheirConnectors() {
		// At the start of this test none of the three connectors is on.
		assertFalse(LicenceVersions.isPaloEdition() || LicenceVersions.isSapEdition() || LicenceVersions.isSsasEdition());
		LicenceVersions.setVersion(LicenceVersions.olapSapPaloVersion);
		assertTrue(LicenceVersions.isPaloEdition() && LicenceVersions.isSapEdition());
		assertFalse(LicenceVersions.isSsasEdition());
		LicenceVersions.setVersion(LicenceVersions.olapVersion);
		assertTrue(LicenceVersions.isPaloEdition());
		assertFalse(LicenceVersions.isSapEdition());
		// The educational OLAP edition brings all three connectors.
		LicenceVersions.setVersion(LicenceVersions.educationalOlapVersion);
		assertTrue(LicenceVersions.isPaloEdition() && LicenceVersions.isSapEdition() && LicenceVersions.isSsasEdition());
	}
}
