/*
 * Stores solver state in a flat double array with one slot per factor followed by one per path,
 * and builds intermediate stage states for multi-stage integration. applyIntermediateStep copies a
 * base state, shifts time and levels by scaled rates, then sets stage 1 and recomputes input,
 * start and dependant values. advanceStep then adds this stage's rates into a separate vector.
 */
package de.fenmedor.methods.sysdyn;

import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Simulation;

import java.util.Arrays;
import java.util.List;

public class ArraySolver extends AbstractSolver {

	/**
	 * Sized to factor count plus path count, factors first; it stays null after the no-argument
	 * constructor until copyFrom allocates it.
	 */
	private double[] values;

	private boolean flag=false;

	public ArraySolver(ISimulation s, double t, double stepSize, List list) {
		super(s);
		this.values = new double[s.getNumberOfFactors() + s.getNumberOfPaths()];
		setCockpitFactors(list);
		// The explicit step size replaces the one the superclass took from the simulation.
		this.stepSize = stepSize;
		setTime(t);
	}

	public ArraySolver() {
		super(null);
	}

	public ArraySolver(double t) {
		super(null);
		values = new double[0];
		setTime(t);
	}

	/**
	 * @param values values for the given factors, by position
	 */
	public ArraySolver(Simulation sim, Factor[] factors, double[] values, double t,
			double stepSize) {
		this(sim, t, stepSize, null);
		// factors and values are parallel arrays; each value is stored at the slot the simulation
		// assigns to the factor at the same position.
		setInputValues(factors, values);
	}

	public ArraySolver(Simulation sim, Factor[] factors, double[] values, double t,
			double stepSize, boolean useRK2) {
		this(sim, factors, values, t, stepSize);
		this.flag = useRK2;	
	}

	public void setInputValues(Factor[] factors, double[] values) {
		for (int i=0;i<factors.length;++i)
			setValue(simulation.getIndexFor(factors[i]), values[i]);
	}

	public void copyFrom(ModelState source, boolean withValues) {
		this.simulation = source.getSimulation();
      setTime(source.getTime());
      setStepSize(source.getStepSize());
      // The new array has the factor and path slots that the main constructor allocates.
      values = new double[simulation.getNumberOfFactors() + simulation.getNumberOfPaths()];
      // The array is reallocated on each call, so path slots are always zero afterwards, and
      // factor slots are zero too when withValues is false.
      if (withValues)
         for (int i = 0; i < simulation.getNumberOfFactors(); ++i)
            values[i] = source.getValue(i);
	}

	/**
    * resets (initializes) internal data structures.
    */
   public void reset() {
      Arrays.fill(values, 0d);
      setStepIndex(0);
   } 

   public final double getValue(int level) {
      return values[level];
   }

   public final void setValue(int slot, double val) {
      values[slot] = val;
   }

   public void computeValues() {
   	// Input series are refreshed only at stage 1, before the superclass recomputes start and
   	// dependant factors and moves the stage to 2.
   	if (stage == 1) {
   		int minLevel = simulation.getMinInput();
   		int maxLevel = simulation.getMaxInput();
   		for (int level = minLevel; level <= maxLevel; level++) {
   			Factor input_factor = simulation.getFactor(level);
   			values[level] = input_factor.getInputValueAtTime(time);
   		}
      }
   	super.computeValues();
   }
   
   public final void advanceStep(ModelState s, double[] k, double[] m, double alpha,
         double alpha2, double alpha3) {
      // The stage state is built from s first, then its rates are added into m scaled by alpha3.
      this.applyIntermediateStep(s, alpha, k, alpha2);
      this.accumulateRates(m, alpha3);
   }

   public final void applyIntermediateStep(ModelState s, double alpha, double[] k, double alpha2) {
      this.copyFrom(s, true);
      this.setTime(s.getTime() + alpha);
      int minLevel = simulation.getMinLevel();
      int maxLevel = simulation.getMaxLevel();
      // For example, s at time 0 with a level of 10, k = 4, alpha = 0.5 and alpha2 = 0.5 gives a
      // state at time 0.5 whose level is 12 before derived values are recomputed.
      for (int level = minLevel; level <= maxLevel; level++) { // variablenstufe
         this.setValue(level, s.getValue(level) + k[level] * alpha2);
      }
      // copyFrom does not reset the stage, so stage 1 must be set right before computeValues; a
      // stage of 2 left from an earlier step would skip the recomputation.
      setStepIndex(1);
      this.computeValues();
   }
}
