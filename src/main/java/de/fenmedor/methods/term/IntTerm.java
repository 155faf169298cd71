/*
 * Unary function term that floors its argument, so -1.5 gives -2.
 */
package de.fenmedor.methods.term;

final class IntTerm extends UnaryFunctionTerm {
    @Override
    protected double applyFunction(double x) {
        return Math.floor(x);
    }
}
