package de.fenmedor.methods.sysdyn;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.chart.interpolator.LinearInterpolator;
import de.fenmedor.methods.term.Term;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.util.LogConfigurator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract Simulation for any type of simulation.
 * Class will be in the instance of a ModelState
 */
public abstract class SimulationSolver implements ModelState {

    /** ISimulation. */
    protected ISimulation simulation;

    /** double value. */
    protected double time;
    /** stepsize. */
    protected double stepSize;

    /** List of factors. */
    protected List factors;

    /**
     * logger.
     */
    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

    /**
     * mode of the solver.
     */
    protected int mode = 0;

    /**
     * A null simulation gives step size 1. Otherwise the step size is copied once, so later
     * changes to the simulation do not reach this solver.
     */
    protected SimulationSolver(ISimulation sim) {
        simulation = sim;
        if (sim == null) {
            stepSize = 1;
        }
        else {
            // FIXME: What if step size or stop position changes later on?
            stepSize = sim.getStepSize();
        }
        setStepIndex(0);
    }

    /**
     * Sets the mode.
     * @param m as integer
     */
    public void setStepIndex(int m) {
        mode = m;
    }

    // --------------------------------------------------------------------
    // ModelState methods
    // --------------------------------------------------------------------

    /**
     * Adds the scaled influences of the incoming interactions of all levels to the buffer.
     * @param buf the buffer as double
     * @param fac the scaling factor
     */
    public void accumulateRates(double[] buf, double fac) {
        // buf must hold an index for every level up to maxLevel. Each level i gets the sum of
        // polarity × influence × fac over its incoming non-derived interactions.
        int maxLevel = simulation.getMaxLevel();
        int minLevel = simulation.getMinLevel();

        for (int i = minLevel; i <= maxLevel; ++i) {
            Factor to = simulation.getFactor(i);
            Collection inflows = to.getIncoming();
            for (Iterator j = inflows.iterator(); j.hasNext();) {
                Interaction ifc = (Interaction)j.next();

                if ("derived".equals(ifc.getType())) {
                    continue;
                }

                Factor f = (Factor)ifc.getFrom();
                double influence;
                if (f.getUseDependencies()) {
                    influence = Double.NaN;
                    List deps = f.getElementsByClassAndProperty(XYSeries.class,"type","dependent", 2);
                    ChartData xySeries = deps.isEmpty() ? null : (ChartData)deps.get(0);
                    if (xySeries != null) {
                        influence = interpolate(f.getTerm().evaluate(this), xySeries);
                    }
                }
                else {
                    influence = getInteractionValue(ifc);
                }

                // A NaN influence, such as from a delay that reaches before minX, contributes 0.
                if (Double.isNaN(influence)) {
                    influence = 0.0;
                }

                buf[i] += ifc.getPolarity() * influence * fac;
            }
            // for j
        }
        // for i
    }

    /**
     * Changes the current values to the values given by state
     * @param state The set state as ModelState
     */
    public final void copyStateFrom(ModelState state) {
        for (int i = simulation.getMinLevel(); i <= simulation.getMaxLevel(); ++i) {
            setValue(i, state.getValue(i));
        }
    }

    /**
     * Factor increases as scaled.
     * @param buf The accumulated influences as double
     * @param fac Time step as double
     */
    public final void advanceState(double[] buf, double fac) {
        // Euler-style update for levels only: value += fac × buf[i]. With value 5, fac 0.5 and buf
        // 2, the result is 6.
        for (int i = simulation.getMinLevel(); i <= simulation.getMaxLevel(); ++i) {
            setValue(i, getValue(i) + fac * buf[i]);
        }
    }

    /**
     * Maximizes state.
     */
    public void computeValues() {
        int j;
        int min;
        int max;

        // Mode 0 only logs. Mode 1 evaluates all dependants once and moves to mode 2, so a repeat
        // call does nothing.
        switch (mode) {
            case 0:
                LogConfigurator.getErrorHandler().errorWithCause(
                        "Cannot call maximize() at this time. Doing nothing.", (Throwable)null); //$NON-NLS-1$
                break;

            case 1:
                min = simulation.getMinDependants();
                max = simulation.getMaxDependants();
                for (j = min; j <= max; ++j) {
                    setValue(j, getFactorValue(j));
                }

                mode = 2;
                break;

            default:
                break;
        }
    }

    // --------------------------------------------------------------------
    // own methods
    // --------------------------------------------------------------------

    /**
     * Returns simulation.
     * @return ISimulation
     */
    public ISimulation getSimulation() {
        return simulation;
    }

    /**
     * Do simulation step.
     */
    public abstract void reset();

    /**
     * Returns step size.
     * @return double
     */
    public double getStepSize() {
        return stepSize;
    }

    /**
     * Sets step size.
     * @param size The size as double
     */
    public void setStepSize(double size) {
        stepSize = size;
    }

    /**
     * Returns simulation value.
     * @return double
     */
    public double getTime() {
        return time;
    }

    /**
     * Assigns a simulation value.
     * @param d double value
     */
    public void setTime(double d) {
        time = d;
    }

    /**
     * Evaluates the factor at the given index.
     * @param index the index
     * @return the value as double
     */
    public final double getFactorValue(int index) {
        return evaluateFactor(simulation.getFactor(index));
    }

    /**
     * A factor without a term yields NaN. With dependencies on, the term's value becomes the x of
     * the dependent XY series.
     */
    private final double evaluateFactor(Factor f) {
        Term term = f.getTerm();
        if (term == null) {
            if (logger.isLoggable(Level.FINEST)) {
            }
            return Double.NaN;
        }

        // We get the current dependend or independent variable value:
        double x = term.evaluate(this);

        if (f.getUseDependencies()) {
            // TODO: READ FUNCTIONAL FORMULA AS XY
            List deps = f.getElementsByClassAndProperty(XYSeries.class,"type","dependent", 2);
            ChartData xySeries = deps.isEmpty() ? null : (ChartData)deps.get(0);
            if (xySeries != null) {
                x = interpolate(x, xySeries);
            }
        }
        if (logger.isLoggable(Level.FINEST)) {
        }
        return x;
    }

    /**
     * A NaN result marks the series as a wrong dependant factor on the simulation.
     */
    private final double interpolate(double x, ChartData series) {
        LinearInterpolator interp = new LinearInterpolator();
        interp.setData(series);
        double v = interp.interpolate(x);
        if (Double.isNaN(v)) {
            // TODO: This can be called first iteration???
            simulation.addToWrongDependantFactors((Element2)series);
        }
        return v;
    }

    /**
     * @param input the interaction
     * @return Interaction value as Double
     */
    public double getInteractionValue(Interaction input) {
        // A null simulation or interaction yields NaN.
        if (simulation == null || input == null) {
            return Double.NaN;
        }
        Factor f = (Factor)input.getFrom();
        int index = simulation.getIndexFor(f);

        if (input.hasDelay()) {
            double timeLag = input.getDelay();
            double t = getTime();
            // Without a unit, the lag is subtracted directly: t 10 and lag 3 give 7. With a unit,
            // the lag is counted in that calendar unit back from t taken as millis.
            double startX = t - timeLag;
            if (!"nounit".equals(simulation.getTimeUnit())) {
                startX = DateUtilities.addUnits((long)getTime(), simulation.getTimeUnit(), -timeLag).getTime();
            }
            // A start before minX has no stored history, so the result is NaN.
            if (startX >= simulation.getMinX()) {
                return simulation.getDelayValue(index, startX);
            }
            else {
                return Double.NaN;
            }
        }
        else {
            Term term = f.getTerm();
            if (term != null) {
                return term.evaluate(this);
            }
            else {
                // A source factor without a term uses its current state value.
                return getValue(index);
            }
        }
    }

    /**
     * Sets the factors.
     * @param factors2 The factors as List
     */
    public void setCockpitFactors(List factors2) {
        factors = factors2;
    }

    /**
     * toString.
     * @return String
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append(getClass().getName() + '@' + hashCode() + "[now=");
        buf.append(getTime() + "; factors={");
        for (int i = 0; i < simulation.getNumberOfFactors(); ++i) {
            Factor factor = simulation.getFactor(i);
            buf.append("(\"" + factor + "\" --> " + getValue(i) + "), ");
        }
        buf.append("}; stepsize=" + getStepSize());
        buf.append(']');

        return buf.toString();
    }
}
