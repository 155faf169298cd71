/*
 * Buffers bytes written to it until flush, decodes them and walks the text one line at a time with
 * a combined regular expression, echoing each line plus a newline to the wrapped stream. A line
 * containing any of the filterPatterns lands in group 1 and is only echoed. Any other non-blank
 * line lands in group 2 and is also reported, through the logger or the error handler. While
 * reporting, suppressDepth is raised so writes and flushes reaching this stream are dropped. Text
 * reaches the wrapped stream only on flush or close.
 */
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

public class ErrorStreamFilter extends OutputStream {
  /**
   * Each entry is a regex fragment searched for anywhere within a line; buildFilterPattern joins
   * them as alternatives.
   */
  static final String[] filterPatterns = {
  "java\\[.*Font.*claims",
  "\\sat\\s[\\.\\$\\w/]+\\(" + ".*:\\d+\\)",
  "\\sat\\s[\\.\\$\\w/]+\\(Unknown " + "Source\\)",
  ".*apple.awt." + " zzz EventQueueExceptionHandler Caught Throwable.*", };
  private final OutputStreamWriter writer;
  private final Pattern filterPattern;
  private final Matcher filterMatcher;
  /**
   * Everything written between two flushes must fit in 2000 bytes; otherwise put overflows. The
   * char buffer grows when the decoded text does not fit.
   */
  private final ByteBuffer byteBuffer = ByteBuffer.allocate(2000);
  private CharBuffer charBuffer = CharBuffer.allocate(1000);
  private boolean hasPendingText = false;
  /**
   * Counts nested reporting sections; above zero, all writes and flushes are ignored.
   */
  private int suppressDepth = 0;

  private Logger logger = Logger.getLogger( getClass().getPackage().getName());
  
  

  public ErrorStreamFilter(OutputStream errorSink) {
    writer = new OutputStreamWriter(errorSink);
    filterPattern = buildFilterPattern();
    filterMatcher = filterPattern.matcher("");
  }

  /**
   * Builds ((?:^.*?(?:p1|p2|...).*?$)*)(.*$)? in MULTILINE mode. Matched with lookingAt from the
   * buffer start, group 1 takes the first line if it contains a fragment, and group 2 is then
   * empty because the match stands just before the newline. Otherwise group 1 is empty and group 2
   * takes the whole first line.
   */
  private final Pattern buildFilterPattern() {
    StringBuffer patternBuf = new StringBuffer("(");
    boolean isFirst = true;
    patternBuf.append("(?:^.*?");
    patternBuf.append("(?:");
    for (int i = 0; i < filterPatterns.length; i++) {

      if (!isFirst) {
        patternBuf.append("|");
      }
      isFirst = false;
      patternBuf.append(filterPatterns[i]);
    }
    patternBuf.append(")");
    patternBuf.append(".*?$)");
    patternBuf.append("*");
    patternBuf.append(")(");

    patternBuf.append(".*$");
    patternBuf.append(")?");
    
    return Pattern.compile(patternBuf.toString(), Pattern.MULTILINE);
  }

  public void write(byte[] bytes, int start, int length) {
    if (suppressDepth > 0)
      return;
    byteBuffer.put(bytes, start, length);
    if (length > 0)
      hasPendingText = true;
  }

  public void write(byte[] bytes) throws IOException {
    if (suppressDepth > 0) {
      return;
    }
    byteBuffer.put(bytes);
    if (bytes.length > 0)
      hasPendingText = true;
  }

  public void write(int b) {
    if (suppressDepth > 0)
      return;
    byteBuffer.put((byte)b);
    hasPendingText = true;
  }

  public void flush() throws IOException {
    // Skips when nothing is buffered or while a report is being made, so a flush from inside the
    // reporting code does not re-enter the loop below.
    if ((byteBuffer.position() == 0) || (!hasPendingText) || suppressDepth > 0) {
      return;
    }
    byteBuffer.flip();
    // Decoded with the platform default charset.
    String translatedStr = new String(byteBuffer.array(), byteBuffer.arrayOffset(), byteBuffer.limit());
    byteBuffer.clear();
    // Grows to hold the text left from earlier flushes plus the new text. For example, 200 chars
    // kept with 800 remaining and 900 new chars gives a 1100-char buffer.
    if (translatedStr.length() > charBuffer.remaining()) {
      CharBuffer larger = CharBuffer.allocate(charBuffer.position() + translatedStr.length());
      charBuffer.flip();
      larger.put(charBuffer);
      charBuffer = larger;
    }
    charBuffer.put(translatedStr);
    charBuffer.flip();
    filterMatcher.reset(charBuffer);
    boolean found = true;
    // lookingAt always succeeds because the pattern can match empty, so the loop ends only through
    // the break below.
    while (found && filterMatcher.lookingAt()) {
                
        String exceptionMsg = filterMatcher.group(1);
        String outputStream = filterMatcher.group(2).trim();
        
        // An empty match at the end means no complete content is left: the buffer position moves
        // past it and the loop stops. A blank line before more text is skipped and the loop goes on.
        if( 0 == outputStream.length() && 0 == exceptionMsg.length()){
          if( filterMatcher.end() >= charBuffer.limit()){
            found = false;
            charBuffer.position(charBuffer.limit());
            break;
          }
          charBuffer.position(filterMatcher.end() + 1);
          charBuffer.compact();
          charBuffer.flip();
          filterMatcher.reset(charBuffer);
          continue;
        }
        
        // The whole matched line is echoed whether or not it is reported.
        writer.write(filterMatcher.group());
        
        writer.write("\n");
        if( outputStream.length() > 0){
          try {
            suppressDepth++;
            // With the developer property set to a non-empty value, only a fixed INFO message is
            // logged and the line itself is not reported.
            String debugModeProperty = System.getProperty("developer");
            if( debugModeProperty != null && debugModeProperty.length() > 0){
              logger.log(Level.INFO, "version for developers");
            }else{
              // Lines starting with a known prefix are logged at INFO; all others go to the error
              // handler as system errors.
              if ( isIgnoredError(outputStream)){
                logger.log(Level.INFO, I18N.get("Errors").getString("ErrorFilter.exceptionalBug_{0}", outputStream));
              } else {           
                LogConfigurator.getErrorHandler().systemError( "ErrorFilter.Error_On_Syserr_{0}", outputStream, null);
              }
            }
          }finally{
            suppressDepth--;
          }
        }
        // Drops the handled line and its newline; compact shifts the rest to the front and flip
        // makes it readable for the next match.
        if( filterMatcher.end() >= charBuffer.limit()){
          charBuffer.clear();
        }else{
          charBuffer.position(filterMatcher.end() + 1);
          charBuffer.compact();
        }
        charBuffer.flip();
        filterMatcher.reset(charBuffer);
    }
    
    charBuffer.compact();
    
    writer.flush();
    hasPendingText = false;
  }
  
  /**
   * True when the line starts with one of three fixed prefixes; a null line gives false.
   */
  private boolean isIgnoredError(String error){
    boolean ans = false;
    String[] ignoredErrors = {"Exception in thread \"Image " +
                                  "Fetcher", 
                              "java.lang.OutOfMemoryError: Java " +
                                  "heap space",
                              "sid renewal"};
    
    for (int i = 0; i < ignoredErrors.length; i++) {
      String s = ignoredErrors[i];
      if ( null != error && error.startsWith( s)){
        ans = true;
        break;
      }
    }
    return ans;
  }


  /**
   * Flushes first, so buffered text is matched and echoed before the writer closes.
   */
  public void close() throws IOException {
    flush();
    writer.close();
  }

}
