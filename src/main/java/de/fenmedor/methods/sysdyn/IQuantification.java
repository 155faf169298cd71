/*
 * Declares the contract for a quantification step that an identifiable object runs against a
 * simulation.
 */
package de.fenmedor.methods.sysdyn;

import de.fenmedor.Identifiable;

public interface IQuantification extends Identifiable
{
  public static final String[] TYPE_NAMES = 
  {
    "quantification"
  };
  public abstract void quantify(ISimulation sim, boolean always);
  
  public abstract void initialize(ISimulation sim);
}
