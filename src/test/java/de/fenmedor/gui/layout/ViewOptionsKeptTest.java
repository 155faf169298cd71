/*
 * Starts the program twice in separate JVMs that share one temporary home. The first run toggles
 * the mini guidance through its registered action and then quits through the quit action. The
 * second run, given any argument, prints the guidance state and exits. The test passes when that
 * printout says false, so the state must have outlived the first process.
 */
package de.fenmedor.gui.layout;

import static org.junit.Assert.assertEquals;

import de.fenmedor.Main;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job: a view option switched off in the window (the mini guidance) is still off after File > Quit
 * and a new start.
 */
public class ViewOptionsKeptTest {

	/** Run in a program of its own: switches the mini guidance and quits, or prints it ("show"). */
	public static void main(String[] args) throws Exception {
		Main.main(new String[] { "-corporate", "-no_update" });
		ScreenState2 screen = null;
		// Waits up to 600 × 100 ms = 60 s for the screen state; screen stays null if it never
		// appears.
		for (int i = 0; i < 600 && (screen = ScreenState.getInstance()) == null; i++) {
			Thread.sleep(100);
		}
		// Gives startup time beyond the moment the screen state exists before the frame is read or
		// toggled.
		Thread.sleep(2000);
		final ScreenState2 s = screen;
		// Any argument selects the reporting run; its content is never looked at.
		if (args.length > 0) {
			System.out.println("mini guidance " + s.getApplicationFrame().isMiniGuidanceVisible());
			// Exits explicitly, because the open window's AWT threads would otherwise keep the JVM
			// running.
			System.exit(0);
		}
		// invokeAndWait makes sure the toggle has finished on the event thread before quit is
		// queued behind it.
		SwingUtilities.invokeAndWait(() -> s.getActionRegistry().getAction("Screenstate.showMiniGuidance")
				.actionPerformed(new ActionEvent(s, ActionEvent.ACTION_PERFORMED, "toggle")));
		SwingUtilities.invokeLater(() -> s.getActionRegistry().getAction("FileDialogue.quit")
				.actionPerformed(new ActionEvent(s, ActionEvent.ACTION_PERFORMED, "quit")));
	}

	private static String run(File home, String... args) throws Exception {
		File log = new File(home, "run.log");
		// Five fixed entries (launcher, home property, -cp, class path, main class), followed by
		// the caller's arguments.
		String[] command = new String[5 + args.length];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-Duser.home=" + home.getPath();
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = ViewOptionsKeptTest.class.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		// Output goes to a log file, so nothing has to drain a pipe while waitFor blocks; the exit
		// code is not checked.
		Process program = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		program.waitFor();
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	@Test(timeout = 240000)
	public void theMiniGuidanceStaysOffAfterARestart() throws Exception {
		File home = Files.createTempDirectory("viewoptions").toFile();
		run(home);
		String shown = run(home, "show");
		assertEquals(shown, true, shown.contains("mini guidance false"));
	}
}
