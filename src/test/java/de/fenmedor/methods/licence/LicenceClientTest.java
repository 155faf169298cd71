package de.fenmedor.methods.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.fenmedor.ModelerSettings;

import org.junit.Test;

/**
 * The update check asks the licence server the settings name (this machine); nothing there
 * answers, so it reports that it could not check.
 */
public class LicenceClientTest {

	/**
	 * The timeout bounds the wait for a server that does not answer; null means the check could
	 * not be made.
	 */
	@Test(timeout = 30000)
	public void updateCheckReportsItCouldNotCheck() {
		assertEquals("127.0.0.1", ModelerSettings.getLicenceServer());
		assertNull(LicenceClient.checkForUpdates());
	}
}
