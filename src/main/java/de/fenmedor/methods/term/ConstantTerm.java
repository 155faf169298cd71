/*
 * Base for constant terms of kind 0: evaluation ignores the state and yields 1.0, and only node
 * kind 0 is matched or accepted as a child.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public abstract class ConstantTerm extends AbstractTerm {
  @Override
  public double evaluate(ModelState state) {
    return 1.0;
  }

  @Override
  public int arity() {
    return 4;
  }

  @Override
  public boolean matches(int nodeKind, int motherType) {
    return nodeKind == 0;
  }

  @Override
  public boolean allowsType(int nodeKind) {
    return nodeKind == 0;
  }

  @Override
  public int getKind() {
    return 0;
  }
}
