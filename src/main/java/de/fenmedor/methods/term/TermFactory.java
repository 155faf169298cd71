/*
 * Builds formula terms by name and searches term trees by class. create resolves a function name
 * through a static TermDescriptionFactory, instantiates the descriptor's class and binds it to a
 * factor; findByClass walks a tree depth-first and reports its hit through the shared static field
 * lastFound.
 */
package de.fenmedor.methods.term;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.term.support.TermDescriptionFactory;
import de.fenmedor.methods.term.support.TermDescriptor;
import de.fenmedor.model.elems.Factor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TermFactory {
  private static Logger logger = Logger.getLogger(TermFactory.class.toString());

  /** Lookup of the term descriptors by function name */
  private static TermDescriptionFactory termLookup = new TermDescriptionFactory();

  // result of the current search by class
  private static Term lastFound = null;

  public static AbstractTerm create(String s, Factor f) {
    AbstractTerm term = null;
    TermDescriptor description = termLookup.getDescriptor(s);
    // Unknown names, descriptors without a class and failed instantiations (which are logged) all
    // yield null.
    if (description == null) return null;
    Class clazz = description.getDescriptorClass();
    if (clazz == null) return null;
    try {
      term = (AbstractTerm) clazz.newInstance();
      // A ProcallIfTerm also keeps the factor in its own procallFactor field, set only when a
      // factor is given.
      if (term instanceof ProcallIfTerm && f != null) {
        ((ProcallIfTerm) term).procallFactor = f;
      }
      if (term != null) term.setFactor(f);
    } catch (InstantiationException ie) {
      logger.log(Level.SEVERE, I18N.get("Errors").getString("FormulaParsing.term_instantiation_error"), ie);
    } catch (java.lang.IllegalAccessException iae) {
      logger.log(Level.SEVERE, I18N.get("Errors").getString("FormulaParsing.term_instantiation_error"), iae);
    }
    return term;
  }

  public static TermDescriptor lookup(String func) {
    return termLookup.getDescriptor(func);
  }

  public static Term findByClass(Term term, Class clazz) {
    lastFound = null;
    return searchByClass(term, clazz);
  }

  private static Term searchByClass(Term term, Class clazz) {
    // Only the exact class matches, not subclasses; the result of the recursive call is ignored,
    // and the hit is read back from lastFound, which also keeps the loop from descending into
    // later siblings.
    if (term.getClass() == clazz) {
      lastFound = term;
      return term;
    }
    Term[] children = term.getArgs();
    if (children == null) {
      return lastFound;
    }
    for (int i = 0; i < children.length; i++) {
      Term child = children[i];
      if (child.getClass() == clazz) {
        lastFound = child;
        return child;
      }
      if (lastFound == null) searchByClass(child, clazz);
    }
    return lastFound;
  }
}
