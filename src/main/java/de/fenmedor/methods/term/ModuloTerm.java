/*
 * Applies Java's % from left to right, so 17, 5, 2 gives 0. The sign follows the dividend, so -7 %
 * 3 is -1, and a zero divisor gives NaN.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

final class ModuloTerm extends PredicateTerm {
    
    public double evaluate(ModelState ms) {
        double result = args[0].evaluate(ms);
        for (int i = 1; i < args.length; i++) {
            result = result % args[i].evaluate(ms);
        }
        return result;
    }
}
