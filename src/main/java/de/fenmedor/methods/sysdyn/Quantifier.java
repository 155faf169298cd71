package de.fenmedor.methods.sysdyn;

import de.fenmedor.Method2;

/**
 * Implementors of this interface are able to determine values for a given simulation.
 * 
 */
public interface Quantifier extends Method2 {
	// the types supported by this method
	public static final String[] TYPES = new String[] {"quantification"};
	
   /**
    * Determines values for each equation in a given simulation.
    * 
    * @param simulation
    *           the simulation to quantify.
    */
   public abstract void quantify(ISimulation simulation, boolean dynamic);
}
