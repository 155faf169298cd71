/*
 * Simple moving average of the second argument over the first argument's time period. The window
 * holds N = period / stepSize samples and starts as zeros, so early averages are diluted: with N 3
 * and inputs of 3, it returns 1, 2, 3. The window size is fixed at the first evaluation of each
 * run.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

import java.util.Arrays;

public class MovingAverage extends AbstractTerm {

    private double[] w;
    /**
     * Set once the window array is allocated for this run; it stays false while the computed size
     * is zero or less.
     */
    private boolean wf = false; // windowFilled?
    private double lastAvg = 0.0;
    private int N = 0;

    @Override
    public void reset() {
        super.reset();
        wf = false;
        lastAvg = 0;
        N = 0;
        w = null;
    }

    public double evaluate(ModelState ms) {
        if (ms.getSimulation().getStartTime() == ms.getTime()) {
            wf = false;
            lastAvg = 0;
            N = 0;
            w = null;
        }
        if (!wf) {
            double timePeriod = args[0].evaluate(ms);
            // The cast truncates: a period of 2.5 with step 1 gives N 2. A period shorter than one
            // step gives 0, so 0 is returned and the size is computed again on the next step.
            N = (int) (timePeriod / ms.getStepSize());
            if (N <= 0) {
                return 0d;
            }
            w = new double[N];
            Arrays.fill(w, 0.0d);
            wf = true;
        }
        if (N <= 0) {
            return 0d;
        }
        double x = args[1].evaluate(ms);
        // The average is updated incrementally by removing the oldest sample's share and adding
        // the newest, instead of re-summing the window.
        lastAvg = lastAvg - (w[0] / N) + (x / N);
        // shift all values one left
        for (int i = 0; i < N - 1; i++) {
            w[i] = w[i + 1];
        }
        w[N - 1] = x;
        return lastAvg;
    }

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
