/*
 * Reports the argument's value from the final step of the previous run. During a run evaluate
 * captures the argument only on the last step, and reset copies that capture into last. The first
 * run therefore returns 0 throughout.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public class LastValueTerm extends AbstractTerm {

    private double last = 0d;
    private double current = 0d;

    @Override
    public void reset() {
        super.reset();
        // last must be copied before current is cleared; in the other order the captured value
        // would be lost.
        last = current;
        current = 0d;
    }

    public double evaluate(ModelState ms) {
        // The argument is evaluated only on the last step.
        if (ms.getSimulation().isLastStep()) {
            this.current = args[0].evaluate(ms);
        }
        return last;
    }

    public int arity() {
        return 1;
    }

    @Override
    public boolean matches(int n, int type) {
        return type == 1 && n == 1;
    }

    public int getKind() {
        return 1;
    }

    public boolean allowsType(int type) {
        return type == 1;
    }
}
