/*
 * Returns 1 inside a time window set by its two arguments and 0 outside; its arguments must be of
 * type 1.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public class Pulse extends AbstractTerm {

  @Override
  public double evaluate(ModelState st) {
    double time = st.getTime();
    double t = args[0].evaluate(st); // start time
    double h = args[1].evaluate(st); // duration
    // Both ends of the window count: with start 5 and duration 2, times 5 through 7 return 1.
    if (t <= time && time <= t + h) {
      return 1;
    }
    return 0;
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
