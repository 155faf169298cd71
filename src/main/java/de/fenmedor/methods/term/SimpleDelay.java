/*
 * Computes a delayed copy of an input factor: each evaluation reads the input from one step back,
 * places it in a time-keyed map at that step's time shifted by the delay value seen then, and
 * interpolates the map at the current time. On the first step the map is seeded with NaN at every
 * simulation step, so reset must run before evaluation to create the map. Repeated calls within
 * one time step reuse the last interpolator. A zero delay passes the current input straight
 * through, and a failed check of it triggers a warning at the end time.
 */
package de.fenmedor.methods.term;

import de.fenmedor.gui.tools.chart.interpolator.AbstractInterpolator;
import de.fenmedor.gui.tools.chart.interpolator.Interpolator;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.methods.sysdyn.ModelState;
import de.fenmedor.model.TimeSeries;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.util.LogSetup;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Represents an immediate delay.
 */
public class SimpleDelay extends AbstractTerm {

    /**
     * Maps time to the summed input arriving then; NaN marks steps where nothing has been
     * scheduled yet.
     */
    private Map delays;
    private boolean zeroDelayFlag = false;

    /**
     * Delay value from the previous step; NaN until one full evaluation has run.
     */
    private double previousInput = Double.NaN;
    private Interpolator interpolator;
    /**
     * Time of the last full evaluation, so a second call at the same time skips recomputation.
     */
    private double lastTime = Double.NaN;

    public SimpleDelay() {
    }

    @Override
    public void reset() {
        super.reset();
        delays = new HashMap();
        previousInput = Double.NaN;
        lastTime = Double.NaN;
    }

    public boolean allowsType(int argCount) {
        if (argCount == 2) {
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
    public boolean matches(int argInd, int argKind) {
        // The second argument must be a variable reference, because evaluate reads that factor's
        // series by name.
        if (!(args[1] instanceof VariableTerm)) {
            return false;
        }
        if (argInd <= 2 &&
                argKind == 1) {
            return true;
        }
        return false;
    }

    /**
     * returns the value of the delay series at the current time
     */
    @Override
    public double evaluate(ModelState context) {
        Simulation sim = (Simulation) context.getSimulation();
        int mcIndex = sim.getMonteCarloIndex();
        String unit = sim.getTimeUnit();

        //initDelays beim 1.Berechnen
        if (context.getSimulation().getStartTime() == context.getTime()) {
            zeroDelayFlag = false;
            initDelays(sim, unit);
        }

        double amount;
        double y = Double.NaN;
        double x = context.getTime();
        // The interpolator is set later in any call that assigns lastTime, so it exists whenever
        // this branch is taken.
        if (lastTime == x) {
            y = interpolator.interpolate(x);
            return y;
        }
        lastTime = x;
        Factor thisFactor = getFactor();
        double stepSize = sim.getStepSize();
        double arg1 = args[0].evaluate(context);

        VariableTerm varTerm = (VariableTerm) args[1];
        Factor inputFactor = sim.getFactorByName(varTerm.getFactorName());
        boolean delaysAdded = false;
        if (arg1 == 0) {
            boolean checked = DelayCheck.check(this);
            delaysAdded = true;
            if (!checked) {
                zeroDelayFlag = true;
            }
        }

        // Setze t fuer Abfrage des Inputs eins zurueck
        double previousTime = x - stepSize;

        if (!"nounit".equals(unit)) {
            // With a time unit, times are millisecond dates, so one step back means one calendar
            // unit before the current date.
            previousTime = DateUtilities.addUnits(new Date((long) context.getTime()), unit, -1).getTime();
        }

        amount = inputFactor.getSimSeries().getSeries(mcIndex).getValue(previousTime);

        double value = varTerm.evaluate(context);

        // Example: stepSize 1 and previousInput 3 give 2, so at x = 5 the input read at time 4 is
        // scheduled at 7, three steps after it occurred.
        double arg1m1 = previousInput - stepSize;

        if (!"nounit".equals(unit)) {
            Date currentDate = new Date((long) context.getTime());
            Date dateNew = DateUtilities.addUnits(currentDate, unit, 1);
            // Scales by the length in milliseconds of one unit starting at the current date.
            arg1m1 = (dateNew.getTime() - currentDate.getTime()) * arg1m1;
        }

        if (delaysAdded) {
            addDelay(x, value);
        }
        // A zero or not-yet-known previous delay schedules nothing here; zero delays go through
        // delaysAdded instead.
        if (!Double.isNaN(previousInput) && (previousInput != 0)) {
            addDelay(x + arg1m1, amount);
        }

        TimeSeries series = thisFactor.getSimSeries().getSeries(mcIndex);
        String type = null;
        if (series == null) {
            type = "linear";
        } else {
            type = series.getInterpolator();
        }
        // Uses the interpolation type of this factor's own series, or linear when it has none.
        interpolator = AbstractInterpolator.create(type);
        XYSeries newSeries = new XYSeries();

        Set keys = delays.keySet();
        for (Iterator it = keys.iterator(); it.hasNext(); ) {
            Double nextKey = (Double) it.next();
            Double nextVal = (Double) delays.get(nextKey);
            newSeries.addValue(nextKey, nextVal);
        }
        interpolator.setData(newSeries);
        y = interpolator.interpolate(x);

        //show warning message when delay stays zero for longer time
        if (zeroDelayFlag && (context.getSimulation().getEndTime() == context.getTime())) {
            LogSetup.getErrorHandler().reportWarning("SimpleDelay.zeroDelayProblem_{0}", new Object[]{thisFactor.getName()});

        }

        previousInput = arg1;

        return y;

    }

    private void addDelay(double time, double value) {
        // Inputs landing on the same time are summed, with a NaN placeholder counted as 0.
        if (delays.containsKey(time)) {
            double oldVal = ((Double) delays.get(time)).doubleValue();
            if (Double.isNaN(oldVal)) {
                oldVal = 0.0;
            }
            delays.put(time, oldVal + value);
        } else {
            delays.put(time, value);
        }
    }

    private void initDelays(ISimulation sim, String unit) {
        double startTime = sim.getStartTime();
        double endTime = sim.getEndTime();
        double stepSize = sim.getStepSize();
        // Keys are exact doubles, so addDelay merges only with identical times, not nearby ones.
        for (double val = startTime; val <= endTime; ) {
            delays.put(val, Double.NaN);
            if ("nounit".equals(unit)) {
                val += stepSize;
            } else {
                Date currentDate = new Date((long) val);
                Date dateNew = DateUtilities.addUnits(currentDate, unit, 1);
                val = dateNew.getTime();
            }
        }
    }

}
