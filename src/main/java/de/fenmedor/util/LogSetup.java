/*
 * Routes java.util.logging output and System.err into an in-memory buffer plus an optional
 * secondary stream, and applies per-logger levels read from a resource bundle. The first configure
 * call swaps System.err for a filtered stream over a shared tee stream, then adds a flushing
 * StreamHandler over that tee to the root logger. Later calls reuse the static buffer, tee and
 * handler. getLogText and clearLog flush that handler before reading or emptying the buffer.
 */
package de.fenmedor.util;

import de.fenmedor.Log;
import de.fenmedor.i18n.I18N;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.apache.commons.io.output.NullOutputStream;

/**
 * Central utility class for encapsulating configuration of java.util.logging.
 * logSetup implements some debugging helper functions. It redirects ALL output
 * from system.err (e.g. stacktrace) and prepends all output with severity and
 * logger name. The output of all log requests is buffered and, depending on the
 * system property 'de.fenmedor.debugfile', also written to a file.
 * 
 * 
 */
@SuppressWarnings("all")
public class LogSetup {
	private static Log currentErrorHandler = new DefaultErrorHandler();

	/**
	 * Starts with room for 100000 bytes but can grow past it; getLogText trims it back to the last
	 * 50000 bytes.
	 */
	private static final ByteArrayOutputStream logBuffer = new ByteArrayOutputStream(100000);
	private static PrintStream logPrintStream;
	private static TeeOutputStream teeStream;
	/**
	 * Set only by the first configure call. While null, the streams are not redirected, and
	 * getLogText and clearLog skip the flush.
	 */
	private static Handler logHandler;

	/**
	 * Redirect standard error output. Prepend all log messages with severity and
	 * logger name. Logs the current minimal log level.
	 */
	public Properties configure(final Logger theLogger, final ResourceBundle logBundle) {
		if (logHandler == null) {
			// Must run before createHandler, which builds its handler over the teeStream set here.
			redirectStreams();
		}

		final String levelStr = System.getProperty("de.fenmedor.debug");
		final Level loglevel = parseLevel(levelStr);
		final Formatter formatter = new java.util.logging.Formatter() {
			@Override
			public String format(final LogRecord rec) {
				final StringBuffer sb = new StringBuffer();
				sb.append(rec.getLevel().getName());
				sb.append(' ');
				// Pads the level name and one space to eight columns: INFO gets four trailing
				// spaces, while WARNING plus its space already fills eight.
				while (sb.length() < 8) {
					sb.append(' ');
				}
				sb.append(rec.getLoggerName());
				sb.append(" \t"); // insert tab
				final Object[] params = rec.getParameters();
				String msg = rec.getMessage();
				if (params != null) {
					// Placeholders are filled only when parameters exist, so Value {0} with [5]
					// becomes Value 5; without parameters the braces stay as written.
					final MessageFormat fmt = new MessageFormat(msg);
					msg = fmt.format(params);
				}
				sb.append(msg);
				if (!msg.endsWith("\n")) {
					sb.append('\n');
				}
				final Throwable exception = rec.getThrown();
				if (exception != null) {
					final StringWriter sw = new StringWriter(1000);
					exception.printStackTrace(new PrintWriter(sw));
					sb.append(sw.getBuffer());
					sb.append('\n');
				}
				return sb.toString();
			}
		};
		// On later calls logHandler is already a root handler, so it takes the new formatter and
		// level here. On the first call it is created just after, with the same formatter and
		// level.
		applyToRootHandlers(formatter, loglevel);
		if (logHandler == null) {
			logHandler = createHandler(formatter, loglevel);
		}

		final Properties appProperties = loadBundleProperties(theLogger, logBundle);

		// a logger declared below the debug level gets the debug level
		if (levelStr != null) {
			final String loggerName = theLogger.getName();
			// getString throws MissingResourceException if the bundle has no LOGLEVEL entry for
			// this logger, and Level.parse throws on an unknown name.
			final Level declaredLoggerLevel = Level.parse(logBundle.getString("LOGLEVEL." + loggerName));
			// A lower intValue is finer: declared FINEST (300) with debug fine (500) becomes FINE,
			// while declared WARNING is left as is.
			if (declaredLoggerLevel.intValue() < loglevel.intValue()) {
				theLogger.setLevel(loglevel);
			}
		}

		theLogger.log(Level.INFO, I18N.get("Errors").getString("Logging.just_configured_minLevel_is_{0}", loglevel));
		return appProperties;
	}

	private static final Properties loadBundleProperties(final Logger theLogger, final ResourceBundle logBundle) {
		final Properties appProperties = new Properties();
		// with more intelligence one could choose to copy only relevant
		// properties
		for (final Enumeration keys = logBundle.getKeys(); keys.hasMoreElements();) {
			final String key = (String) keys.nextElement();
			// Each LOGLEVEL.<name> entry sets that named logger's level; every other key is copied
			// into the returned properties.
			if (key.startsWith("LOGLEVEL.")) {
				final String logPath = key.substring("LOGLEVEL.".length());
				final String logLevel = logBundle.getString(key);
				final Level logParsedLevel = Level.parse(logLevel);
				theLogger.finer("Setting logger of " + logPath + " to " + logLevel);
				Logger.getLogger(logPath).setLevel(logParsedLevel);
			} else {
				appProperties.put(key, logBundle.getObject(key));
				theLogger.finer("copying " + key);
			}
		}
		return appProperties;
	}

	private static final Level parseLevel(final String levelStr) {
		// Matches exact lowercase text: null gives INFO, and anything unlisted, such as FINE,
		// gives Level.ALL.
		return levelStr == null ? Level.INFO
				:
				levelStr.equals("fine") ? Level.FINE
						: levelStr.equals("finer") ? Level.FINER
								: levelStr.equals("finest") ? Level.FINEST
										: levelStr.equals("info") ? Level.INFO
												: levelStr.equals("config") ? Level.CONFIG
														: levelStr.equals("warning") ? Level.WARNING
																: levelStr.equals("severe") ? Level.SEVERE
																		: levelStr.equals("off") ? Level.OFF : Level.ALL;
	}

	private static final void applyToRootHandlers(final Formatter formatter, final Level minLevel) {
		final Handler[] handlers = Logger.getLogger("").getHandlers();
		for (int i = 0; i < handlers.length; i++) {
			// switch off the console handler
			if (handlers[i] instanceof ConsoleHandler) {
				// Console handlers are turned off rather than reformatted; every other root
				// handler takes the given level and formatter.
				handlers[i].setLevel(Level.OFF);
			} else {
				handlers[i].setLevel(minLevel);
				handlers[i].setFormatter(formatter);
			}
		}
	}

	private static final Handler createHandler(final Formatter formatter, final Level minLevel) {
		final Handler rc = new StreamHandler(teeStream, formatter) {
			@Override
			public void publish(final LogRecord rec) {
				super.publish(rec);
				// Flushing after each record keeps the buffer current for getLogText.
				flush();
			}

			@Override
			public void close() {
				// Only flushes, so closing this handler leaves the shared tee stream open, unlike
				// StreamHandler.close.
				flush();
			}
		};
		rc.setLevel(minLevel);
		Logger.getLogger("").addHandler(rc);
		return rc;
	}

	private static final void redirectStreams() {
		logPrintStream = System.err;
		// The tee starts with the original System.err as its secondary; the branches below may
		// replace it.
		teeStream = new TeeOutputStream(logBuffer, logPrintStream);
		// Autoflush, so each println on System.err is passed straight on to the filter.
		System.setErr(new PrintStream(new ErrorStreamFilter(teeStream), true));

		final String filename = System.getProperty("de.fenmedor.debugfile");
		if (filename == null) {
			// without a debug file the output is only buffered
			logPrintStream = new PrintStream(new NullOutputStream());
			teeStream.setSecondary(logPrintStream);
		} else if (filename.length() > 0) {
			try {
				logPrintStream = new PrintStream(new FileOutputStream(filename), false);
				teeStream.setSecondary(logPrintStream);
			} catch (final FileNotFoundException e) {
				// If the file cannot be opened, the message goes to System.out and the secondary
				// stays the original System.err.
				System.out.println(
						(I18N.get("Errors").getString("couldnt_redirect_error_messages_{0}", e.getLocalizedMessage())));
			}
		} else {
			// An empty file name keeps the original System.err as the secondary.
			teeStream.setSecondary(logPrintStream);
		}
	}

	public static String getLogText() {
		if (logHandler != null) {
			logHandler.flush();
		}
		final int size = LogSetup.logBuffer.size();
		// keep only the last 50000 bytes of the buffer
		if (size > 50000) {
			final byte[] b = LogSetup.logBuffer.toByteArray();
			LogSetup.logBuffer.reset();
			// With size 80000, bytes 30000 through 79999 are written back into the emptied buffer.
			LogSetup.logBuffer.write(b, size - 50000, 50000);
		}

		final String rc;
		// size is read before trimming, but any positive size leaves content behind, so the test
		// still holds.
		if (size > 0) {
			rc = LogSetup.logBuffer.toString();
		} else {
			rc = (I18N.get("GUI").getString("Logging.Empty.Log"));
		}
		return rc;
	}

	public static void clearLog() {
		if (logHandler != null) {
			logHandler.flush();
		}
		// The flush pushes pending handler output into the buffer first, so the reset clears it as
		// well.
		LogSetup.logBuffer.reset();
	}

	public static Log getErrorHandler() {
		return LogSetup.currentErrorHandler;
	}

	/**
	 * Set a new error handler.
	 * 
	 */
	public static void setErrorHandler(final Log handler) {
		// The handler is stored as given, with no null check; getErrorHandler returns it.
		LogSetup.currentErrorHandler = handler;
	}
}
