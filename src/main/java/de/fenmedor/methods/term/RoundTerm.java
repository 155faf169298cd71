package de.fenmedor.methods.term;

/**
 * Rounds the argument to the nearest integer.
 */
final class RoundTerm extends UnaryFunctionTerm {

  @Override
  protected double applyFunction(double d) {
    // Halves round up, so -2.5 becomes -2.
    return Math.round(d);
  }
}
