/*
 * Runs the program's Main in a separate JVM for -help and -version, because those options print
 * and then exit the process. It also parses an argument array in-process to check that file names
 * are split from options. run starts the child with this JVM's launcher and class path, headless
 * AWT and a temporary user.home, and returns the merged output after checking the exit code.
 */
package de.fenmedor.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line of the program: -help and -version print and exit, files come before the
 * options.
 */
public class CommandLineArgsTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private String run(String option, int expectedExit) throws Exception {
		// Uses the running JVM's own launcher so the child gets the same Java and, through
		// java.class.path, the same classes.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(Arrays.asList(java, "-Djava.awt.headless=true",
				"-Duser.home=" + home.getRoot().getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
				"de.fenmedor.Main", option));
		// One merged stream means a single reader drains everything the child prints.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			// Reads to end of stream before waitFor, since a child blocked on a full output pipe
			// would never exit.
			in.transferTo(out);
		}
		// The output is the failure message, so a wrong exit code shows what the program printed.
		assertEquals(out.toString(), expectedExit, p.waitFor());
		return out.toString();
	}

	/** Job: -help prints the options and exits. */
	@Test(timeout = 120000)
	public void helpPrintsTheOptions() throws Exception {
		String out = run("-help", 0);
		for (String option : new String[] { "-help", "-version", "-htmlexport", "-import_intermediate",
				"-unregister", "-no_update", "-corporate" }) {
			assertTrue(option + " missing in: " + out, out.contains(option));
		}
	}

	/** Job: -version prints the edition and version and exits; with no licence it is the demo. */
	@Test(timeout = 120000)
	public void versionPrintsDemoEditionAndVersion() throws Exception {
		String out = run("-version", 0);
		assertTrue(out, out.contains("Demo edition 6.1"));
	}

	@Test
	public void leadingFilesAreFileArgumentsAndTheRestOptions() {
		// The two names before the first option become file arguments; the rest parse as options,
		// looked up without their dash.
		CommandLineArgs args = new CommandLineArgs(new String[] { "a.fenmedor", "b.xml", "-no_update", "-corporate" });
		assertEquals(Arrays.asList("a.fenmedor", "b.xml"), args.getFileArguments());
		assertTrue(args.getCommandLine().hasOption("no_update"));
		assertTrue(args.getCommandLine().hasOption("corporate"));
	}
}
