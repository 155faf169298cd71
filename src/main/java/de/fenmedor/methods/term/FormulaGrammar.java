package de.fenmedor.methods.term;

import de.fenmedor.Method2;
import de.fenmedor.methods.term.grammar.FormulaParseException;
import de.fenmedor.methods.term.support.TermDescriptionFactory;
import de.fenmedor.model.elems.Factor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Schema of a class that translates a formula string into a tree of Terms.
 */
public interface FormulaGrammar extends Method2 {

  /**
   * Time unit names, ordered from smallest to largest.
   */
  public static final List UNITS = new ArrayList(Arrays.asList("seconds", "minutes", "hours", "days",
      "weeks", "months", "quarters", "halfyears", "years"));

  /**
   * These are the patterns used to split the <i>formula string</i> into single tokens.
   */
  public static final String[] TOKEN_PATTERNS = new String[] { //
      "\\[([^\\[\\]]*)\\]", // variable
      "[\\(\\),]", // simple structure
      "[\\*\\/\\%]", // mul and div
      "[\\+\\-]", // add and sub
      "[0-9]*\\.[0-9]+[Ee][+-]?[0-9]+|[0-9]+[Ee][+-]?[0-9]+|[0-9]*\\.[0-9]+|[0-9]+", // decimal
                                                                                      // number
      "[a-zA-Z][a-zA-Z0-9]*", // char sequence or 1-char
      "\\{([^\\[\\]]*)\\}", // reference
      "\\s+", // whitespace
      "(<=|>=|>|<|==|<>|!=|~=)", // equality and greater-lesser comparison
      "\\^" // power
  };

  /**
   * Builds the term tree for formula string fs, which belongs to factor fac. Syntax errors are
   * thrown as FormulaParseException.
   */
  Term parseFormula(Factor fac, String fs) throws FormulaParseException;

  boolean isStrict();

  /**
   * @return the lookup of the term descriptors
   */
  TermDescriptionFactory getLookup();
}
