package de.fenmedor.model;

import de.fenmedor.methods.sysdyn.ISimulation;

import java.util.List;

/**
 * Notified after each simulation run with the results.
 */
public interface SimulationListener
{
    /**
     * A new simulation has been calculated.
     *
     * @param sim The simulation instance that produced the data.
     * @param results The (new) results.
     */
    public void simulationUpdated (ISimulation sim, List results);
}
