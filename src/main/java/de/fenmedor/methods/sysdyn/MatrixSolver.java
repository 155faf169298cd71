/*
 * Solver state whose time follows from a fixed index and whose values live in column 0 of the
 * given matrix, held by reference.
 */
package de.fenmedor.methods.sysdyn;

import de.fenmedor.util.math.Matrix;

public class MatrixSolver extends AbstractSolver {

	public int index;
	private final Matrix matrix;

	public MatrixSolver(ISimulation simulation, int j, Matrix initialValues) {
		super(simulation);
		this.index = j;
		this.matrix = initialValues;
	}
	public double getTime() {
		// With min x 0, index 3 and step size 0.5, the time is 1.5.
		return simulation.getMinX() + index * getStepSize();
	}
	/**
	 * The time is fix for this class of solver.
	 */
	@Override
	public void setTime(double time2) {
	}
	@Override
	public void reset() {
		// Only the step index is reset; the matrix values stay as they are.
		setStepIndex(0);
	}
	public double getValue(int index) {
		return matrix.get(index, 0);
	}
	public void setValue(int index, double value) {
		matrix.set(index, 0, value);
	}
}
