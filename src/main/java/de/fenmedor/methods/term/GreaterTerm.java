/*
 * Yields 1 when the first argument is strictly greater than the second, otherwise 0; NaN on either
 * side gives 0.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

final class GreaterTerm extends BinaryTerm {
    
    @Override
    public double evaluate(ModelState ms) {
       double l = args[0].evaluate(ms);
       double r = args[1].evaluate(ms); 
       return ((l>r)) ? 1 : 0;
    }
}
