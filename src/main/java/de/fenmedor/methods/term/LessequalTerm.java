package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * Yields 1 when the first argument is at most the second. Values within 1e-10 count as equal, so
 * 0.1+0.2 against 0.3 gives 1.
 */
final class LessequalTerm extends BinaryTerm {
    
    @Override
    public double evaluate(ModelState ms) {
       double l = args[0].evaluate(ms);
       double r = args[1].evaluate(ms); 
       if (Math.abs(l-r) < 0.0000000001d) {
           return 1;
       }
       return ((l<=r)) ? 1 : 0;
    }
}
