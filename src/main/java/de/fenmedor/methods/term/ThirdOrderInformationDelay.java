package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * Computes third order information delay function.
 */
public final class ThirdOrderInformationDelay extends AbstractTerm {

 	private double stage1 = 0.0;
 	private double stage2 = 0.0;
 	private double stage3 = 0.0;
 	
  @Override
  public void reset() {
    super.reset();

		stage1 = 0.0;
		stage2 = 0.0;
		stage3 = 0.0;
  }
  
  /**
   * Computes 3rd order information delay function.
   */
  @Override
  public double evaluate(ModelState ms) {
    
    // Stages also reset when time equals the start time, so a rerun starts empty even without
    // reset.
    if (ms.getSimulation().getStartTime() == ms.getTime()) { // new simulation - reset variables
    	stage1 = 0.0;
  		stage2 = 0.0;
  		stage3 = 0.0;
    }
    
    double timeStep = ms.getStepSize();
    double il = args[1].evaluate(ms); // [0] = average delay time, [1] = input
    double averageTime = args[0].evaluate(ms);

    // Output is the third stage before this step's update, so it lags by one step.
    double theOutput = stage3;

    // zero delay
    if (averageTime <= 0) {
      return il;
    } 
    // nonzero delay
    else {
    	// delay through each stage
      double fos = (il - stage1) / (averageTime/3.0);
      double sos = (stage1 - stage2) / (averageTime/3.0);
      double tos = (stage2 - stage3) / (averageTime/3.0);
      
      // update each stage
      stage1 += fos * timeStep;
      stage2 += sos * timeStep;
      stage3 += tos * timeStep;
      
      return theOutput;
    }
  }

  @Override
  public int arity() {
    return 1;
  }

  @Override
  public boolean matches(int pos, int type) {
    return pos <= 2 && type == 1;
  }

  public int getKind() {
    return 2;
  }

  public boolean allowsType(int type) {
    return type == 2;
  }
}
