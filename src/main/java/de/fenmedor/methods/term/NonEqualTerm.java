package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * Yields 1 when the arguments differ, otherwise 0; because NaN != NaN, a NaN on either side gives
 * 1.
 */
final class NonEqualTerm extends BinaryTerm {
    
    @Override
    public double evaluate(ModelState ms) {
       double l = args[0].evaluate(ms);
       double r = args[1].evaluate(ms); 
       return ((l!=r)) ? 1 : 0;
    }
}
