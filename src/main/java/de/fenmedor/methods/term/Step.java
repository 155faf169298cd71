package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * Step(t, h): returns h once simulation time reaches t, 0 before.
 */
public class Step extends AbstractTerm {

  /**
   * Constructor
   */
  public Step() {
  }

  @Override
  public double evaluate(ModelState st) {
    double time = st.getTime();
    double t = args[0].evaluate(st); // start time
    double h = args[1].evaluate(st); // height
    // Returns h from time t on, including t itself.
    if (time < t) {
      return 0;
    }
    return h;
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
