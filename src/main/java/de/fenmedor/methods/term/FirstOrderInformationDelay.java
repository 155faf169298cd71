/*
 * Information delay that smooths its second argument with the first argument as delay time. Each
 * step returns the stored value from before the update, then moves the stored value toward the
 * input by (input - stored) / delay * stepSize. For example, with input 10, delay 2 and step 1, it
 * returns 0 then 5, while stored goes 5, 7.5.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public class FirstOrderInformationDelay extends AbstractTerm {

    private double stored;

    @Override
    public void reset() {
        super.reset();
        this.stored = 0;
    }

    @Override
    public double evaluate(ModelState ms) {
        // The stored value is cleared at the simulation start time, so each run starts from 0 even
        // without reset.
        if (ms.getSimulation().getStartTime() == ms.getTime()) {
            this.stored = 0;
        }
        double value = args[1].evaluate(ms);
        double delayTime = args[0].evaluate(ms);
        double stepSize = ms.getStepSize();
        // we just return the last stored value - e.g. we have a delay
        double result = stored;
        // A delay of zero or less passes the input through and leaves the stored value untouched.
        if (delayTime <= 0) {
            return value;
        } else {
            // compute changes to stored
            double diff = value - this.stored;
            double factor = diff / delayTime;
            stored = stored + (factor * stepSize);
            return result;
        }
    }

    @Override
    public int arity() {
        return 1;
    }

    @Override
    public boolean matches(int n, int type) {
        return n <= 2 && type == 1;
    }

    public boolean allowsType(int type) {
        return (type == 2);
    }

    public int getKind() {
        return 2;
    }
}
