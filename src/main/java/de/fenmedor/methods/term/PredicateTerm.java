/*
 * Base for one-argument predicate terms of kind 0: it matches node kind 1 under a mother type of 1
 * or more and accepts children of any kind above 1.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public abstract class PredicateTerm extends AbstractTerm {
  @Override
  public int arity() {
    return 1;
  }

  @Override
  public boolean matches(int motherType, int nodeKind) {
    return motherType >= 1 && nodeKind == 1;
  }

  @Override
  public boolean allowsType(int nodeKind) {
    return nodeKind > 1;
  }

  @Override
  public int getKind() {
    return 0;
  }

  @Override
  public abstract double evaluate(ModelState modelState);
}
