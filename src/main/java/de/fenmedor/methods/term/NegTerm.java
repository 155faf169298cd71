/*
 * Logical not: yields 1 only for exactly 0, and 0 for any other value, including NaN.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

final class NegTerm extends ExpressionTerm {
    
    public double evaluate(ModelState ms) {
        double u = args[0].evaluate(ms);
        if (u == 0) {
            return 1;
        }
        return 0;
    }
}
