/*
 * Provides shared stepping logic for numeric integrators over a simulation's factors. Subclasses
 * supply per-index storage through getValue and setValue, and this class computes rate increments,
 * shifts states by scaled rate vectors and refreshes derived values. accumulateRates walks each
 * level factor's incoming interactions, takes either an interpolated dependent-series value or a
 * stored or delayed source value, and adds polarity × value × h into the caller's vector.
 * computeValues depends on the stage: setStepIndex(1) must come before it so that start and
 * dependant factors are recomputed, and afterwards the stage is 2. Time, step size and the
 * simulation are shared state that terms evaluated against this object read.
 */
package de.fenmedor.methods.sysdyn;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.chart.interpolator.LinearInterpolator;
import de.fenmedor.methods.term.Term;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.util.LogConfigurator;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractSolver implements ModelState {
   
   /**
    * Stage that controls computeValues: 0 means values were never prepared and the call only
    * reports an error, 1 triggers recomputation of start and dependant factors, and 2 or above
    * means the values are already current.
    */
   protected int stage = 0;
   private Logger logger = Logger.getLogger(getClass().getPackage().getName());
   protected double time;
   protected double stepSize;
   protected ISimulation simulation;
   protected List itemList;
   
   protected AbstractSolver(ISimulation s) {
      simulation = s;
      // Without a simulation the step size falls back to 1; the no-simulation constructors of
      // ArraySolver take this path, and methods that read simulation ranges cannot be used on such
      // an instance.
      if (s == null) stepSize = 1d;
      else stepSize = s.getStepSize();
      // A new solver starts at stage 0, so computeValues does no recomputation until
      // setStepIndex(1) is called.
      setStepIndex(0);
   }
   
   public void setStepIndex(int stage) {
      this.stage = stage;
   }
   
   /**
    * @param vector
    * @param h a step size.
    */
   public void accumulateRates(double[] vector, double h) {
      // eval g_i(y(t_n)) and then k_i(t_n;h) = h g_i(y(t_n))
      simulation.getMinX();
      // Only the level range minLevel..maxLevel, both ends inclusive, is visited, and it indexes
      // both the factors and the vector, so the vector must hold at least maxLevel + 1 entries.
      // Each incoming interaction adds value × polarity × h to the existing entry rather than
      // replacing it; for example value 4, polarity -1 and h 0.5 lower vector[level] by 2.
      int minLevel = simulation.getMinLevel();
      double t = getTime();
      int maxLevel = simulation.getMaxLevel();
      for (int level = minLevel; level <= maxLevel; level++) {
         Factor factor = simulation.getFactor(level);
         Iterator it = factor.getIncoming().iterator();
         while (it.hasNext()) {
            Interaction inter = (Interaction) it.next();
            if ("derived".equals(inter.getType()))
               continue; // derived paths are not part of the equations
            double partSteadyRate = Double.NaN;
            Factor from = (Factor) inter.getFrom();
            // A source that uses dependencies has its term evaluated and mapped through its first
            // dependent XY series, and with no such series the value stays NaN; any other source
            // gives its stored or delayed value without evaluating its term.
            if (from.getUseDependencies()) {
               // use dependent series
               List deps = from.getElementsByClassAndProperty(XYSeries.class, "type", "dependent", 2);
               ChartData f = deps.isEmpty() ? null : (ChartData) deps.get(0);
               if (f != null) {
                  partSteadyRate = from.getTerm().evaluate(this);
                  partSteadyRate = interpolate(partSteadyRate, f);
               }
            } else // delay
               partSteadyRate = getDelayedInteractionValue(inter);

            // NaN from a missing series, a delay reaching before the start or a failed
            // interpolation counts as a zero rate. On the first step, when the simulation does not
            // use its beginning, the signed rate without the factor h is also passed to the
            // simulation once per interaction.
            if (Double.isNaN(partSteadyRate)) partSteadyRate = 0;
            // special case for startTime: store values for delay
            if ((!simulation.getUseBeginning()) && simulation.isFirstStep()) simulation.putValueForLevel(level, inter.getPolarity() * partSteadyRate);

            // accumulate increments
            vector[level] += partSteadyRate * inter.getPolarity() * h; 
         }
      }
   }
   
   /**
    * Only level slots are copied; start, dependant and path slots of this state keep their
    * previous values.
    */
   public final void copyStateFrom(ModelState s) {
      int minLevel = simulation.getMinLevel();
      int maxLevel = simulation.getMaxLevel();
      for (int level = minLevel; level <= maxLevel; level++) { // variablenstufe
         setValue(level, s.getValue(level));
      }
   }
      
   /**
    * Moves each level by its rate times scale; a level of 10 with k = 4 and scale 0.5 becomes 12.
    */
   public final void advanceState(double[] k, double scale) {
      int minLevel = simulation.getMinLevel();
      int maxLevel = simulation.getMaxLevel();
      for (int level = minLevel; level <= maxLevel; level++) { // variablenstufe
         this.setValue(level, this.getValue(level) + k[level] * scale);
      }
   }

   public void computeValues() {
      switch (stage) {
         case 0: // not maximized
            LogConfigurator.getErrorHandler().errorWithCause("Cannot call maximize() at this time. Doing nothing.", (Throwable) null);
            break;
         case 1: // only preliminary rates
            // Start factors are written before dependants, so a dependant term that reads this
            // state sees the refreshed start values; setting stage 2 afterwards makes repeated
            // calls do nothing until the stage is set again.
            int minLevel = simulation.getMinStart();
            int maxLevel = simulation.getMaxStart();
            for (int level = minLevel; level <= maxLevel; level++) {
               setValue(level, getFactorValue(level));
            }
            int tmpMinLevel = simulation.getMinDependants();
            int tmpMaxLevel = simulation.getMaxDependants();
            for (int level = tmpMinLevel; level <= tmpMaxLevel; level++) {
               setValue(level, getFactorValue(level));
            }
            stage = 2;
            break;
         default:
            // already maximized: nothing to do
      }
   }
   
   public ISimulation getSimulation() {
      return simulation;
   }

   public abstract void reset();

   public double getStepSize() {
      return stepSize;
   }
   
   public void setStepSize(double stepSize) {
      this.stepSize = stepSize;
   }
   
   public double getTime() {
      return time;
   }

   public void setTime(double t) {
      time = t;
   }
   
   /**
    * Returns NaN if simulation or interaction is null.
    */
   public double getInteractionValue(Interaction inter) {
      if (simulation == null || inter == null) return Double.NaN;
      Factor from = (Factor) inter.getFrom();
      int fromLevel = simulation.getIndexFor(from);
      if (inter.hasDelay()) {
         double delay = inter.getDelay();
         // Without a time unit the delay is subtracted directly, so time 10 and delay 3 give 7;
         // with a calendar unit the current time is treated as milliseconds and shifted back by
         // delay units. A target time before the simulation's minimum X yields NaN instead of a
         // lookup.
         double time = getTime() - delay;

         if (!"nounit".equals(simulation.getTimeUnit())) 
            time = DateUtilities.addUnits((long) getTime(), simulation.getTimeUnit(), -delay).getTime();
         if (time >= simulation.getMinX()) {
            return simulation.getDelayValue(fromLevel, time);
         } else return Double.NaN;
      } else {
         // An undelayed source returns its term evaluated against this state, or its stored value
         // when it has no term.
         Term t = from.getTerm();
         if (t != null) return t.evaluate(this);
         else return getValue(fromLevel);
      }
   }

   /**
    * Returns NaN if simulation or interaction is null.
    */
   public double getDelayedInteractionValue(Interaction inter) {
      if (simulation == null || inter == null) return Double.NaN;
      Factor from = (Factor) inter.getFrom();
      int fromLevel = simulation.getIndexFor(from);
      if (inter.hasDelay()) {
         double delay = inter.getDelay();
         double time = getTime() - delay;

         if (!"nounit".equals(simulation.getTimeUnit())) 
            time = DateUtilities.addUnits((long) getTime(), simulation.getTimeUnit(), -delay).getTime();
         if (time >= simulation.getMinX()) {
            return simulation.getDelayValue(fromLevel, time);
         } else return Double.NaN;
      } else {
         // Unlike getInteractionValue, an undelayed source is read from its stored value without
         // evaluating its term; accumulateRates uses this variant.
         return getValue(fromLevel);
      }
   }

   public void setCockpitFactors(List il) {
   	this.itemList = il;
   }   
   
   /**
    * Get value of factor with index 'index'. <br>
    * <ul>
    *   <li> If factor is an input series, its input value at the current time is used.
    * 	<li> Otherwise the term of the factor is evaluated.
    * </ul>
    */
   public final double getFactorValue(int index) {
      Factor f = simulation.getFactor(index);
      double val = 0d;
      // Input series are read at the current time field; every other factor goes through its term
      // and optional dependent-series interpolation.
      if (ModelUtilities.isNotInputSeries(f)) 
         val = evaluateTerm(f);
      else 
         val = f.getInputValueAtTime(time);
      
      return val;
   }
   
   private final double evaluateTerm(Factor f) {
      double val = 0d;
   	Term t = f.getTerm();
   	// A factor without a term yields NaN, which computeValues writes straight into the state.
   	if (t == null) {
   		if (logger.isLoggable(Level.FINEST)) {
   		}
   		return Double.NaN;
   	}
	      val = t.evaluate(this);
      
        if (f.getUseDependencies()) { // interpolate ?
           List deps = f.getElementsByClassAndProperty(XYSeries.class, 
            "type",
            "dependent",
            2);
           ChartData dependent = deps.isEmpty() ? null : (ChartData) deps.get(0);
           if (dependent != null) val = interpolate(val, dependent);
        }
      
      if (logger.isLoggable(Level.FINEST)) {
      }
      return val;
   }

   private final double interpolate(double val, ChartData dependent) {
      LinearInterpolator ip = new LinearInterpolator();
      ip.setData(dependent);
      double interValue = ip.interpolate(val);
      if (Double.isNaN(interValue)) {
         // A NaN result records the series with the simulation as a faulty dependency, and the NaN
         // is still returned to the caller.
         simulation.addToWrongDependantFactors((Element2) dependent);
      }
      return interValue;
   }
   
   /**
    *  Returns a string with the values of all factors.
    */
   public String toString() {
   	// Lists every factor index from 0 up to the factor count, not only the level range, each as
   	// its quoted name with its current value.
   	StringBuffer sb = new StringBuffer();
   	sb.append(getClass().getName() + '@' + hashCode() + "[now=");
      sb.append(getTime() + "; factors={");
   	/* value at each level */
    for(int i=0;i<this.simulation.getNumberOfFactors();i++){
    	Factor f = this.simulation.getFactor(i);
 	 	sb.append("(\"" + f + "\" --> " + getValue(i) + "), ");
    }
    sb.append("}; stepsize=" + getStepSize());
   	sb.append(']');
   	return sb.toString();
   }
}
