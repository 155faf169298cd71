/*
 * Reads the current value of a named factor from the simulation state. evaluate looks the factor
 * up by name once and keeps it in referencedFactor until reset clears it. It reads the value at
 * that factor's simulation index, and if this term's factor has a delayed interaction from the
 * referenced factor, it returns the interaction's value instead. Its text form is the name in
 * square brackets.
 */
package de.fenmedor.methods.term;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ModelState;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Simulation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Variable term.
 */
public class VariableTerm extends AbstractTerm {

  private Logger logger = Logger.getLogger(getClass().getPackage().getName());

  /**
   * Name of the returned factor.
   */
  protected String factorName;

  /**
   * Returned factor.
   */
  protected Factor referencedFactor;

  /**
   * Current time variable.
   */
  protected double currentTime;

  @Override
  public void reset() {
    super.reset();

    // Clearing the cache makes the next evaluate look the factor up by name again.
    referencedFactor = null;
  }

  /**
   * Set the variable name.
   * 
   * @param factorName -
   *          name of the variable
   */
  public void setFactorName(String factorName) {
    this.factorName = factorName;
  }

  /**
   * Returns the variable name.
   * 
   * @return name of the variable
   */
  public String getFactorName() {
    return this.factorName;
  }

  @Override
  public String toString() {
    return "[" + this.factorName + "]";
  }

  @Override
  public int arity() {
    return 1;
  }

  @Override
  public boolean matches(int pos, int type) {
    return false;
  }

  public boolean allowsType(int type) {
    return type == 0;
  }

  public int getKind() {
    return 0;
  }

  @Override
  public boolean dependsOn(Factor factor) {
    // A null factor or an unset name never counts as a dependency.
    if (factor == null || this.factorName == null) {
      return false;
    }
    return factor.getName().equals(this.factorName);
  }

  @Override
  public List collectNames(List names) {
    // Returns an empty list when any interaction in names comes from a factor with this name;
    // otherwise returns a one-element list holding the name.
    List deps = new ArrayList();
    String nm = this.factorName.toString();

    for (int i = 0; i < names.size(); i++) {
      Interaction intac = (Interaction) names.get(i);
      if (intac != null && intac.getFrom() != null && intac.getFrom().getName().equals(nm)) {
        return deps;
      }
    }

    if (!deps.contains(nm)) {
      deps.add(nm);
    }
    return deps;
  }

  @Override
  public double evaluateWithoutContext() {
    // A variable has no value outside a simulation, so evaluation without context is rejected.
    throw new IllegalArgumentException("need a IModelState to evaluate VariableTerm");
  }

  /**
   * Evaluates variable. Evaluates Interaction with given delay amount.
   * 
   * 
   */
  @Override
  public final double evaluate(ModelState st) {
    double result = Double.NaN;

    // An unset name evaluates to 0, while a missing simulation gives NaN.
    if (this.factorName == null) {
      return 0;
    }

    Simulation sim = (Simulation) st.getSimulation();

    if (sim == null) {
      return Double.NaN;
    }
    if (referencedFactor == null) {
      // cached to avoid repeated lookup by name
      referencedFactor = sim.getFactorByName(this.factorName);
    }
    this.currentTime = st.getTime();
    // A failed lookup or read is logged, and the result stays NaN.
    try {
      result = st.getValue(referencedFactor.getSimulationIndex());
    } catch (Exception ex) {
      logger.log(
              Level.SEVERE,
              I18N.get("Errors").getString("VariableTerm.evaluate_exception_{0}_for_factor_{1}",
                      ex.getMessage(), this.factor));
    }
    Interaction one = null;
    List interactions = this.factor.getDependencies();
    // Only the first interaction of this term's factor whose source is the referenced factor is
    // used.
    for (Iterator it = interactions.iterator(); it.hasNext();) {
      Interaction inter = (Interaction) it.next();
      if (inter.getFrom() == this.referencedFactor) {
        one = inter;
        break;
      }
    }
    if ((one != null) && one.hasDelay()) {
      result = st.getInteractionValue(one);
    }
    return result;
  }
}
