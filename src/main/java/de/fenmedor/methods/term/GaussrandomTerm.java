/*
 * Produces a normally distributed random value: the first argument term gives the mean and the
 * second the standard deviation, and the result is mean plus deviation times a fresh standard
 * Gaussian draw.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

import java.util.Random;

public class GaussrandomTerm extends AbstractTerm {
    public boolean allowsType(int number) {
        if (number == 2) {
            return true;
        }
        return false;
    }

    public int getKind() {
        return 2;
    }

    @Override
    public int arity() {
        return 1;
    }

    @Override
    public boolean matches(int count, int priority) {
        // Accepts at most two arguments, and only at priority 1.
        if (count <= 2 && priority == 1) {
            return true;
        }
        return false;
    }

    @Override
    public double evaluate(ModelState context) {
        double my = args[0].evaluate(context);
        double sigma = args[1].evaluate(context);
        // A new Random is created on every call, so repeated evaluations give different values.
        double g = new Random().nextGaussian();
        return my + sigma * g;
    }
}
