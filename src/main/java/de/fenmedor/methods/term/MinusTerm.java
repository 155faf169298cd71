/*
 * Negates a single argument, or with more arguments subtracts each later argument from the first.
 * A NaN in a later argument counts as 0, so 10, NaN, 3 gives 7, but a NaN first argument stays
 * NaN.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

final class MinusTerm extends PredicateTerm {

    @Override
    public double evaluate(ModelState ms) {
        double result = args[0].evaluate(ms);
        if (args.length == 1) {
            result = -result;
        } else {
            for (int i = 1; i < args.length; i++) {
                double d = args[i].evaluate(ms);
                if (Double.isNaN(d)) {
                    d = 0;
                }
                result = result - d;
            }
        }
        return result;
    }

    @Override
    public boolean allowsType(int type) {
        // Any type above 0 is accepted.
        return type > 0;
    }
}
