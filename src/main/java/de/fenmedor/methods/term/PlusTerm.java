package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * Sums all arguments, with a NaN argument counting as 0, so all-NaN arguments give 0.
 */
final class PlusTerm extends PredicateTerm {
    
    public double evaluate(ModelState ms) {
        double result = 0.0d;
        double d = 0.0d;
        for (int i = 0; i < args.length; i++) {
            d = args[i].evaluate(ms);
            if( Double.isNaN( d ) ) {
                d = 0;
            }
            result += d;
        }
        return result;
    }
    
    @Override
    public boolean matches(int n, int type) {
        // Together this accepts any position from 1 upward, but only for type 1.
        return  ((n == 1) 
        || (n > 1)) 
        && type == 1;
    }
    
    @Override
    public boolean allowsType(int type) {
        // Together this accepts any type of 1 or more.
        return ((type == 1) 
                || (type > 1));
    }
}
