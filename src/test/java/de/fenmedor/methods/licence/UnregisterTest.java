package de.fenmedor.methods.licence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fenmedor.ModelerSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job: the program started with -unregister removes the stored licence key from the settings.
 */
public class UnregisterTest {

	private static boolean holdsKey(File settings) throws Exception {
		// the program deletes the file and writes it anew: until it stands complete it may still hold the key
		String text = settings.exists() ? new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8) : "";
		return !text.contains("</settings>") || text.contains("c3RvcmVkIGtleQ");
	}

	@Test(timeout = 120000)
	public void unregisterRemovesTheStoredKey() throws Exception {
		File home = Files.createTempDirectory("unregister").toFile();
		// user.home is swapped only while the settings are written. The old home and settings are
		// loaded back even if writing fails, so later tests see the usual settings.
		String oldHome = System.getProperty("user.home");
		boolean corporate = ModelerSettings.hasSettingsDocument();
		try {
			System.setProperty("user.home", home.getPath());
			ModelerSettings.loadOrCreateSettings(true);
			// holdsKey searches for the part before the first "=", which stays in the file
			// whatever becomes of the line break.
			ModelerSettings.setLicenceFenmedorKey("c3RvcmVkIGtleQ==\r\n c3RvcmVkIGtleQ==");
		} finally {
			System.setProperty("user.home", oldHome);
			ModelerSettings.loadOrCreateSettings(corporate);
		}
		File settings = new File(home, ".fenmedor" + File.separator + "settings.xml");
		// The file must hold the key before the run, or the last check would pass without
		// -unregister doing anything.
		assertTrue(holdsKey(settings));

		// A separate JVM runs with the test's class path and the temporary home, so it reads and
		// writes the settings file written above.
		Process program = new ProcessBuilder(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"),
				"de.fenmedor.Main", "-corporate", "-unregister")
				.redirectErrorStream(true).redirectOutput(new File(home, "run.log")).start();
		try {
			// the program says so in a message box and quits when it is closed; it is stopped once
			// the file has stood without the key for two seconds, so no save is cut off
			while (program.isAlive()
					&& (holdsKey(settings) || System.currentTimeMillis() - settings.lastModified() < 2000)) {
				Thread.sleep(200);
			}
		} finally {
			// destroy also ends a program still showing its message box; waitFor lets it finish
			// before the file is read.
			program.destroy();
		}
		program.waitFor();
		assertFalse(holdsKey(settings));
	}
}
