package de.fenmedor.methods.term.grammar;

/**
 * One token of a formula: its kind (see {@link ParserConstants}), its text and its place.
 */
public class Token {

  public int kind;

  public String image;

  public int beginLine;

  public int beginColumn;

  public int endLine;

  public int endColumn;

  /**
   * Position of the token's first character in the formula, counted from 1.
   */
  public int offset;

  /**
   * Position of the token's first character in the formula, counted from 1 (as offset).
   */
  public int column;

  /**
   * Number of characters of the token.
   */
  public int length;

  /**
   * Link to the following token; newToken leaves it null.
   */
  public Token next;

  /**
   * Sets only the kind; image, positions and next keep their defaults (null and 0).
   */
  public static Token newToken(int ofKind) {
    Token t = new Token();
    t.kind = ofKind;
    return t;
  }

  @Override
  public String toString() {
    return image;
  }
}
