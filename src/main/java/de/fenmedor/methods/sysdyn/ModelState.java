package de.fenmedor.methods.sysdyn;

import de.fenmedor.model.elems.Interaction;

import java.util.List;

/**
 * The values of all factors of a simulation at one point in time. Terms evaluate against it, and
 * the integration methods advance one state into the next.
 */
public interface ModelState {

   ISimulation getSimulation();

   double getTime();

   void setTime(double t);

   /**
    * The step size h of this state. accumulateRates takes its own h as a parameter.
    */
   double getStepSize();

   void setStepSize(double stepSize);

   /**
    * getValue and setValue address the same slots by index.
    */
   double getValue(int index);

   void setValue(int index, double value);

   /**
    * 0: values not filled in, 1: levels set, dependants still to compute, 2: all computed.
    */
   void setStepIndex(int stage);

   /**
    * Computes start values and dependants from the levels (only in stage 1).
    */
   void computeValues();

   void setCockpitFactors(List factors);

   void reset();

   /**
    * Adds the rates of all levels, scaled by h, into the vector.
    */
   void accumulateRates(double[] vector, double h);

   void copyStateFrom(ModelState s);

   /**
    * Sets each level to its value + k[level] * scale.
    */
   void advanceState(double[] k, double scale);

   double getInteractionValue(Interaction inter);
}
