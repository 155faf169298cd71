/*
 * Unary function term returning Math.sqrt of its argument; negative inputs give NaN.
 */
package de.fenmedor.methods.term;

/**
 * Computes square root.
 */
final class SqrtTerm extends UnaryFunctionTerm {

  @Override
  protected double applyFunction(double d) {
    return Math.sqrt(d);
  }
}
