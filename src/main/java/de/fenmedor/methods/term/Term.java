package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Simulation;

import java.util.List;

/**
 * A node in a parsed formula tree. Leaves return null or an empty array from getArgs.
 */
public interface Term {
  void reset();

  /**
   * Returns the number of arguments that this {@link Term} adopts.
   * 
   * @return the arity of this Term.
   */
  int arity();

  /**
   * Checks whether this {@link Term} adopts a {@link Term} of a given node kind.
   * 
   * @param childNodeKind
   *          the node kind of the adopted {@link Term}
   * @return whether the child is permitted
   */
  boolean allowsType(int childNodeKind);

  /**
   * @return the node kind of this {@link Term}
   */
  int getKind();

  /**
   * Determines whether a term tree depends on a factor.
   * 
   * @param fac
   * @return true, if this term depends on the given factor, false if not
   */
  boolean dependsOn(Factor fac);

  /**
   * Gets all names contained in a term tree, each only once.
   * 
   * @param names
   *          the list passed on to the subterms
   * @return the names found in this tree
   */
  List collectNames(List names);

  /**
   * Provides a human-readable representation of the {@link Term}.
   * 
   * @return the string representation
   */
  String toString();

  /**
   * Evaluates the term without a state context.
   * 
   * @return a resulting value
   */
  double evaluateWithoutContext();

  /**
   * Evaluates the term with a state context.
   * 
   * @param modelState
   *          the acting context
   * @return a resulting value
   */
  double evaluate(ModelState modelState);

  /**
   * Evaluates the term at a given time.
   * 
   * @param currentTime
   *          the "current time" when the evaluation takes place
   * @return the as-double evaluated result
   */
  double evaluateAt(double currentTime);

  /**
   * Evaluates the term on the state data of a {@link Simulation}.
   * 
   * @param sim
   *          the simulation from which the <i>stepSize</i> is read
   * @param factors
   *          the factors involved in the state data
   * @param values
   *          the data array entries
   * @return a single double result of the formula
   */
  double evaluateSimulation(Simulation sim, Factor[] factors, double[] values, double timestamp,
      boolean passive);

  /**
   * May be null for leaf terms. Callers such as the class search and reset check for null before
   * iterating.
   */
  Term[] getArgs();

  /**
   * The factor may be null. TermFactory.create calls this even when no factor was given.
   */
  void setFactor(Factor factor);

  /**
   * AbstractTerm returns null by default, so callers must accept null.
   */
  String getTag();
}
