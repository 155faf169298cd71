package de.fenmedor.methods.sysdyn;

import de.fenmedor.util.math.MatrixView;

/**
 * TimeStepSolver.
 */
public class TimeStepSolver extends SimulationSolver {

    /** Index fo timestep. */
    public int index;

    /**
     * Column 0 holds the state value of every factor index.
     */
    private final MatrixView matrix;

    /**
     * Constructor for TimeStepSolver.
     *
     * @param sim A ISimulation
     * @param idx the index
     * @param outP the matrix
     */
    public TimeStepSolver(ISimulation sim, int idx, MatrixView outP) {
        super(sim);
        index = idx;
        matrix = outP;
    }

    // --------------------------------------------------------------------
    // methods from SimulationSolver
    // --------------------------------------------------------------------

    /**
     * Returns the value.
     * @return double
     */
    @Override
    public double getTime() {
        // The time is derived from the index, not stored: minX 0, step 0.5 and index 4 give 2.0.
        return simulation.getMinX() + index * getStepSize();
    }

    /**
     * Assigns the value.
     * @param d The value as double
     */
    @Override
    public void setTime(double d) {
    }

    /**
     * Do simulation step.
     */
    @Override
    public void reset() {
        // Only resets the mode to 0, so maximize2 only logs until the mode is set again.
        setStepIndex(0);
    }

    /**
     * Returns the value at the respective index.
     * @param index the index
     * @return double
     */
    public double getValue(int index) {
        return matrix.get(index, 0);
    }

    /**
     * Sets the value at the respective index.
     * @param index the index
     * @param v as value 
     */
    public void setValue(int index, double v) {
        matrix.set(index, 0, v);
    }
}
