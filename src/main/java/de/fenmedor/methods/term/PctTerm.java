/*
 * Converts a fraction to percent, so 0.25 gives 25.
 */
package de.fenmedor.methods.term;

final class PctTerm extends UnaryFunctionTerm {
    @Override
    protected double applyFunction(double x) {
        return x * 100d;
    }
}
