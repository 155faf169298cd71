package de.fenmedor.methods.term.grammar;

import de.fenmedor.i18n.I18N;

/**
 * Thrown by the token manager when the input holds a character no token starts with.
 */
public class ParseException2 extends RuntimeException {

  /**
   * Only eofSeen, curChar and errorColumn reach the message; the other arguments are not kept.
   */
  public ParseException2(boolean eofSeen, int lexState, int errorLine, int errorColumn,
      String errorAfter, char curChar, int reason) {
    // When input ended, "<EOF>" is shown in place of the character.
    super(I18N.get("Errors").getString("FormulaParsing.lexical_error_{0}_at_position_{1}",
        eofSeen ? "<EOF>" : String.valueOf(curChar), errorColumn));
  }
}
