package de.fenmedor.methods.term;

import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;

import java.util.Iterator;

/**
 * Checks a delay of length 0: it hands on the current value of its input, which is known only if
 * the input factor is computed before the factor the delay belongs to.
 */
final class DelayCheck {

  private DelayCheck() {
  }

  /**
   * @return true, if the input of the delay comes before the delay's own factor in the
   *         simulation's order
   */
  static boolean check(SimpleDelay delay) {
    Factor own = delay.getFactor();
    Term[] args = delay.getArgs();
    // The input must be a plain variable in args[1]. Any other form fails the check.
    if (own == null || args == null || args.length < 2 || !(args[1] instanceof VariableTerm)) {
      return false;
    }
    String inputName = ((VariableTerm) args[1]).getFactorName();
    // The first dependency coming from a factor of the input's name decides. If none is found, the
    // result is false.
    for (Iterator it = own.getDependencies().iterator(); it.hasNext();) {
      Interaction inter = (Interaction) it.next();
      if (inter.getFrom() instanceof Factor && inter.getFrom().getName().equals(inputName)) {
        // A strictly lower simulation index means the input is computed first.
        return ((Factor) inter.getFrom()).getSimulationIndex() < own.getSimulationIndex();
      }
    }
    return false;
  }
}
