package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * ThirdOrderMaterialDelay(d, m).
 *
 * Computes the third order material delay function as a
 * system of three stages.
 */
public final class ThirdOrderMaterialDelay extends AbstractTerm {
 	
	double stage1 = 0.0;
	double stage2 = 0.0;
	double stage3 = 0.0;
	
	 @Override
	 public void reset() {
		    super.reset();

				stage1 = 0.0;
				stage2 = 0.0;
				stage3 = 0.0;
		  }
	
   @Override
   public double evaluate(ModelState ms) {
    
    // Stages reset at the start time so a new run starts empty.
    if (ms.getSimulation().getStartTime() == ms.getTime()) { // new simulation - reset variables
      stage1 = 0.0;
      stage2 = 0.0;
      stage3 = 0.0;
    }

    double ml = args[1].evaluate(ms);   // [0] = average delay time, [1] = inflow
    double averageTime = args[0].evaluate(ms);
    
    double timestep = ms.getStepSize();
		
    // zero delay (to avoid division by zero)
    if (averageTime <= 0) {
      return ml;
    }
    
		// Outflows use a third of the delay time per stage.
		double of1 = stage1/(averageTime/3.0);
    double of2 = stage2/(averageTime/3.0);
		double of3 = stage3/(averageTime/3.0);
    		
		
		stage1 += (ml  - of1) * timestep;
		stage2 += (of1 - of2) * timestep;
		stage3 += (of2 - of3) * timestep;
    
    // Returns the third outflow computed from stock levels before this step's update.
    return of3;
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
