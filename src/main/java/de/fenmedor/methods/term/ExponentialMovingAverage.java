package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public class ExponentialMovingAverage extends AbstractTerm {

    private double y = 0.0;
    private double lastX = 0.0;

    @Override
    public void reset() {
        super.reset();
        y = Double.NaN;
        lastX = 0.0;
    }

    @Override
    public double evaluate(ModelState ms) {
        // State restarts at the simulation start time, so repeated runs do not carry over values.
        if (ms.getSimulation().getStartTime() == ms.getTime()) {
            y = Double.NaN;
            lastX = 0.0;
        }
        double alpha = args[0].evaluate(ms);
        double x = args[1].evaluate(ms);
        // TODO alpha should be between 0 and 1 , really? Just check?
        if ((alpha <= 0) || (1 < alpha)) {
            return x;
        }
        // The first input seeds the running value.
        if (Double.isNaN(y)) {
            y = x;
        } else {
            // TODO make sure we have a correct time series with TickHisotry
            // delta-t is not considered yet
            y = (alpha * x) + ((1 - alpha) * y);
            lastX = x; // save last x
        }
        return y;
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
