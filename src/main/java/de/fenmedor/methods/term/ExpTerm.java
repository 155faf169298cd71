/*
 * Unary function term that yields e raised to its argument.
 */
package de.fenmedor.methods.term;

final class ExpTerm extends UnaryFunctionTerm {
    @Override
    protected double applyFunction(double x) {
        return Math.exp(x);
    }
}
