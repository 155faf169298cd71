/*
 * Advances a model state by one classic fourth-order Runge-Kutta step. The first slope comes from
 * current's rates scaled by the step width. The stepper takes each slope as input and fills the
 * next one, twice with a half step and once with a full step. The four slopes are then blended
 * into the change of each level.
 */
package de.fenmedor.methods.sysdyn;

import de.fenmedor.i18n.I18N;

import java.util.Arrays;

public class RungeKutta4Method
  implements Solver
{
  private VectorSolver stepper = new VectorSolver();

  private double[] slope1 = new double[0];

  private double[] slope2 = new double[0];

  private double[] slope3 = new double[0];

  private double[] slope4 = new double[0];

  public String getName()
  {
    return I18N.get("Glossary").getString("Runge_Kutta_4");
  }

  public void step(ModelState current, ModelState next)
  {
    current.computeValues();
    ISimulation simulation = current.getSimulation();
    double stepWidth = simulation.getStepSize();
    // All four buffers are allocated together and share one length, so checking the first one
    // decides reallocation for all.
    if (this.slope1.length != simulation.getNumberOfFactors())
    {
      this.slope1 = new double[simulation.getNumberOfFactors()];

      this.slope2 = new double[simulation.getNumberOfFactors()];

      this.slope3 = new double[simulation.getNumberOfFactors()];

      this.slope4 = new double[simulation.getNumberOfFactors()];
    }
    Arrays.fill(this.slope1, 0.0D);
    Arrays.fill(this.slope2, 0.0D);
    Arrays.fill(this.slope3, 0.0D);
    Arrays.fill(this.slope4, 0.0D);

    current.accumulateRates(this.slope1, stepWidth);

    this.stepper.initAndAdvance(current, this.slope1, this.slope2, stepWidth / 2.0D, 0.5D, stepWidth);

    this.stepper.initAndAdvance(current, this.slope2, this.slope3, stepWidth / 2.0D, 0.5D, stepWidth);

    this.stepper.initAndAdvance(current, this.slope3, this.slope4, stepWidth, 1.0D, stepWidth);

    for (int i = simulation.getMinLevel(); i <= simulation.getMaxLevel(); i++)
    {
      // Only factors typed level change here; other factors in the range keep whatever next
      // already holds.
      if ("level".equals(simulation.getFactor(i).getType())) {
        // The weights 1/6, 1/3, 1/3 and 1/6 sum to 1. For example, slopes 1, 2, 2 and 1 give 1/6 +
        // 2/3 + 2/3 + 1/6 = 5/3.
        double increment = this.slope1[i] / 6.0D + this.slope2[i] / 3.0D + this.slope3[i] / 3.0D + this.slope4[i] / 6.0D;

        next.setValue(i, current.getValue(i) + increment);
      }
    }

    if (!simulation.getUseBeginning()) {
      current.setStepIndex(1);
      for (int i = simulation.getMinLevel(); i <= simulation.getMaxLevel(); i++) {
        current.setValue(i, next.getValue(i));
      }
      current.computeValues();
      current.accumulateRates(this.slope1, stepWidth);
    }

    next.setStepIndex(1);
  }
}
