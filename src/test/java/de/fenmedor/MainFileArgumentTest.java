package de.fenmedor;

import static org.junit.Assert.assertEquals;

import de.fenmedor.gui.ScreenState;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job: a project file given on the command line is opened at start, whatever its name (run under
 * Xvfb).
 */
public class MainFileArgumentTest {

	@Test(timeout = 180000)
	public void fileNamedLikeAnOptionIsOpened() throws Exception {
		// The name contains "-corporate", so it must still be taken as a file and not as an
		// option.
		File town = new File(Files.createTempDirectory("main").toFile(), "town-corporate.xml");
		Files.copy(new File(getClass().getResource("town.xml").toURI()).toPath(), town.toPath());
		Main.main(new String[] { town.getPath(), "-no_update" });

		String name = null;
		// Polls up to 600 times 100 ms, 60 s, because the project loads after main returns.
		for (int i = 0; i < 600 && !"Town".equals(name); i++) {
			Thread.sleep(100);
			name = ScreenState.getInstance().getModel().getProject().getName();
		}
		assertEquals("Town", name);
	}
}
