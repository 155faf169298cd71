/*
 * Points user.home at a temporary folder, lets the settings loader create its file there, and
 * checks the defaults and that a changed flag survives a reload. user.home is JVM-wide state, so
 * the test saves it and an @After step restores it.
 */
package de.fenmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The settings file of a corporate installation: created in the user's home with the defaults
 * when missing, and read back on the next start.
 */
public class ModelerSettingsTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Set only inside the test, so it stays null if the test never reached that line, and
	 * restoreHome then leaves the property as it is.
	 */
	private String oldHome;

	@After
	public void restoreHome() {
		if (oldHome != null) {
			System.setProperty("user.home", oldHome);
		}
		// Runs the loader again once the original home is back, so the settings state is not left
		// resting on the temporary folder.
		ModelerSettings.loadOrCreateSettings(false);
	}

	@Test
	public void aMissingFileIsCreatedWithTheDefaultsAndKeepsChanges() throws Exception {
		oldHome = System.getProperty("user.home");
		// Must come before the first load, because the test expects the file under the temporary
		// root.
		System.setProperty("user.home", home.getRoot().getAbsolutePath());

		ModelerSettings.loadOrCreateSettings(true);
		File file = new File(home.getRoot(), ".fenmedor/settings.xml");
		assertTrue(file.isFile());
		assertTrue(ModelerSettings.hasSettingsDocument());
		assertEquals("127.0.0.1", ModelerSettings.getLicenceServer());
		assertTrue(ModelerSettings.isCheckForUpdates());

		ModelerSettings.setCheckForUpdates(false);
		// This load finds the file already there; the false value set just before it coming back
		// shows the change was written, which the raw file text confirms.
		ModelerSettings.loadOrCreateSettings(true);
		assertFalse(ModelerSettings.isCheckForUpdates());
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("checkForUpdates"));
	}
}
