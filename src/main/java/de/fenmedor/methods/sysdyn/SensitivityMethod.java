package de.fenmedor.methods.sysdyn;

import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Simulation;

import java.util.Arrays;
import java.util.List;

/**
 * Solver that keeps one value per factor and path and restarts from a saved ModelState for each
 * propagation step.
 */
public class SensitivityMethod extends SimulationSolver
{
  private double[] values;
  private boolean  reportAll = false;

  public SensitivityMethod(ISimulation s, double xstart, double h, List list)
  {
    super(s);
    // Room for every factor followed by every path; loadState later shrinks this to the factors
    // alone.
    values = new double[s.getNumberOfFactors()+s.getNumberOfPaths()];
    setCockpitFactors(list);
    stepSize = h;
    setTime(xstart);
  }

  public SensitivityMethod()
  {
    super(null);
  }

  public SensitivityMethod( double xstart)
  {
    super(null);
    values = new double[0];
    setTime(xstart);
  }

  public SensitivityMethod(Simulation s, Factor[] factors, double[] initialValues, double xstart, double h)
  {
    // A null list reaches setFactors; the given factors and start values are then written into the
    // array.
    this(s, xstart, h, null);
    setFactorValues(factors, initialValues);
  }

  public SensitivityMethod(Simulation s, Factor[] factors, double[] initialValues, double xstart, double h, boolean flag)
  {
    this(s, factors, initialValues, xstart, h);
    reportAll = flag;
  }

  public void setFactorValues(Factor[] afactor, double[] actual)
  {
    // afactor and actual run in parallel, so actual must be at least as long as afactor.
    for(int i = 0; i < afactor.length; i++) setValue(simulation.getIndexFor(afactor[i]), actual[i]);
  }

  public void loadState( ModelState state, boolean copyValues )
  {
    simulation = state.getSimulation();
    
    setTime(state.getTime());
    setStepSize(state.getStepSize());

    // Always a new array sized to the factors only, so path slots from the constructor are
    // dropped; with copyValues false all values stay 0.
    values = new double[ simulation.getNumberOfFactors() ];
    if (copyValues) {
      for (int i = 0; i < values.length; i++)
        values[i] = state.getValue(i);
    }
  }

  public void reset()
  {
    // Clears every value and puts the solver back into mode 0, so input functions are not re-read
    // until mode 1 is set again.
    Arrays.fill(values, 0.0D);
    setStepIndex(0);
  }

  public final double getValue(int i)
  {
    return values[i];
  }

  public final void setValue(int i, double n)
  {
    values[i] = n;
  }

  public void computeValues()
  {
    // -- initialize inputfunction
    if(mode == 1)
    {
      // Input factors occupy the closed index range from getMinInput to getMaxInput; each one is
      // sampled at the current time.
      int imin = simulation.getMinInput();
      int imax = simulation.getMaxInput();
      for(int i = imin; i <= imax; i++)
        values[i] = simulation.getFactor(i).getInputValueAtTime(time);
    }
    // -- simulate
    super.computeValues();
  }

  /**
   * Applies a step starting at the given state and then accumulates the influences.
   *
   * @param state the state to start from
   * @param rates the rates of the levels
   * @param influence the influences to accumulate
   * @param h the step size
   * @param factor the weight of the rates
   * @param zero passed on to the accumulation
   */
  public final void propagate(ModelState state, double[] rates, double[] influence,
    double h, double factor, double zero)
  {
    // The step has to run first, because the accumulation reads the values it has just computed.
    applyStep(state, h, rates, factor);
    accumulateRates(influence, zero);
  }

  /**
   * Loads the given state, advances it by h and moves the levels along the weighted rates.
   *
   * @param state the state to start from
   * @param h the step size
   * @param rates the rates of the levels
   * @param factor the weight of the rates
   */

  public final void applyStep(ModelState state, double h, double[] rates, double factor)
  {
    // -- make a copy of the given state
    // -- re-initialize the solver using the modelstates factors
    loadState( state, true );

    // -- advance the time
    setTime(state.getTime() + h);

    // -- move each level along its weighted rate
    for(int i = simulation.getMinLevel(); i <= simulation.getMaxLevel(); i++)
      setValue(i, state.getValue(i) + rates[i]*factor);

    // Mode 1 makes maximize2 refresh the input functions at the advanced time before simulating.
    setStepIndex(1);
    computeValues();
  }
}
