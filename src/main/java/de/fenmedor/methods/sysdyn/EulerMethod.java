/*
 * Advances a model state by one explicit Euler step: current's rates, at weight 1, are applied
 * over the step size to a copy of current held in next.
 */
package de.fenmedor.methods.sysdyn;

import de.fenmedor.i18n.I18N;

public class EulerMethod
  implements Solver
{
  public String getName()
  {
    return I18N.get("Glossary").getString("simple_Euler");
  }

  public void step(ModelState current, ModelState next)
  {
    current.computeValues();
    ISimulation simulation = current.getSimulation();
    next.copyStateFrom(current);
    double[] rates = new double[simulation.getNumberOfFactors()];
    current.accumulateRates(rates, 1.0D);
    next.advanceState(rates, simulation.getStepSize());
    // Without beginning-of-step values, current takes next's level values, and its values and
    // rates are recomputed at that point.
    if (!simulation.getUseBeginning()) {
      current.setStepIndex(1);
      for (int i = simulation.getMinLevel(); i <= simulation.getMaxLevel(); i++) {
        current.setValue(i, next.getValue(i));
      }
      current.computeValues();
      current.accumulateRates(rates, 1.0D);
    }
    next.setStepIndex(1);
  }
}
