/*
 * Returns the previous run's mean while summing this run's values. reset divides the sum by the
 * count; count starts at 1, so the first reset gives 0, and a run with no values gives NaN.
 */
package de.fenmedor.methods.term;

final class MidValueTerm extends UnaryFunctionTerm {

    private double last;
    private double current = 0d;
    private double count = 1d;

    public void reset() {
        super.reset();
        last = current / count;
        current = 0d;
        count = 0d;
    }

    public double applyFunction(double x) {
        current += x;
        count++;
        return last;
    }
}
