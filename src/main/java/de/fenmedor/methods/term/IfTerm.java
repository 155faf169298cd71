/*
 * Conditional term that returns the second argument when the first evaluates to exactly 1 and the
 * third when it is exactly 0. Only the chosen branch is evaluated. matches requires a type-4
 * condition in position 1 and type-1 branches in positions 2 and 3.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

import java.util.logging.Logger;

/**
 * TODO check IF the arguments and arity... it should be flexible 
 */
public class IfTerm extends AbstractTerm {
    
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());
    
    public double evaluate(ModelState ms) {
        double x = args[0].evaluate(ms);
        // Comparison is exact, so a condition of 0.5, 2 or NaN selects no branch.
        if (x==1) {
            return args[1].evaluate(ms);
        } else
        if (x==0){ 
            return args[2].evaluate(ms);
        }
        // Any condition value other than 0 or 1 gives NaN.
        return Double.NaN;
    }
    
    public int arity() {
        return 1;
    }
    
    public boolean allowsType(int type) {
        return type == 3;
    }

    public int getKind() {
        return 3;
    }

    @Override
    public boolean matches(int n, int type) {
        return ((n == 1 && type == 4)       // condition
             || (n == 2 && type == 1)       // then branch
             || (n == 3 && type == 1));     // else branch
    }
}
