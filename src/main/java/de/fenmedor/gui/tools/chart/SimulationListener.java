/*
 * A callback interface whose single method receives a simulation.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.methods.sysdyn.ISimulation;

public interface SimulationListener {

    void onSimulation(ISimulation simulation);
}
