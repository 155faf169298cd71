package de.fenmedor.methods.term;

/**
 * Natural logarithm; 0 gives negative infinity and a negative value gives NaN.
 */
final class LogNTerm extends UnaryFunctionTerm {
    @Override
    protected double applyFunction(double x) {
        return Math.log(x);
    }
}
