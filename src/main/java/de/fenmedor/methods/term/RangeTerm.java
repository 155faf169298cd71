package de.fenmedor.methods.term;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.methods.sysdyn.ModelState;
import de.fenmedor.util.simulation.RangeTermIterator;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the different values for monte Carlo simulations.
 * Will be constructed from the parser and contains three arguments
 * range[from, to, step]
 * This term's evaluate-method will be called by the rangeIterator only.
 */
public class RangeTerm extends AbstractTerm {

    private Logger log = Logger.getLogger(this.getClass().getPackage().getName());
    private final Level logLevel = Level.FINE;

    public RangeTerm() {
        super();
    }

    @Override
    public void reset() {
        super.reset();
    }

    public boolean allowsType(int argCount) {
        if (argCount == 3) {
            return true;
        }
        return false;
    }

    public int getKind() {
        return 3;
    }

    @Override
    public int arity() {
        return 1;   //value to store in the array (realValue but doesn't make sense)
    }

    @Override
    public boolean matches(int argInd, int argKind) {
        if ((argInd == 1 && argKind == 1) ||
                (argInd == 2 && argKind == 1) ||
                (argInd == 3 && argKind == 1)) {
            return true;
        }
        return false;
    }

    /**
     * this evaluate should only be called by the RangeIterator.
     */
    @Override
    public double evaluate(ModelState context) {
        double from = args[0].evaluateWithoutContext();
        double to = args[1].evaluateWithoutContext();
        double step = args[2].evaluateWithoutContext();
        // Needs from < to and step > 0; any other input gives NaN here but {0.0} from buildValues.
        if (!(from >= to) && !(step <= 0)) {
            double domain = to - from;
            // A range narrower than one step yields 0.0 instead of looking up a value.
            if (domain < step) {
                return 0.0;
            }
            ISimulation sim = context.getSimulation();
            RangeTermIterator iterator = sim.getRangeMatrix();
            int mcIndex = sim.getMonteCarloIndex();
            // With more than one Monte Carlo run, index 0 is always read.
            if (sim.getMonteCarloAmount() > 1) {
                log.log(Level.FINE, "RangeTerm.evaluate(), Monte Carlo was taken");
                mcIndex = 0;   // this is important
            }
            double value = iterator.getValue(this, mcIndex);
            if (context.getTime() == 1) {
                log.log(Level.FINE, "RangeTerm.evaluate(), mcIndex = " + mcIndex);
                log.log(Level.FINE, "RangeTerm.evaluate(), value = " + value);
            }
            return value;
        }
        return Double.NaN;
    }

    /**
     * return the calculated values array for this Term.
     * Will be called by the simulation to add it in the dictionary.
     *
     * @return The calulated double array for this rangeTerm.
     */
    public double[] getValues() {
        double from = args[0].evaluateWithoutContext();
        double to = args[1].evaluateWithoutContext();
        double step = args[2].evaluateWithoutContext();
        return buildValues(from, to, step);
    }

    /**
     * build the values array based on the from,- to- and step argument
     *
     * @return the calculated values.
     */
    private double[] buildValues(double from, double to, double step) {
        log.log(logLevel, "------------------------------- " + factor);
        log.log(logLevel, "from = " + from);
        log.log(logLevel, "to = " + to);
        log.log(logLevel, "step = " + step);

        double domain = to - from;
        if (!(from >= to) && !(step <= 0)) {
            if (domain < step) {
                double[] r = {0.0};
                return r;
            }
            int size;
            double[] values;
            try {
                log.log(logLevel, "ceil = " + (Math.ceil(domain / step)));
                // Counts steps rounded up and adds one more when the last value still fits, e.g. 0
                // to 10 by 2 gives 6 values 0, 2, ..., 10; 0 to 9 by 2 gives 5 values 0, 2, ...,
                // 8.
                int steps = (int) Math.ceil(domain / step);
                if ((from + steps * step) > to) {
                    size = steps;
                } else {
                    size = steps + 1;
                }
                log.log(logLevel, "sseie = " + size);
                values = new double[size];
                for (int i = 1; i <= size; i++) {
                    values[i - 1] = from + (i - 1) * step;
                    log.log(logLevel, "nextVal = " + values[i - 1]);
                }
            } catch (Exception e) {
                log.log(Level.SEVERE, I18N.get("Errors").getString("RangeTerm.Exception_in_buildValuesArray_{0}", e));
                values = new double[1];
                values[0] = Double.NaN;
                size = 1;
            }
            log.log(logLevel, "size = " + size);
            return values;
        }
        double[] r = {0.0};
        return r;
    }
}
