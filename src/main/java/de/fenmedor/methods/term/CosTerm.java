/*
 * Maps the argument's value to its cosine, taken in radians.
 */
package de.fenmedor.methods.term;

/**
  * Cosine.
  */
final class CosTerm extends UnaryFunctionTerm {
   
   protected double applyFunction(double x) {
      return Math.cos(x);
   }
}
