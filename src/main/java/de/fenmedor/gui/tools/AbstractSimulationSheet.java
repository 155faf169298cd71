/*
 * Sheet base that keeps a screen state and one simulation property listener, and can detach that
 * listener from each Simulation in the current project.
 */
package de.fenmedor.gui.tools;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.model.elems.Simulation;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * 
 * Defines a skeleton implementation for sheets that react on simulation changes.
 *
 */
public abstract class AbstractSimulationSheet extends AbstractSheet {
  protected ScreenState2 screenState;
  protected PropertyChangeListener simulationListener; 
 
  public AbstractSimulationSheet(final SheetTool tool, final ScreenState2 screen) {
    super(tool);
    screenState = screen;
  }

  protected void disposeSimulationListeners() {
    // The list is read from the project on each call, so simulations added after the listener was
    // attached are included.
    List simulations = screenState.getModel().getProject().getElementsByClass(Simulation.class);
    for(int i=0; i<simulations.size(); i++) {
      Simulation simulation = (Simulation)simulations.get(i);
      // Without a listener set, the loop removes nothing.
      if(simulationListener != null) {
        simulation.removePropertyChangeListener(simulationListener);
      }
    }
  }
}
