package de.fenmedor.methods.term;

/**
 * Computes sine function for arguments given in radiant.
 */
final class SinTerm extends UnaryFunctionTerm {

  @Override
  protected double applyFunction(double d) {
    // Expects radians.
    return Math.sin(d);
  }
}
