package de.fenmedor.methods.term;

/**
 * Base-10 logarithm as ln(x)/ln(10); 0 gives negative infinity and a negative value gives NaN.
 */
final class Log10Term extends UnaryFunctionTerm {
    @Override
    protected double applyFunction(double x) {
        return Math.log(x)/Math.log(10);
    }
}
