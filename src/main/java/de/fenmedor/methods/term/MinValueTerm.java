package de.fenmedor.methods.term;

/**
 * Returns the previous run's minimum. Because current restarts at 0, the collected value is never
 * above 0.
 */
final class MinValueTerm extends UnaryFunctionTerm {

    private double last = 0d;
    private double current = 0d;

    public void reset() {
        super.reset();
        last = current;
        current = 0d;
    }

    public double applyFunction(double x) {
        current = Math.min(current, x);
        return last;
    }
}
