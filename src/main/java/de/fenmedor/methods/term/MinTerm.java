/*
 * Returns the smallest value among all argument terms, evaluated in order.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * Models the minimum of a set
 * 
 */
final class MinTerm extends VarArgTerm {

    @Override
    public double evaluate(ModelState context) {
        // Starts at the largest finite double, so any smaller finite argument replaces it; with no
        // arguments that value is returned.
        double result = Double.MAX_VALUE;
        for (int i = 0; i < this.args.length; i++) {
            double temp = this.args[i].evaluate(context);
            if (temp < result) {
                result = temp;
            }
        }
        return result;
    }

}
