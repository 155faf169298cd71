package de.fenmedor.gui.tools.chart;

import de.fenmedor.methods.sysdyn.ISimulation;

/**
 * Axis hook that receives a simulation through setSimulation.
 */
public interface SimulationAxis {
	/**
	 *
	 * @param osim the simulation
	 */
	public void setSimulation(ISimulation osim);
}
