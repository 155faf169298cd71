/*
 * Base for one-argument function terms: it accepts argument type 1 at positions from 1 upward and
 * reports kind 0, while subclasses supply evaluate.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public abstract class AbstractFunctionTerm extends AbstractTerm {

  @Override
  public int arity() {
    return 1;
  }

  @Override
  public boolean matches(int pos, int type) {
      return pos >= 1 && type == 1;
  }

  public boolean allowsType(int type) {
      return type > 0;
  }

  public int getKind() {
      return 0;
  }

  @Override
  public abstract double evaluate(ModelState st);
}
