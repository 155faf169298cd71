/*
 * Advances a model state by one second-order Runge-Kutta step. A first slope, scaled by the step
 * width, is passed to the vector stepper, which fills increment; each level's new value in next is
 * its current value plus its increment. Both buffers persist across calls and are reallocated only
 * when the factor count changes.
 */
package de.fenmedor.methods.sysdyn;

import de.fenmedor.i18n.I18N;

import java.util.Arrays;

public class RungeKutta2Method
  implements Solver
{
  private VectorSolver stepper = new VectorSolver();
  private double[] firstSlope = new double[0];

  private double[] increment = new double[0];

  public String getName()
  {
    return I18N.get("Glossary").getString("Runge_Kutta_2");
  }

  public void step(ModelState current, ModelState next)
  {
    current.computeValues();
    ISimulation simulation = current.getSimulation();
    double stepWidth = simulation.getStepSize();
    if (this.firstSlope.length != simulation.getNumberOfFactors())
    {
      this.firstSlope = new double[simulation.getNumberOfFactors()];
    }
    // Zeroed each step so nothing from the previous step remains in the arrays that
    // accumulateRates and the stepper write into.
    Arrays.fill(this.firstSlope, 0.0D);
    if (this.increment.length != simulation.getNumberOfFactors())
    {
      this.increment = new double[simulation.getNumberOfFactors()];
    }
    Arrays.fill(this.increment, 0.0D);
    current.accumulateRates(this.firstSlope, stepWidth);
    this.stepper.initAndAdvance(current, this.firstSlope, this.increment, stepWidth / 2.0D, 0.5D, stepWidth);
    // For example, a level at 10 with an increment of 0.3 becomes 10.3 in next; factors outside
    // the level range are not set here.
    for (int i = simulation.getMinLevel(); i <= simulation.getMaxLevel(); i++) {
      next.setValue(i, current.getValue(i) + this.increment[i]);
    }
    if (!simulation.getUseBeginning()) {
      current.setStepIndex(1);
      for (int i = simulation.getMinLevel(); i <= simulation.getMaxLevel(); i++) {
        current.setValue(i, next.getValue(i));
      }
      current.computeValues();
      current.accumulateRates(this.firstSlope, stepWidth);
    }
    next.setStepIndex(1);
  }
}
