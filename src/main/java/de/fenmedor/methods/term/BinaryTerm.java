/*
 * Base for binary operator terms of kind 2: it accepts only kind-2 children and matches node kind
 * 1 under mother type 1 or 2.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public abstract class BinaryTerm extends AbstractTerm {
  @Override
  public abstract double evaluate(ModelState state);

  @Override
  public int arity() {
    return 4;
  }

  @Override
  public boolean matches(int motherType, int nodeKind) {
    return (motherType == 1 || motherType == 2) && nodeKind == 1;
  }

  @Override
  public boolean allowsType(int nodeType) {
    return nodeType == 2;
  }

  @Override
  public int getKind() {
    return 2;
  }
}
