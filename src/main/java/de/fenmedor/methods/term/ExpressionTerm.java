/*
 * Base for expression terms of kind 1 with abstract evaluation: it matches node kind 1 with node
 * type 4 and accepts only kind-1 children.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public abstract class ExpressionTerm extends AbstractTerm {
  @Override
  public abstract double evaluate(ModelState state);

  @Override
  public int arity() {
    return 4;
  }

  @Override
  public boolean matches(int nodeKind, int nodeType) {
    return nodeKind == 1 && nodeType == 4;
  }

  @Override
  public boolean allowsType(int nodeType) {
    return nodeType == 1;
  }

  @Override
  public int getKind() {
    return 1;
  }
}
