/*
 * Constant term whose text form is the unit word seconds.
 */
package de.fenmedor.methods.term;

final class SecondsTerm extends ConstantTerm {
  @Override
  public String toString() {
    return "seconds";
  }
}
