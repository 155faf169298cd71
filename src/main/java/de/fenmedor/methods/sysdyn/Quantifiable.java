/*
 * Diagram element whose quantification can be switched on or off for a given simulation.
 */
package de.fenmedor.methods.sysdyn;

import de.fenmedor.DiagramProvider;

public interface Quantifiable
  extends DiagramProvider
{
  static public final String[] quantificationTypes =
    { "quantification" };

  public abstract void setQuantified(ISimulation paramISimulation, boolean paramBoolean);
}
