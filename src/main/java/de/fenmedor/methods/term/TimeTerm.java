/*
 * Yields the current simulation time from the model state; matches rejects every argument.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * TimeTerm - returns time of evaluation
 */
public final class TimeTerm extends AbstractTerm {

  @Override
  public double evaluate(ModelState st) {
    return st.getTime();
  }

  @Override
  public double evaluateWithoutContext() {
    // Without a model state there is no time, so NaN is returned instead of a number.
    return Double.NaN;
  }

  @Override
  public int arity() {
    return 1;
  }

  @Override
  public boolean matches(int pos, int type) {
    return false;
  }

  public int getKind() {
    return 0;
  }

  public boolean allowsType(int type) {
    return type == 0;
  }
}
