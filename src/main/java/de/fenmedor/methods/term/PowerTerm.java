/*
 * Raises the first argument to the power of the second with Math.pow, so 2 and 10 give 1024. A
 * negative base with a fractional exponent gives NaN. matches accepts positions 1 and 2 of type 1.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public class PowerTerm extends AbstractTerm {
    
    public PowerTerm() {
    }

    public int arity() {
        return 1;
    }

    @Override
    public boolean matches(int n, int type) {
        return  ((n == 1) 
                || (n == 2)) 
                && type == 1;
    }

    public double evaluate(ModelState ms) {
        double a = args[0].evaluate(ms);
        double b = args[1].evaluate(ms);
        return Math.pow(a, b);
    }

    public boolean allowsType(int type) {
        return (type == 2);
    }

    public int getKind() {
        return 2;
    }
}
