/*
 * Declares the contract for a system-dynamics simulation, which is also a data set. It covers
 * indexed access to factors, paths, params and time series, along with the time axis: start and
 * end time or date, step size, method and time unit. It also covers Monte Carlo and range
 * settings, a memory estimate, a state code and a thread that runs the simulation. The shared
 * constants map a duration in milliseconds to a time-unit name.
 */
package de.fenmedor.methods.sysdyn;

import de.fenmedor.methods.graph.IPath;
import de.fenmedor.model.IDataSet;
import de.fenmedor.model.TimeSeries;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Param;
import de.fenmedor.util.math.DynamicalMatrix;
import de.fenmedor.util.simulation.RangeTermIterator;

import java.text.ChoiceFormat;
import java.util.Date;

/**
 * timeUnitNames puts "nounit" before the nine units of timeUnitCodes, so its ten entries line up
 * with the ten ChoiceFormat limits; a duration below 1 ms maps to "nounit".
 */
public abstract interface ISimulation extends IDataSet
{
   /**
    * Pairs of unit name and numeric code, alternating.
    */
   public static final String[] timeUnitCodes = { "seconds", "0", "minutes", "1", "hours",
         "2", "days", "3", "weeks", "4", "months", "5", "quarters", "6", "halfYears", "7",
         "years", "8" };
   /**
    * Display names ordered to match the limits of timeUnitFormat below.
    */
   public static final String[] timeUnitNames = { "nounit", "seconds", "minutes", "hours",
         "days", "weeks", "months", "quarters", "halfYears", "years" };
   /**
    * Limits in milliseconds; a duration maps to the largest unit whose limit it reaches. Month,
    * quarter, half year and year use fixed 30, 90, 180 and 365 days; the long literals keep those
    * products from overflowing int. Example: 2 hours is 7,200,000 ms, reaching 3,600,000, so
    * hours.
    */
   public static final ChoiceFormat timeUnitFormat = new ChoiceFormat(new double[] { 1, 1000,
         60 * 1000, 60 * 60 * 1000, 24 * 60 * 60 * 1000, 7 * 24 * 60 * 60 * 1000,
         30 * 24L * 60 * 60 * 1000, 90 * 24L * 60 * 60 * 1000, 180 * 24L * 60 * 60 * 1000,
         365 * 24L * 60 * 60 * 1000 }, timeUnitNames);

   /**
    * After cleanUp and a garbage collection, this estimate is compared with the free heap; unless
    * the free heap is larger, the user is asked whether to run anyway.
    */
   public abstract long getExpectedMemory();

   /**
    * After a refresh, callers in this document enqueue a run only when the state is 2; any other
    * value is logged as an unchanged model, and the update still returns true.
    */
   public abstract int getState();

   public abstract int getIndexFor(Element2 element);

   public abstract Factor getFactor(int index);

   public abstract IPath getPath(int index);

   public abstract Param getParam(int index);

   public abstract int getMinInput();

   public abstract int getMaxInput();

   public abstract int getMinStart();

   public abstract int getMaxStart();

   public abstract int getMinLevel();

   public abstract int getMaxLevel();

   public abstract int getMinDependants();

   public abstract int getMaxDependants();

   public abstract int getMinPath();

   public abstract int getMaxPath();

   public abstract TimeSeries getTimeseries(int index);

   public abstract String getMethod();

   public abstract void setMethod(String method);

   public abstract double getMinX();

   public abstract double getMaxX();

   public abstract double getStepSize();

   public abstract void setStepSize(double stepSize);

   public abstract void setEndTime(double d);

   public abstract double getEndTime();

   public abstract void setStartTime(double d);

   public abstract double getStartTime();

   public abstract void setStartDate(Date date);

   public abstract void setEndDate(Date date);

   public abstract String getTimeUnit();

   public abstract void setDominantPathAnalysis(boolean enabled);

   public abstract boolean getUseBeginning();

   public abstract void setUseBeginning(boolean useBeginning);

   public abstract boolean getDominantPathAnalysis();

   public abstract boolean isDominantPathAnalysisLocked();

   public abstract Factor getFactorByName(String name);

   public abstract int getNumberOfFactors();

   public abstract int getNumberOfPaths();

   public abstract IPath getDominantPath(Factor factor, int index);

   /**
    * Called with mode 0 inside an undo transaction, right after manual formulas are parsed and
    * every existing term is reset.
    */
   public abstract void refresh(int mode);

   public abstract double getDelayValue(int index, double d);

   public abstract int getSimulationLength();

   /**
    * Callers enqueue the returned Thread on a runnable queue; the flag is passed as given, and it
    * is true only on the second update pass when analysed factors exist.
    */
   public abstract Thread createSimulationRunnable(boolean start);

   public abstract void addToWrongDependantFactors(Element2 element);

   public abstract DynamicalMatrix getDynamicalMatrix();

   /**
    * Called before the memory estimate is read, with the caller's askOnMemory flag passed through.
    */
   public abstract void cleanUp(boolean askOnMemory);

   public abstract boolean isLastStep();

   public abstract boolean isFirstStep();

   public abstract void putValueForLevel(int level, double value);

   public abstract double getValueForLevel(int level);

   public abstract int getMonteCarloAmount();

   public abstract void setMonteCarloAmount(int amount);

   public abstract int getMonteCarloIndex();

   public abstract void setRangeAmount(int amount);

   /**
    * The value combinations of the range terms in the simulated formulas, one column per run.
    */
   public abstract RangeTermIterator getRangeMatrix();
}
