/*
 * Evaluates the normal density at the third argument, with the first argument as mean and the
 * second as standard deviation. For example, x equal to x0 with sigma 1 gives 1/sqrt(2π) ≈ 0.3989.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public class GaussTerm extends AbstractTerm {

    @Override
    public double evaluate(ModelState ms) {
        double x0 = args[0].evaluate(ms);
        // TODO precondition: 0 < sigma
        double sigma = args[1].evaluate(ms);
        return gaussian(args[2].evaluate(ms), x0, sigma);
    }

    private final double gaussian(double x, double x0, double sigma) {
        // The exponent is -(x-x0)² / (2·sigma²), applied as successive divisions; the result is
        // then divided by sigma·sqrt(2π).
        return Math.exp(-Math.pow(x - x0, 2) / (2) / sigma / sigma)
                / sigma / Math.sqrt(2 * Math.PI);
    }

    @Override
    public int arity() {
        return 1;
    }

    @Override
    public boolean matches(int n, int type) {
        return n <= 3 && type == 1;
    }

    public boolean allowsType(int type) {
        return (type == 3);
    }

    public int getKind() {
        return 3;
    }
}
