package de.fenmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.gui.ScreenState;
import de.fenmedor.methods.licence.LicenceVersions;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job: the program starts through Main and opens its main window with the menu bar, and the
 * project file given on the command line (run under Xvfb).
 */
public class MainStartTest {

	@Test(timeout = 180000)
	public void startOpensTheMainWindowWithMenus() throws Exception {
		String town = new File(getClass().getResource("town.xml").toURI()).getPath();
		Main.main(new String[] { "-corporate", "-no_update", town });

		JFrame frame = null;
		// Polls up to 60 s for a visible frame with a menu bar, since the window can appear after
		// main returns.
		for (int i = 0; i < 600 && frame == null; i++) {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof JFrame && f.isVisible() && ((JFrame) f).getJMenuBar() != null) {
					frame = (JFrame) f;
				}
			}
			if (frame == null) {
				Thread.sleep(100);
			}
		}
		assertNotNull("no main window with a menu bar", frame);
		final JFrame mainWindow = frame;
		final JMenuBar[] bar = new JMenuBar[1];
		// The menu bar is read on the event thread.
		SwingUtilities.invokeAndWait(() -> bar[0] = mainWindow.getJMenuBar());
		assertTrue("menus: " + bar[0].getMenuCount(), bar[0].getMenuCount() >= 6);
		assertEquals("File", bar[0].getMenu(0).getText());
		assertTrue(bar[0].getMenu(0).getItemCount() > 0);

		// without a licence the program runs as the demo edition
		assertEquals(LicenceVersions.demoVersion, LicenceVersions.getVersion());
		// -corporate keeps the settings in a file of the user's home, created when missing
		assertTrue(new File(ModelerSettings.getSettingsDirectory(), "settings.xml").isFile());

		// the project file argument is loaded at start
		String name = null;
		// Up to 30 s more for the project given on the command line.
		for (int i = 0; i < 300 && !"Town".equals(name); i++) {
			Thread.sleep(100);
			name = ScreenState.getInstance().getModel().getProject().getName();
		}
		assertEquals("Town", name);
	}
}
