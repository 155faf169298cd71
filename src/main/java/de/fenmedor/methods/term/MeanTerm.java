/*
 * Returns the arithmetic mean of all argument terms, evaluating each once.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * Models the mean of its arguments.
 * 
 */
final class MeanTerm extends VarArgTerm {

    @Override
    public double evaluate(ModelState context) {
        double result = 0d;
        for (int i = 0; i < this.args.length; i++) {
            result += this.args[i].evaluate(context);
        }
        // With zero arguments this is 0/0, which gives NaN; for arguments 2 and 4 it gives 6/2 =
        // 3.
        return result / this.args.length;
    }

}
