/*
 * Ignores the model state and returns a new pseudo-random double on each evaluation; matches
 * rejects every position and type, so it takes no arguments.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

import java.util.Random;

/**
 * Returns a random value in the range [0, 1)
 * 
 */
public class RandomTerm extends AbstractTerm {

  /**
   * One generator per term instance, so repeated evaluations continue a single sequence.
   */
  private Random random;

  /**
   * Constructor
   */
  public RandomTerm() {
    super();

    random = new Random();
  }

  @Override
  public int arity() {
    return 1;
  }

  @Override
  public boolean matches(int pos, int type) {
    return false;
  }

  @Override
  public double evaluate(ModelState st) {
    return random.nextDouble();
  }

  public boolean allowsType(int type) {
    return type == 0;
  }

  public int getKind() {
    return 0;
  }
}
