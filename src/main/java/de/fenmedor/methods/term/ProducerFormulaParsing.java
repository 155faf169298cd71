package de.fenmedor.methods.term;

import de.fenmedor.AbstractComponent;
import de.fenmedor.LicenceStatus;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.util.AggregateUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Check and parse formula for producers.
 */
public class ProducerFormulaParsing extends AbstractComponent implements ProducerFormulaParser {

  private Logger logger = Logger.getLogger(getClass().getPackage().getName());

  private boolean valid = true;

  private boolean formulaChanged = false;

  /**
   * Starts empty so the first parsed formula always counts as changed.
   */
  private List lastTokens = Collections.EMPTY_LIST;

  /* List of list of Resources:
   * Resources within one list are connected with or(, the lists with and(
   */
  private final List resourceGroups = new ArrayList();

  /**
   * Constructor
   */
  public ProducerFormulaParsing() {
    if (LicenceStatus.isLicenced()) {
      AggregateUtilities.initFormulaSolver(this);
    }
  }

  /**
   * Checks the syntax of the given producer formula and interprets it into
   * groups of resources.
   *
   * @param source -
   *          the producer the formula belongs to
   * @param formula -
   *          the formula to be parsed
   * @param force -
   *          if true, a changed valid formula alone does not trigger interpretation
   * @param rebuild -
   *          if true, the formula is interpreted again
   * @return parse result error message or success message if syntax is ok
   */
  public String parseFormula(Producer source, String formula, boolean force, boolean rebuild)
          throws FormulaException {
    valid = true;
    // Groups are cleared on every call, so an early return leaves them empty until a later call
    // interprets again.
    resourceGroups.clear();
    if (formula == null) {
      valid = false;
      throw new FormulaException("Got <null> argument", 0, 0);
    }
    String errorMessage = I18N.get("GUI").getString("FormulaEditorControl.good_formula");
    if (formula.trim().equals("")) {
      errorMessage = I18N.get("GUI").getString("FormulaEditorControl.empty_formula");
    }
    // split by "]"
    List rightTokens = new ArrayList();
    if (formula.trim().length() > 0) {
      // Splitting by "]" then "[" yields alternating resource names at even positions and
      // operators at odd positions, e.g. "[A]and([B])" gives A, and(, B, ).
      StringTokenizer rightTokenizer = new StringTokenizer(formula, "]");
      while (rightTokenizer.hasMoreTokens()) {
        String token = rightTokenizer.nextToken();
        rightTokens.add(token);
        logger.log(Level.FINER, "rightTokenizer.nextToken(): {0}", new Object[] {token});
      }
    }

    // split by "["
    List tokenizedStrings = new ArrayList();
    for (int i = 0; i < rightTokens.size(); i++) {
      String rightToken = (String) rightTokens.get(i);
      StringTokenizer leftTokenizer = new StringTokenizer(rightToken, "[");
      while (leftTokenizer.hasMoreTokens()) {
        String token = leftTokenizer.nextToken();
        tokenizedStrings.add(token);
        logger.log(Level.FINE, "leftTokenizer.nextToken(): {0}", new Object[] {token});
      }
    }

    // possible formula strings (without "["):
    // [Resource]
    // [Resource]and(
    // [Resource]or(
    // )and[Resource]or[Resource]...)

    // check general syntax
    if (source.getProcessAllFactor() == null) {
      return I18N.get("GUI").getString("producer_is_incorrect");
    }
    List resources = source.getResources();
    List names = new ArrayList();
    for (int i = 0; i < resources.size(); i++) {
      Resource res = (Resource) resources.get(i);
      names.add(res.getName());
    }
    List missingResources = new ArrayList(names);
    // Only even positions are checked, so the reported position counts tokens, not characters.
    for (int i = 0; i < tokenizedStrings.size(); i += 2) {
      String raw = (String) tokenizedStrings.get(i);
      if (!names.contains(raw)) {
        valid = false;
        return I18N.get("GUI").getString(
                "ProducerFormulaParsing.resourcename_expected_at_pos_{0}", String.valueOf(i));
      }
      // Removes one occurrence per mention; a resource named twice still passes.
      missingResources.remove(raw);
    }

    // syntax: every resource must occur in the formula
    if (missingResources.size() > 0) {
      valid = false;
      return I18N.get("GUI").getString(
              "ProducerFormulaParsing.resource_{0}_must_be_in_formula", (String) missingResources.get(0));
    }

    // syntax: second token is "and(" or "or("
    // syntax: ends with )
    if (tokenizedStrings.size() > 1) {
      String raw = (String) tokenizedStrings.get(1);
      if (!raw.equals("and(") && !raw.equals("or(")) {
        valid = false;
        return I18N.get("GUI").getString(
                "ProducerFormulaParsing.and(_or_or(_expected_at_pos_1");
      }
      raw = (String) tokenizedStrings.get(tokenizedStrings.size() - 1);
      if (!raw.equals(")")) {
        valid = false;
        return I18N.get("GUI")
                .getString("ProducerFormulaParsing.)_expected_at_last_position");
      }
    }
    if (tokenizedStrings.size() > 4) {
      // at least 3 resources
      for (int i = 3; i < tokenizedStrings.size() - 2; i += 2) {
        String raw = (String) tokenizedStrings.get(i);
        if (!raw.equals(")and(") && !raw.equals(")or(")) {
          valid = false;
          return I18N.get("GUI").getString(
                  "ProducerFormulaParsing.)and(_or_)or(_expected_at_pos_{0}", String.valueOf(i));
        }
      }

    }
    formulaChanged = !lastTokens.equals(tokenizedStrings);

    // An empty group list always forces interpretation, since groups are cleared at the start of
    // each call.
    if (resourceGroups.size() == 0
            || (!force && isValid() && formulaChanged || rebuild) && tokenizedStrings.size() >= 3) {
      interpretFormula(source, tokenizedStrings);
    }
    if (formulaChanged) {
      lastTokens = tokenizedStrings;
    }
    return errorMessage;
  }

  private void interpretFormula(Producer source, List tokenizedStrings) {
    source.setHasOr(false);
    List res = source.getResources();
    List group = new ArrayList();
    resourceGroups.clear();
    // A lone resource forms one group with no operator.
    if (tokenizedStrings.size() == 1 && res.size() == 1) {
      group.add(res.get(0));
    } else {
      for (int i = 1; i < tokenizedStrings.size() - 1; i++) {
        if (i % 2 != 0) {
          // if odd then handle next tokens
          String opString = (String) tokenizedStrings.get(i);
          logger.log(Level.FINER, "ProducerFormulaParsing, interpretFormula:opString = " + opString);
          String stringInFirstResource = (String) tokenizedStrings.get(i - 1);
          String stringInSecondResource = ((String) tokenizedStrings.get(i + 1));
          Resource firstResource = null;
          Resource secondResource = null;

          for (int y = 0; y < res.size(); y++) {
            Resource resource = (Resource) res.get(y);

            // A resource matching the first name is never taken as the second, so a resource
            // joined with itself returns without adding groups.
            if (stringInFirstResource.equals(resource.getName())) {
              // first resource
              firstResource = resource;
            } else if (stringInSecondResource.equals(resource.getName())) {
              // second resource
              secondResource = resource;
            }
          }
          if (firstResource == null) {
            logger.log(Level.WARNING, "ProducerFormulaParsing, interpretFormula: "
                    + "first resource is null for producer: " + source + "and string "
                    + stringInFirstResource);
            return;
          }
          if (secondResource == null) {
            return;
          }
          if (!group.contains(firstResource)) {
            group.add(firstResource);
          }

          // An and( closes the current group; or( keeps adding to it, so groups are OR sets joined
          // by AND.
          if (opString.contains("and(")) {
            logger.log(Level.FINER, "ProducerFormulaParsing, interpretFormula:and-case");
            resourceGroups.add(group);
            group = new ArrayList();
          } else if (opString.contains("or(")) {
            logger.log(Level.FINER, "ProducerFormulaParsing, interpretFormula:or-case");
            source.setHasOr(true);
          } else {
            logger.log(Level.WARNING, "ProducerFormulaParsing, interpretFormula:"
                    + ", unknown operator");
            return;
          }
          if (!group.contains(secondResource)) {
            group.add(secondResource);
          }
        }
      }
    }
    // The last open group is always appended, even if empty.
    resourceGroups.add(group);
  }

  /**
   * Getter for formula validation status
   *
   * @return false iff the input string is not a valid formula
   */
  public boolean isValid() {
    return valid;
  }

  /**
   * Getter for list of list of resources
   *
   * @return the resourceGroups
   */
  public List getResourceGroups() {
    return resourceGroups;
  }
}
