/*
 * Material delay built as one stock with inflow from the second argument and outflow stock /
 * delay, where the first argument is the delay. Each step returns the outflow computed before the
 * stock update. For example, with input 10, delay 2 and step 1, the outflows are 0 then 5, while
 * the stock goes 10, 15.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public class FirstOrderMaterialDelay extends AbstractTerm {

    private double stock = 0.0;

    @Override
    public void reset() {
        super.reset();
        this.stock = 0;
    }

    @Override
    public double evaluate(ModelState ms) {
        // The stock is emptied at the simulation start time so that runs do not carry material
        // over.
        if (ms.getSimulation().getStartTime() == ms.getTime()) {
            this.stock = 0.0;
        }
        double value = args[1].evaluate(ms);
        double delayTime = args[0].evaluate(ms);
        double stepSize = ms.getStepSize();
        // A delay of zero or less returns the input directly and leaves the stock unchanged.
        if (delayTime <= 0) {
            return value;
        } else {
            double outflow = stock / delayTime;
            // right side: d(Stock) = (Inflow - Outflow) * dt
            // so we need Outflow (this is the return value of this term)
            stock = stock + (value - outflow) * stepSize;
            return outflow;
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
