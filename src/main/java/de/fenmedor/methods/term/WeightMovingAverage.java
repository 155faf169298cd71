package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

import java.util.Arrays;

/**
 * Weighted moving average of the second argument over the time span
 * given by the first argument.
 */
public class WeightMovingAverage extends AbstractTerm {
  private boolean initialized = false;

  private double[] window;

  private double windowSum = 0;

  private double weightedSum = 0;

  private double weightTotal = 0d;

  private int order = 0;

  @Override
  public void reset() {
    super.reset();
    
    initialized = false;
    window = null;
    windowSum = 0d;
    weightedSum = 0d;
    weightTotal = 0;
    order = 0;
  }

  @Override
  public double evaluate(ModelState ms) {
    
    if (ms.getSimulation().getStartTime() == ms.getTime()) { // new simulation - reset variables
      initialized = false;
      window = null;
      windowSum = 0d;
      weightedSum = 0d;
      weightTotal = 0;
      order = 0;
    }
    
    if (!initialized) {
      // first time for initialization
      order = (int) (args[0].evaluate(ms) / ms.getStepSize());
      initialized = true;

      if (order <= 0) {
        // order <= 0. no init needed
        return 0;
      }

      // Integer division: order 4 gives 10.
      weightTotal = (order * (order + 1)) / 2;
      window = new double[order];
      Arrays.fill(window, 0);
    }

    if (order <= 0) {
      return 0;
    }

    double arg1 = args[1].evaluate(ms);

    // Adds the new value at full weight and lowers all older weights by one through the window
    // sum.
    weightedSum = weightedSum + (order * arg1) - windowSum;

    windowSum = windowSum + arg1 - window[0];
    
    // Shifts the window left so index 0 holds the oldest value.
    for (int i=0;i<order - 1;i++) {
      window[i] = window[i+1];
    }
    
    window[order - 1] = arg1;

    // Divides by the sum of the weights from order down to 1.
    return weightedSum / weightTotal;
  }

  @Override
  public int arity() {
    return 1;
  }

  @Override
  public boolean matches(int pos, int type) {
    return pos <= 2 && type == 1;
  }

  public boolean allowsType(int type) {
    return type == 2;
  }

  public int getKind() {
    return 2;
  }
}
