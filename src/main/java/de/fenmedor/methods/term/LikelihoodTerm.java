/*
 * Random event term that returns 1 with probability relevance/100 for relevance between 0 and 100,
 * otherwise 0.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

import java.util.Random;

public class LikelihoodTerm extends AbstractTerm {
    
    private Random random = new Random(); 

    @Override
    public int arity() {
        return 1;
    }

    @Override
    public boolean matches(int n, int type) {
        return  n == 1 && type == 1;
    }

    @Override
    public double evaluate(ModelState ms) {
        double relevance = args[0].evaluate(ms);
        // The cast truncates toward zero: with relevance 30, a draw of 0.7 or more gives 1.
        // Relevance of 100 or more always gives at least 1.
        return  (int) (
                (random.nextDouble() + (relevance / 100)));
    }

    public boolean allowsType(int type) {
        return (type == 1);
    }

    public int getKind() {
        return 1;
    }
}
