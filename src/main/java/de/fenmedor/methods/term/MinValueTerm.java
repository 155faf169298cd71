package de.fenmedor.methods.term;

/**
 * Returns the previous run's minimum while collecting the current run's minimum, which restarts at
 * MAX_VALUE.
 */
final class MinValueTerm extends UnaryFunctionTerm {

    private double last = 0d;
    private double current = 0d;

    public void reset() {
        super.reset();
        last = current;
        current = Double.MAX_VALUE;
    }

    public double applyFunction(double x) {
        current = Math.min(current, x);
        return last;
    }
}
