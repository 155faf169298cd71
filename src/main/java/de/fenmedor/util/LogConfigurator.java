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

public class LogConfigurator
{
	/**
	 * Static and replaceable through setErrorHandler; ErrorFilterStream reports through whatever
	 * handler is set at flush time.
	 */
	private static Log errorHandler = new DefaultErrorHandler(); 
	
	/**
	 * Keeps all log output in memory; getLogText trims it to the last 50000 bytes only when
	 * called.
	 */
	private static final ByteArrayOutputStream logBuffer = new ByteArrayOutputStream(100000);
	private static PrintStream errStream;
	private static TeeOutputStream tee;
	private static Handler consoleLogHandler;

	/**
	 * Redirects stderr, configures the log handlers and applies the
	 * settings of the given Resource Bundle.
	 * 
	 * The following propertes are recognized:<ul>
	 * <li><tt>LOGLEVEL.packagename</tt><br>
	 * (the default logger has name "")</li>
	 * </ul>
	 * 
	 * @return a properties sheet with the unrecognized properties.
	 */
	public Properties configure(Logger l, ResourceBundle options)
	{
		// Must come before addTeeHandler, which writes into the tee created here. Once a program
		// run: a further window's start must not wrap the filtered stderr again.
		final boolean first = tee == null;
		if(first)
			redirectStderr();
		
		final String dbg = System.getProperty("de.fenmedor.debug");
		// An unknown value of the debug property yields Level.ALL.
		final Level minLevel = parseLevel(dbg);
		
		Formatter f = new Formatter() 
		{
			public String format(LogRecord record)
			{
				StringBuffer buf = new StringBuffer();
				buf.append(record.getLevel().getName());
				buf.append(' '); 
				while(buf.length() < 8)
					buf.append(' ');
				buf.append(record.getLoggerName());
				buf.append(" \t");
				Object[] parms = record.getParameters();
				String msg = record.getMessage();
				if(parms != null)
					msg = new MessageFormat(msg).format(parms);

				buf.append(msg);
				if(!msg.endsWith("\n"))
					buf.append('\n');
				
		        Throwable thrown = record.getThrown();
		        if (thrown != null) 
		        {
		        	StringWriter sw = new StringWriter(1000);
		            thrown.printStackTrace(new PrintWriter(sw));
		            buf.append(sw.getBuffer());
			        buf.append('\n');
		        }
			
				return buf.toString();
			}
		};
		if(first)
		{
			applyToRootHandlers(f, minLevel);
			consoleLogHandler = addTeeHandler(f, minLevel);
		}
		
		Properties remaining = applyBundle(l, options);
		
		if(dbg != null)
		{
			String logger = l.getName();
			Level optDebugLevel = 
				Level.parse(options.getString("LOGLEVEL." + logger ));
			// Only lowers the logger's verbosity when the bundle setting is finer than the debug
			// minimum.
			if(optDebugLevel.intValue() < minLevel.intValue() )
			{
				// here we overrule the default config
				l.setLevel( minLevel );
			}
		}
		l.log(Level.INFO, 
				I18N.get("Errors").
					getString("Logging.just_configured_minLevel_is_{0}", minLevel));
		return remaining;
	}

	private static final Properties applyBundle(Logger l, ResourceBundle b)
	{
		Properties remaining = new Properties();
    	// enumerate. Set specific logger levels, and copy the remaining properties.
    	for(Enumeration e  = b.getKeys(); e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
    		if(key.startsWith("LOGLEVEL."))
			{
    			String logger = key.substring("LOGLEVEL.".length()); 
				String level = b.getString(key);
				Level l2 = Level.parse(level);
				l.finer("Setting logger of " + logger + " to " + level);
				// Logger.getLogger keeps loggers by weak reference, so a level set here can be
				// lost if nothing else holds the logger.
				Logger.getLogger(logger).setLevel(l2);
			} else 
			{
				// copy all those properties to the configuration.
				remaining.put(key, b.getObject(key));
				l.finer("copying " + key);
			}
		}
        return remaining;
	}

	private static final Level parseLevel(String level)
	{
		return
			    level == null? Level.INFO:
			    level.equals("fine")? Level.FINE:
				level.equals("finer")? Level.FINER:
				level.equals("finest")? Level.FINEST:
				level.equals("info")? Level.INFO:
				level.equals("config")? Level.CONFIG: 
				level.equals("warning")? Level.WARNING:
				level.equals("severe")? Level.SEVERE: 
				level.equals("off")? Level.OFF: Level.ALL;
	}
	
	private static final void applyToRootHandlers(Formatter f, Level minLevel)
	{
		Handler[] h = Logger.getLogger("").getHandlers();
		for(int i=0; i < h.length; ++i)
		{
			if( h[i] instanceof ConsoleHandler )
			{
				// switch off the direct console logging
				h[i].setLevel( Level.OFF );
				continue;
			}

			// set logging levels and formatter on all others (which are not console-stderr)
			h[i].setLevel(minLevel);
			h[i].setFormatter(f);
		}
	}
	
	private static final Handler addTeeHandler(Formatter f, Level minLevel)
	{
		StreamHandler teeHandler = new StreamHandler( tee, f)
 		{
			public void publish(final LogRecord record)
			{
				// Overridden to trigger flush. 
				super.publish(record);
				// StreamHandler buffers, so each record is flushed at once to reach the log
				// buffer.
				flush();
			}
			public void close()
			{
				// Flushes but keeps the tee open, since stderr output still passes through it.
				flush();
			}
		};
		teeHandler.setLevel( minLevel );
		Logger.getLogger("").addHandler(teeHandler);
		return teeHandler;
	}

	private static final void redirectStderr()
	{
		// Everything written to stderr goes through the error filter into the tee,
		// which copies it into the log buffer and to a second stream.

		errStream = System.err;
		tee = new TeeOutputStream(logBuffer, errStream);
		// Autoflush PrintStream so ErrorFilterStream sees a flush after each println.
		System.setErr(new PrintStream(new ErrorFilterStream(tee), true));
		
		final String logtoStderr = System.getProperty("de.fenmedor.debugfile");
		// Without the debugfile property the second stream is discarded; an empty value keeps the
		// original stderr.
		if(logtoStderr == null)
		{
			// we don't log to stderr, but always to the buffer.
			errStream = new PrintStream(new NullOutputStream());
			tee.setSecondary(errStream);
		} else if(logtoStderr.length() > 0) {
			// log to this file
			try
			{
				errStream = new PrintStream(new FileOutputStream(logtoStderr), false);
				tee.setSecondary(errStream);
			} catch(FileNotFoundException e)
			{
				System.out.println(
						I18N.get("Errors").	getString(
								"couldnt_redirect_error_messages_{0}", e.getLocalizedMessage()));
			}
		} else {
			// log to stderr
			tee.setSecondary(errStream);
		}		
	}

	/**
	 * Retrieves the accumulated log text, limited to the
	 * last 50000 bytes.
	 * @return the log text, or a localized notice if the log is empty
	 */
	public static String getLogText()
	{
		if(consoleLogHandler != null)
			consoleLogHandler.flush();
		
		int size = 0;
		// Size is read before trimming, so the check below still sees it as non-zero after the
		// trim.
		if((size = logBuffer.size()) > 50000)
		{
			// Expire the oldest bytes of the log. 
			byte[] all = logBuffer.toByteArray();
			logBuffer.reset();
			// Keeps the newest 50000 bytes, e.g. of 60000 bytes the first 10000 are dropped.
			logBuffer.write(all, size - 50000, 50000);
		}
			
		String s;
		if( size > 0 )
			s = logBuffer.toString();
		else
			s = I18N.get("GUI").getString("Logging.Empty.Log");
		return s;
	}
	
	public static Log getErrorHandler()
	{
		return errorHandler;
	}

	public static void setErrorHandler(Log handler)
	{
		errorHandler = handler;
	}
}
