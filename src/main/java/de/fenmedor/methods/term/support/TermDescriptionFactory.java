/*
 * Builds a catalogue of term descriptors from two resource bundles: the term bundle maps each term
 * key to a class name, and the description bundle supplies the category list and the texts. The
 * constructor fills a list sorted by name, a name index and per-category lists in one pass. The
 * getters then hand out these structures, and getDescription reads texts straight from the shared
 * description bundle.
 */
package de.fenmedor.methods.term.support;

import de.fenmedor.i18n.I18N;
import de.fenmedor.i18n.ResourceMessageBundle;
import de.fenmedor.methods.term.FormulaGrammar;

import gnu.regexp.RE;
import gnu.regexp.REException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory that loads the text for descriptions, examples and so on.
 */
public class TermDescriptionFactory {

  /** locale-dependent ResourceBundle for the descriptions */
  public static final de.fenmedor.i18n.ResourceMessageBundle descriptions
  = new ResourceMessageBundle("de.fenmedor.methods.term.term_description");

  private final Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

  /**
   * Category names from the description bundle, shifted one slot right so that index 0 holds the
   * empty category, which lists every term.
   */
  private final String[] categories;

  private final List descriptorList = new ArrayList();

  private final Map descriptorsByName;

  /**
   * Maps a category name to its descriptors; the key "" collects every descriptor, whatever its
   * own category.
   */
  private final Map descriptorsByCategory = new HashMap();

  private RE formulaPattern;

  public TermDescriptionFactory() {
    super();
    descriptorsByName = new HashMap();
    String[] realCategories = descriptions.getStringArray("categories");
    categories = new String[realCategories.length + 1];
    System.arraycopy(realCategories, 0, categories, 1, realCategories.length);
    categories[0] = "";
    ResourceBundle methods = ResourceBundle.getBundle("de.fenmedor.methods.term.term");
    for (Enumeration i = methods.getKeys(); i.hasMoreElements();) {
      String curKey = (String) i.nextElement();
      boolean formula = isFormulaName(curKey);
      // May be null when the class named in the bundle cannot be loaded; loadClass logs the error
      // and the descriptor is still registered.
      Class curType = loadClass(methods.getString(curKey));
      TermDescriptor curDescr = new TermDescriptor(curKey, curType, formula);
      descriptorList.add(curDescr);
      descriptorsByName.put(curKey, curDescr);
      String category = curDescr.getCategory();

      List categoryList = (List) descriptorsByCategory.get(category);
      if (categoryList == null) {
        categoryList = new ArrayList();
        descriptorsByCategory.put(category, categoryList);
      }
      categoryList.add(curDescr);

      // A term with an empty category already went into the "" list above, so this guard keeps it
      // from being added there twice.
      if (!"".equals(category)) {
        categoryList = (List) descriptorsByCategory.get("");
        if (categoryList == null) {
          categoryList = new ArrayList();
          descriptorsByCategory.put("", categoryList);
        }
        categoryList.add(curDescr);
      }
    }
    Comparator c = new Comparator() {

      public int compare(Object o1, Object o2) {
        return ((TermDescriptor) o1).getName().compareTo(((TermDescriptor) o2).getName());
      }

    };
    // Only categories named in the bundle, plus "", get sorted; a list for a category that a term
    // declares but the bundle does not name keeps its insertion order.
    for (int i = 0; i < categories.length; i++) {
      List termList = (List) descriptorsByCategory.get(categories[i]);
      if (termList != null) {
        Collections.sort(termList, c);
      }
    }
    Collections.sort(descriptorList, c);
  }

  private final boolean isFormulaName(final String term_name) {
    // A key counts as a formula function only if it matches the whole pattern, anchored with ^ and
    // $, and is neither one of the four listed keys nor a name in FormulaGrammar.UNITS.
    return getFormulaPattern().getMatch(term_name) != null
        && !("variable".equals(term_name)
            || "const".equals(term_name)
            || "procallif".equals(term_name)
            || "procalldynamical".equals(term_name) || FormulaGrammar.UNITS
            .contains(term_name));
  }

  public String[] getCategories() {
    return categories;
  }

  public String getDescription(String name) {
    if ("".equals(name)) {
      return I18N.get("GUI").getString("TermDescriptionFactory.emptyName");
    }
    return descriptions.getString(name);
  }

  public List getDescriptors() {
    return descriptorList;
  }

  public List getDescriptorsByCategory(String category) {
    List result = (List) descriptorsByCategory.get(category);
    // An unknown category yields the immutable Collections.EMPTY_LIST rather than null.
    if (result == null) {
      result = Collections.EMPTY_LIST;
    }
    return result;
  }

  public TermDescriptor getDescriptor(String term_name) {
    return (TermDescriptor) descriptorsByName.get(term_name);
  }

  /**
   * get the regex pattern for pattern matching on the user String
   */
  private final RE getFormulaPattern() {
    if (formulaPattern != null) {
      return formulaPattern;
    }
    try {
      // If compiling fails, the error is logged and the field stays null, so the next call tries
      // again.
      formulaPattern = new RE("^" + FormulaGrammar.TOKEN_PATTERNS[5] + "$");

    } catch (REException e) {
      logger.log(Level.SEVERE, I18N.get("Errors").getString(
          "FormulaEditorControl.init.error"), e);
    }
    return formulaPattern;
  }

  private Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      logger.log(Level.SEVERE, I18N.get("Errors").getString(
          "FormulaParsing.initialize_error"), e);
    }
    // Reached only after ClassNotFoundException; other errors thrown by Class.forName propagate to
    // the caller.
    return null;
  }

}
