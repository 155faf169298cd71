package de.fenmedor.methods.sysdyn;

import de.fenmedor.util.math.Grid;

public class MatrixSolver extends AbstractSolver {

	public int index;
	private final Grid matrix;

	public MatrixSolver(ISimulation simulation, int j, Grid initialValues) {
		super(simulation);
		this.index = j;
		this.matrix = initialValues;
	}
	public double getTime2() {
		// Time is derived from the column index. For example, minX 0, step 0.25 and index 4 give
		// 1.0; that is why setTime is ignored.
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
		setPhase(0);
	}
	public double getValue(int index) {
		return matrix.get(index, 0);
	}
	public void setValue(int index, double value) {
		matrix.set(index, 0, value);
	}
}
