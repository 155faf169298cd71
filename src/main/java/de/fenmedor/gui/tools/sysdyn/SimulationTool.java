/*
 * Supplies a single-sheet tool that opens a SimulationControl for the simulation belonging to a
 * model element. initialize pulls its collaborators from the children map and registers one open
 * action under the command "SimulationControl.open". The action picks a candidate element, lookup
 * maps it to an ISimulation that it finds or generates, and instantiateSheet wraps a fresh
 * SimulationControl bound to that simulation in a SheetAdapter.
 */
package de.fenmedor.gui.tools.sysdyn;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.ContextManager2;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.Action;

/**
 * This tool opens a sheet with the parameters of a simulation.
 */
class SimulationTool extends AbstractSingleSheetTool {

  private IActionRegistry actionRegistry;

  private ContextManager2 contextManager;

  private ScreenState2 screenState;

  private Logger logger = Logger.getLogger(getClass().getPackage().getName());

  /**
   * Opens the simulation sheet for the given, the selected or the current
   * element.
   */
  private final IDecisiveAction openAction = new AbstractDecisiveAction(
      "SimulationControl.open") {

    @Override
    public void actionPerformed(ActionEvent e) {
      // Candidate order: the action's first argument, then the screen selection, then the current
      // scenario.
      Object candidate = getArgument(0);
      if (candidate == null)
        candidate = (Element2) screenState.getSelection();
      if (candidate == null)
        candidate = contextManager.getScenario();
      logger.fine("in OPEN_ACTION (" + candidate + ")");
      candidate = lookup(candidate);
      // lookup returns null for anything that is not an Element2, in which case no sheet opens.
      if (candidate != null)
        createSheetView(candidate);
    }
  };

  @Override
  public void initialize() {
    super.initialize();

    // These children must be registered before initialize, because the action registration uses
    // actionRegistry.
    contextManager = (ContextManager2) children.get("ContextManager");
    actionRegistry = (IActionRegistry) children.get("ActionRegistry");
    screenState = (ScreenState2) children.get("Screenstate");

    registerAction();
  }

  private void registerAction() {
    // The same command string serves as the action command, the local action map key and the
    // action's name.
    openAction.putValue(Action.ACTION_COMMAND_KEY, "SimulationControl.open");
    actionMap.put("SimulationControl.open", openAction);
    actionRegistry.registerAction(openAction);
  }

  /**
   * Look for an {@link ISimulation} simulation parameters up the ancestor-way.
   * Create it if no simulation was found.
   */
  @Override
  public Object lookup(Object candidate) {
    ISimulation simulation = null;
    if (candidate instanceof Element2) {
      Element2 element = (Element2) candidate;
      // Walks up the element's ancestors for an existing simulation before creating one.
      simulation = (ISimulation) element.getAncestorByClass(ISimulation.class);
      if (simulation == null) {
        if (!(element instanceof Subsystem)) {
          contextManager.getScenario().getModel();
        }
        // With no simulation among the ancestors, the current scenario generates one, whichever
        // element was passed in.
        simulation = contextManager.getScenario().generateSimulation();
      }
    }
    return simulation;
  }

  @Override
  public String getTitle() {
    return I18N.get("GUI").getString("SimulationTool.simulationDetails.title");
  }

  @Override
  protected ISheet instantiateSheet(Object identity) {
    // Each sheet gets its own SimulationControl, bound to the identity that lookup produced.
    ISheet sheet = new SheetAdapter(this, new SimulationControl(
        screenState));
    sheet.setAbstraction(identity);
    return sheet;
  }

}
