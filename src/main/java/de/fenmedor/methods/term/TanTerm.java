package de.fenmedor.methods.term;

/**
 * Computes tangent function for arguments given in radiant.
 */
final class TanTerm extends UnaryFunctionTerm {

  @Override
  protected double applyFunction(double d) {
    // Expects radians; near odd multiples of pi/2 results grow very large.
    return Math.tan(d);
  }
}
