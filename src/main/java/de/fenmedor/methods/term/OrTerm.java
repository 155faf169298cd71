/*
 * Yields 1 when the first argument is exactly 1, without evaluating the second. Otherwise it
 * returns the second argument's value unchanged, so first 0 and second 0.5 give 0.5, and first 2
 * with second 0 gives 0. Both arguments must be of type 4.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public final class OrTerm extends AbstractTerm {
    
    public OrTerm() {
    }
    
    public double evaluate(ModelState ms) {
        double a = args[0].evaluate(ms);
        if(a==1) {
            return 1;
        } 
        return args[1].evaluate(ms);
    }

    public int arity() {
        return 4;
    }
    
    @Override
    public boolean matches(int n, int type) {
        return (n == 1 && type == 4)
             || (n == 2 && type == 4);
    }

    public boolean allowsType(int type) {
        return (type == 2);
    }

    public int getKind() {
        return 2;
    }
}
