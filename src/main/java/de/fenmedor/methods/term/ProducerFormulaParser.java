package de.fenmedor.methods.term;

import de.fenmedor.model.elems.Producer;

import java.util.List;

/**
 * Checks the formula of a producer, which joins its resources with "and(" and "or(", and groups
 * the resources accordingly.
 */
public interface ProducerFormulaParser {

  /**
   * @return the result message of the check
   */
  String parseFormula(Producer source, String formula, boolean force, boolean rebuild)
      throws FormulaException;

  /**
   * @return false if the last formula checked is not valid
   */
  boolean isValid();

  /**
   * @return the groups (lists) of resources of the last formula: resources within a group are
   *         alternatives (or), the groups are all needed (and)
   */
  List getResourceGroups();
}
