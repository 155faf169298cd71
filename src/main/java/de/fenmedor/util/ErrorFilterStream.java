package de.fenmedor.util;

import de.fenmedor.i18n.I18N;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Output stream placed in front of stderr. All output is passed on to the
 * wrapped stream; lines that do not match one of the ignore patterns
 * (font warnings, stack trace frames, ...) are additionally reported
 * to the error handler.
 * <p>
 * The byte buffer is allocated once and reused; the char buffer is replaced by a larger one
 * when the pending text does not fit.
 */
public class ErrorFilterStream extends OutputStream {

    /**
     * Compiled once from ignorePatterns; group 1 holds the ignored lines, group 2 the next line
     * that is reported.
     */
    private final Pattern filterPattern;

    /** buffers for the pending output, kept until a flush. */
    private final ByteBuffer byteBuffer = ByteBuffer.allocate(2000);
    /**
     * Holds decoded text plus any unmatched rest kept from the previous flush, so a partial line
     * survives until the next one.
     */
    private CharBuffer charBuffer = CharBuffer.allocate(1000);

    /**
     * Reused for every flush via reset, so flush is not safe to call from several threads at once.
     */
    private final Matcher matcher;

    /**
     * Each entry is matched anywhere after a lazy line prefix, so they need no leading ".*".
     */
    static final String ignorePatterns[] = {"java\\[.*Font.*claims",
                                            "\\sat\\s[\\.\\$\\w/@]+\\(.*:\\d+\\)",
                                            "\\sat\\s[\\.\\$\\w/@]+\\(Unknown Source\\)",
                                            ".*apple.awt. zzz EventQueueExceptionHandler Caught Throwable.*"
                                            };

    private boolean hasData = false;

    // guards against re-entrant writes while an error is being reported.
	private int nesting = 0;

	/**
	 * Reports from inside flush run with nesting raised, so their own stderr output is dropped
	 * instead of recursing.
	 */
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());

	private final OutputStreamWriter writer;

	public ErrorFilterStream(OutputStream other)
	{
		// Uses the platform default charset, as does the byte-to-String decoding in flush.
		this.writer = new OutputStreamWriter(other);

		filterPattern = buildPattern();
		matcher = filterPattern.matcher("");
	}

	/**
	 * Build the regular expression from all the patterns.
	 */
	private final Pattern buildPattern() {
        StringBuffer b = new StringBuffer();

        b.append("(");          // group 1: lines matching one of the ignore patterns.
        // With MULTILINE, ^ and $ match at each line break, so every alternative covers exactly
        // one whole line.
        b.append("(?:^.*?");  // lazy prefix before the pattern
        b.append("(?:");
        for (int i=0; i < ignorePatterns.length; ++i)
        {
            if(i != 0)
                b.append("|");
            b.append(ignorePatterns[i]);
        }
        b.append(")");
        b.append(".*?$)");       // lazily up to the end-of-line anchor.
        // Zero or more ignored lines, so group 1 can be empty while group 2 still holds a line.
        b.append("*)");         // repeated for consecutive lines.
        b.append("(");  // group 2: the following line
        b.append(".*$");  // end anchor: $ includes the end of the current line in the match.
        b.append(")?");

        return Pattern.compile(b.toString(), Pattern.MULTILINE );
    }

    @Override
    public void write(byte[] b, int off, int len)
    {
    	// Writes made while an error is being reported are discarded, not buffered.
    	if(nesting > 0)
    		return;

   		this.byteBuffer.put(b, off, len);

        if( len > 0)
            hasData = true;
    }

    @Override
    public void write(byte[] b) throws IOException {
    	if(nesting > 0)
    		return;

        this.byteBuffer.put(b);
        if( b.length > 0)
            hasData = true;
    }

    @Override
    public void write(int b)
    {
    	if(nesting > 0)
    		return;

        // Only the low 8 bits of b are kept, per the OutputStream contract.
        this.byteBuffer.put((byte)b);
        hasData = true;
    }

    @Override
    public void flush() throws IOException
    {
        // Nothing new since the last flush: leftover chars in charBuffer stay until more bytes
        // arrive.
        if(byteBuffer.position() == 0)
            return;

        if(!hasData)
            return;

		if(nesting > 0)
			return;

        // transfer the pending bytes to the char buffer
        byteBuffer.flip();
        // Decodes with the default charset; a multi-byte character split across two flushes is
        // decoded wrongly.
        String tmp = new String(byteBuffer.array(), byteBuffer.arrayOffset(), byteBuffer.limit());
        byteBuffer.clear();
        // Grows the char buffer if the kept rest plus the new text do not fit.
        if(charBuffer.remaining() < tmp.length()) {
            CharBuffer larger = CharBuffer.allocate(charBuffer.position() + tmp.length());
            charBuffer.flip();
            larger.put(charBuffer);
            charBuffer = larger;
        }
        charBuffer.put(tmp);

        charBuffer.flip();

        // Hunt for matches. Begin with the first char in buffer.
        matcher.reset(charBuffer);
        // lookingAt matches from the buffer start only, so each turn consumes one block of ignored
        // lines plus one following line.
        while(matcher.lookingAt()) {

            String g1 = matcher.group(1);
            // Group 2 is optional; this assumes it took part in the match, otherwise group returns
            // null.
            String g2 = matcher.group(2).trim();

            // don't act on empty matches
            if((g2.length() == 0) && (g1.length() == 0))
            {
                // force a read for continuing
                if(matcher.end() >= charBuffer.limit()) {
                    charBuffer.position(charBuffer.limit());  // read all buffer
                    break;
                }
                // A blank line: skip it and go on with the following lines.
                charBuffer.position( matcher.end() + 1 ); // read up to error message
                charBuffer.compact();
                charBuffer.flip();
                matcher.reset(charBuffer);
                continue;
            }

            // Ignored and reported lines alike are passed on to the wrapped stream.
            writer.write(matcher.group());
            writer.write("\n");

            // report the line that was not filtered out.
            if(g2.length() > 0) {
            	try {
            		nesting++;
					// With the developer property set to any non-empty value, lines are only noted
					// at INFO and never reach the error handler.
					final String property = System.getProperty("developer");
					if(property != null && property.length() > 0) {
						logger.log(Level.INFO, "version for developers");
					}
                    else if(isKnownBug(g2))
                    {
                        logger.log(Level.INFO,
                            I18N.get("Errors").getString("ErrorFilter.exceptionalBug_{0}", g2));
                    }
                    else
                    	LogConfigurator.getErrorHandler().systemError(
                    			"ErrorFilter.Error_On_Syserr_{0}", g2, null);
            	}finally {
	            	// Must run even if reporting throws, or every later write would be dropped.
	            	nesting--;
            	}
            }

            if(matcher.end() >= charBuffer.limit())
                charBuffer.clear();
            else
            {
                // Skips the line terminator after the match; compact moves the rest to index 0 and
                // flip makes it readable again.
                charBuffer.position( matcher.end() + 1 );
                charBuffer.compact();
            }

            charBuffer.flip();
            matcher.reset(charBuffer);

        }

        // keep the unprocessed rest for the next flush
        charBuffer.compact();
        // hasData is cleared only after a full pass, so an exception leaves it set for a retry.
        writer.flush();
        hasData = false;
    }

	private boolean isKnownBug(String errMessage) {
		// Prefix match only; a message with leading text before these phrases is reported as an
		// error.
		final String startingWith[] =
			{ "Exception in thread \"Image Fetcher",
			  "java.lang.OutOfMemoryError: Java heap space",
			  "sid renewal"
			};
		boolean known = false;
		for(int i = 0; i < startingWith.length; ++i) {
			final String prefix = startingWith[i];
			if(errMessage != null && errMessage.startsWith(prefix)) {
				known = true;
				break;
			}
		}
		return known;
	}

	/**
	 * Flushes pending text first so the last lines still reach the wrapped stream.
	 */
	@Override public void close() throws IOException {
        flush();
        writer.close();
    }

}
