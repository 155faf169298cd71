/*
 * Multiplies the values of all arguments in order; with no arguments the product is 1.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

final class TimesTerm extends PredicateTerm {

  @Override
  public double evaluate(ModelState st) {
    double result = 1;
    for (int i = 0; i < args.length; i++) {
      result *= args[i].evaluate(st);
    }
    return result;
  }
}
