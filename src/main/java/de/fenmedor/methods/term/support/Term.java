package de.fenmedor.methods.term.support;

/**
 * The description of one function of the formula language, as the term browser lists it.
 */
public interface Term {

  String getName();

  String getCategory();

  /**
   * @return the call form, e.g. "max()"
   */
  String getSignature();

  String getHtmlDescription();

  /**
   * @return true, if the function can be typed in a formula
   */
  boolean isFormulaFunction();
}
