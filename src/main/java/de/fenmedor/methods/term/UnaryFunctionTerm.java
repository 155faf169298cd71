/*
 * Base for one-argument functions of kind 1: evaluate computes the single argument against the
 * same state and passes the result to applyFunction, so subclasses supply only the numeric
 * mapping.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public abstract class UnaryFunctionTerm extends AbstractTerm {
  @Override
  public double evaluate(ModelState state) {
    return this.applyFunction(args[0].evaluate(state));
  }

  protected abstract double applyFunction(double arg1);

  @Override
  public int arity() {
    return 1;
  }

  @Override
  public boolean matches(int mother, int kind) {
    return mother == 1 && kind == 1;
  }

  @Override
  public boolean allowsType(int nodeKind) {
    return nodeKind == 1;
  }

  @Override
  public int getKind() {
    return 1;
  }
}
