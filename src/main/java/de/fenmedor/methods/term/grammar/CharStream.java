package de.fenmedor.methods.term.grammar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Character input of the token manager. It keeps the whole text, so it can back up any number of
 * characters and hand out the text of the current token.
 */
public class CharStream {

  private final StringBuilder text = new StringBuilder();

  /** index of the first character of the current token */
  private int tokenBegin = 0;

  /** index of the last character read */
  private int pos = -1;

  /**
   * The whole input is read at construction, and the reader is not closed. On a read error the
   * text read so far is kept without notice.
   */
  public CharStream(Reader in) {
    try {
      char[] buf = new char[1024];
      int n;
      while ((n = in.read(buf)) > 0) {
        text.append(buf, 0, n);
      }
    } catch (IOException e) {
      // what could be read is kept
    }
  }

  public CharStream(InputStream in) {
    this(new InputStreamReader(in));
  }

  /**
   * Starts a new token and returns its first character.
   */
  public char beginToken() throws IOException {
    // The token starts right after the last character read, which backup may have moved back.
    tokenBegin = pos + 1;
    return readChar();
  }

  public char readChar() throws IOException {
    // The end of the text is reported by IOException, not by a sentinel character.
    if (pos + 1 >= text.length()) {
      throw new IOException("end of input");
    }
    return text.charAt(++pos);
  }

  /**
   * Not bounded. Backing up past tokenBegin leaves getImage empty, e.g. tokenBegin 5 and pos 3
   * give substring(5, 5).
   */
  public void backup(int amount) {
    pos -= amount;
  }

  public String getImage() {
    return text.substring(tokenBegin, Math.max(tokenBegin, pos + 1));
  }

  public int getBeginLine() {
    return lineOf(tokenBegin);
  }

  public int getEndLine() {
    return lineOf(pos);
  }

  public int getBeginColumn() {
    return columnOf(tokenBegin);
  }

  public int getEndColumn() {
    return columnOf(pos);
  }

  /**
   * Index of the current token's first character in the whole text, counted from 0.
   */
  public int getBeginOffset() {
    return tokenBegin;
  }

  private int lineOf(int index) {
    int line = 1;
    for (int i = 0; i < index && i < text.length(); i++) {
      if (text.charAt(i) == '\n') line++;
    }
    return line;
  }

  private int columnOf(int index) {
    int column = 1;
    for (int i = 0; i < index && i < text.length(); i++) {
      column = text.charAt(i) == '\n' ? 1 : column + 1;
    }
    return column;
  }
}
