/*
 * Parse error for formulas that carries either a plain message or, via the three-argument
 * constructor, the current token, the expected token sequences and the token names, from which
 * getMessage builds a localized text. Expected tokens are grouped into categories, so the reader
 * sees "variable" or "operator" instead of each raw token.
 */
package de.fenmedor.methods.term.grammar;

import de.fenmedor.i18n.I18N;

import java.util.ArrayList;
import java.util.List;

/**
 * Note that the message will not hold any structuring line breaks.
 */
public class FormulaParseException extends Exception {

  protected boolean structured = false;

  public Token position;

  public int[][] expectedTokens;

  public String[] tokenNames;

  protected String lineSeparator = System.getProperty("line.separator", "\n"); 


  public FormulaParseException(Token cur, int[][] expectedTokens, String[] tokenImage) {
    super("");
    // Marks the exception so that getMessage builds its text from the token data instead of the
    // empty message passed to super.
    this.structured = true;
    this.position = cur;
    this.expectedTokens = expectedTokens;
    this.tokenNames = tokenImage;
  }

  public FormulaParseException() {
    structured = false;
  }

  public FormulaParseException(String s) {
    super(s);
    structured = false;
  }
  
  public FormulaParseException(String msg, Token t) {
      this(msg);
      this.position = t;
  }

  /**
   * Summarizes the expected tokens as phrases like "variable", "function", "operator" or
   * "number" instead of listing the raw token names.
   */
  @Override
  public String getMessage() {
    if (!structured) {
      return super.getMessage();
    }
    StringBuffer buf = new StringBuffer();
    int maxExpected = 0;
    boolean varFound = false, funcFound = false, opFound = false, nbFound = false;
    List messages = new ArrayList();

    // Each category phrase is added at most once across all sequences, while tokens outside the
    // categories are added by name each time they appear.
    for (int i = 0; i < expectedTokens.length; i++) {
      if (maxExpected < expectedTokens[i].length) {
        maxExpected = expectedTokens[i].length;
      }
      for (int j = 0; j < expectedTokens[i].length; j++) {
        int exp = expectedTokens[i][j];
        if (exp == ParserConstants.VARIABLE || exp == ParserConstants.REFERENCE) {
          if (!varFound) {
            messages.add(I18N.get("Errors").getString("FormulaParsing.variable"));
            varFound = true;
          }
        } else if (exp == ParserConstants.IDENTIFIER) {
          if (!funcFound) {
            messages.add(I18N.get("Errors").getString("FormulaParsing.function"));
            funcFound = true;
          }
        } else if (ParserConstants.PLUS <= exp && exp <= ParserConstants.EQUAL) {
          if (!opFound) {
            messages.add(I18N.get("Errors").getString("FormulaParsing.operator"));
            opFound = true;
          }
        } else if (exp == ParserConstants.NUMBER) {
          if (!nbFound) {
            messages.add(I18N.get("Errors").getString("FormulaParsing.number"));
            nbFound = true;
          }
        } else {
          messages.add(tokenNames[expectedTokens[i][j]]);
        }
      }
    }

    // Joins the items with commas and puts the localized "or" before the last one, e.g. [variable,
    // number, ")"] becomes "variable, number or )" and two items become "a or b".
    for (int i = 0; i < messages.size(); i++) {
      if (i != 0 && i == messages.size() - 1) {
        buf.append(" " + I18N.get("Errors").getString("FormulaParsing.or") + " ");
      }
      else if (i != 0) {
        buf.append(", ");
      }
      buf.append((String) messages.get(i));
    }
    // The position reported is the offset of the token held in position.
    return I18N.get("Errors").getString("FormulaParsing.expected_{0}_at_position_{1}", buf.toString(), position.offset);
  }

}
