package de.fenmedor.util;

import static org.junit.Assert.assertEquals;

import de.fenmedor.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Rule: of an exception written to stderr only the lines that are not stack frames reach the
 * error handler (one bug report each); frames of JDK modules ("java.desktop/...") count as frames.
 */
public class ErrorFilterStreamTest {

	@Test
	public void reportsAnExceptionWithoutItsFrames() {
		// The three lines starting with "\tat " are frames, including those with a module prefix,
		// so only the header line is reported.
		assertEquals(1, reportsFor("Exception in thread \"AWT-EventQueue-0\" java.lang.NullPointerException: x\n"
				+ "\tat de.fenmedor.gui.tools.diagrams.DiagramControl.insertArrow(DiagramControl.java:1852)\n"
				+ "\tat java.desktop/java.awt.Component.processKeyEvent(Component.java:6584)\n"
				+ "\tat java.base/java.security.AccessController.doPrivileged(AccessController.java:399)\n"));
	}

	/** A long error message (more than 1000 characters before one flush) is reported, not thrown. */
	@Test
	public void reportsALongMessage() {
		// 1500 characters in a single flush exceed the 1000-character limit.
		assertEquals(1, reportsFor("java.lang.IllegalStateException: " + "x".repeat(1500) + "\n"));
	}

	/** Writes the text to stderr through the filter and counts the bug reports it gives. */
	private static int reportsFor(String text) {
		final List reported = new ArrayList();
		// The error handler is global; the old one is restored in finally so other tests keep
		// theirs.
		Log before = LogConfigurator.getErrorHandler();
		LogConfigurator.setErrorHandler(new DefaultErrorHandler() {
			@Override
			public void systemError(String errCode, Object parms, Throwable t) {
				reported.add(parms);
			}
		});
		try {
			// What passes the filter goes into a ByteArrayOutputStream that is never read; only
			// the reports count.
			PrintStream err = new PrintStream(new ErrorFilterStream(new ByteArrayOutputStream()), true);
			err.print(text);
			err.flush();
		} finally {
			LogConfigurator.setErrorHandler(before);
		}
		return reported.size();
	}
}
