package de.fenmedor.methods.sysdyn;

import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Simulation;

import java.util.Arrays;
import java.util.List;

/**
 * Solver state that keeps the factor values in a plain array.
 */
public class VectorSolver extends AbstractSolver {

	/**
	 * Array of values for each state variable, initialized to zeros.
	 */
	private double[] values;

	private boolean stepwise = false;

	public VectorSolver(ISimulation simulation, double now, double stepSize2, List allFactors) {
		super(simulation);
		// The array holds factors followed by paths. It also hides the inherited values list,
		// which setValues fills.
		this.values = new double[simulation.getNumberOfFactors() + simulation.getNumberOfPaths()];
		setCockpitFactors(allFactors);
		stepSize = stepSize2;
		setTime(now);
	}

	/**
	 * Leaves values null; it must be given state through copyFrom before use.
	 */
	public VectorSolver() {
		super(null);
	}

	public VectorSolver(Simulation sim, double initialTime) {
		super(sim);
		this.values = new double[sim.getNumberOfFactors() + sim.getNumberOfPaths()];
		setTime(initialTime);
	}

	public VectorSolver(Simulation simulation, Factor[] factors, double[] startvalues, double now, double stepSize2) {
		this(simulation, now, stepSize2, null);
		setFactorValues(factors, startvalues);
	}

	public VectorSolver(Simulation simulation, Factor[] factors, double[] startvalues, double now,
			double stepSize2, boolean stepwise) {
		this(simulation, factors, startvalues, now, stepSize2);
		this.stepwise = stepwise;
	}

	/**
	 * Sets the values of the given factors.
	 * @param factors2
	 * @param startvalues
	 */
	public void setFactorValues(Factor[] factors2, double[] startvalues) {
		for (int i = 0; i < factors2.length; i++) {
			setValue(this.simulation.getIndexFor(factors2[i]), startvalues[i]);
		}
	}

	/**
	 * Takes over simulation, time and step size of another model; the factor
	 * values are copied only if keepValue is set.
	 * @param anotherModel
	 */
	public void copyFrom(ModelState anotherModel, boolean keepValue) {
		simulation = anotherModel.getSimulation();
		setTime(anotherModel.getTime());
		setStepSize(anotherModel.getStepSize());
		// Resizes to factors followed by paths; without keepValue all values are 0.
		this.values = new double[this.simulation.getNumberOfFactors() + this.simulation.getNumberOfPaths()];
		if(keepValue) {
			for (int i = 0; i < this.simulation.getNumberOfFactors(); i++) {
				this.values[i] = anotherModel.getValue(i);
			}
		}
	}

	public void reset() {
		Arrays.fill(this.values, 0);
		setStepIndex(0);
	}

	final public double getValue(int index) {
		return this.values[index];
	}

	final public void setValue(int index, double value) {
		this.values[index] = value;
	}

	public void computeValues() {
		// Input values are refreshed at the current time before the base class fills start and
		// dependant values.
		if (this.stage == 1) {
			for (int i = this.simulation.getMinInput(), m = this.simulation.getMaxInput(); i <= m; i++) {
				Factor fi = this.simulation.getFactor(i);
				this.values[i] = fi.getInputValueAtTime(this.time);
			}
		}
		super.computeValues();
	}

	public final void initAndAdvance(ModelState anotherModel, double[] rates,
			double[] rates2, double frames1, double duration, double frames2) {
		this.initFrom(anotherModel, frames1, rates, duration);
		this.accumulateRates(rates2, frames2);
	}

	/**
	 * Copies the state of another model and advances its levels by the given
	 * rates.
	 * @see #initAndAdvance(ModelState, double[], double[], double, double,
	 * double)
	 * @param model
	 * @param frames
	 * @param rates
	 * @param duration
	 */
	public final void initFrom(ModelState model, double frames, double[] rates, double duration) {
		// Levels are taken from model plus rates times duration, while time advances by frames.
		// Setting phase 1 lets maximize2 recompute the derived values and move on to phase 2.
		this.copyFrom(model, true);
		this.setTime(model.getTime() + frames);
		for (int i = this.simulation.getMinLevel(), maxIndex = this.simulation.getMaxLevel(); i <= maxIndex; i++) {
			this.setValue(i, model.getValue(i) + rates[i] * duration);
		}
		this.setStepIndex(1);
		this.computeValues();
	}
}
