package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * Ramp(t, h): turns on when simulation time exceeds t, increases with a slope
 * of h.
 */
public class Ramp extends AbstractTerm {

  /**
   * Constructor
   */
  public Ramp() {
  }

  @Override
  public double evaluate(ModelState st) {
    double time = st.getTime();
    double t = args[0].evaluate(st); // start time
    double h = args[1].evaluate(st); // slope
    if (time < t) {
      return 0;
    }
    // Grows linearly: start 2, slope 0.5 at time 6 gives 2.0.
    return (time - t) * h;
  }

  @Override
  public int arity() {
    return 1;
  }

  @Override
  public boolean matches(int pos, int type) {
    return type == 1;
  }

  public int getKind() {
    return 2;
  }

  public boolean allowsType(int type) {
    return type == 2;
  }
}
