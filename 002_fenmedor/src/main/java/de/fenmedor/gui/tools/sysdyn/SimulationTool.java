/*
 * Opens a sheet with simulation details. init takes the context manager, action registry and GUI
 * context from services and then registers openAction. The action uses its argument, else the GUI
 * selection, else the current context, resolves that to an ISimulation and shows a sheet built
 * around a SimulationControl.
 */
package de.fenmedor.gui.tools.sysdyn;

import de.fenmedor.actions.BaseDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.GuiContext;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.ContextManager;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.elems.Subsystem;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.Action;

/**
 * Simulation Tool.
 */
public class SimulationTool extends AbstractSingleSheetTool {

  private IActionRegistry actionRegistry;

  private ContextManager contextManager;

  private GuiContext guiContext;


  /**
   * The service lookups must come before registerOpenAction, which uses actionRegistry.
   */
  @Override
  public void init() {
    super.init();
    contextManager = (ContextManager) services.get("ContextManager");
    actionRegistry = (IActionRegistry) services.get("ActionRegistry");
    guiContext = (GuiContext) services.get("Screenstate");
    registerOpenAction();
  }


  private void registerOpenAction() {
    openAction.putValue(Action.ACTION_COMMAND_KEY, "SimulationControl.open");
    actions.put("SimulationControl.open", openAction);
    actionRegistry.register(openAction);
  }

  private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

  private final IDecisiveAction openAction = new BaseDecisiveAction("SimulationControl.open") {

    @Override
    public void actionPerformed(ActionEvent evt) {
      // Fallback order: explicit argument, then selection, then current context.
      Object o = getArg(0);
      if (o == null) {
        // The selection is cast to ModelElement, so a selection of any other type fails here.
        o = (ModelElement) guiContext.getSelection();
      }
      if(o == null){
        o = contextManager.getCurrent();
      }
      logger.fine("in OPEN_ACTION ("+o+")");
      o = resolveAbstraction(o);
      if (o != null) {
        showSheet(o);
      }
    }
  };


  /**
   * Uses the nearest ISimulation ancestor of a model element, or generates one from the current
   * context; anything that is not a ModelElement gives null and no sheet.
   */
  @Override
  public Object resolveAbstraction(Object o) {
    ISimulation result = null;
    if (o instanceof ModelElement) {
      ModelElement e = (ModelElement) o;
      result = (ISimulation) e.getAncestorByClass(ISimulation.class);
      if (result == null) {
        if (! (e instanceof Subsystem)) {
          contextManager.getCurrent().getModel();
        }
        result = contextManager.getCurrent().generateSimulation();
      }
    }
    return result;
  }


  @Override
  public String getTitle() {
    return I18N.get("GUI").getString("SimulationTool.simulationDetails.title");
  }


  /**
   * Each sheet wraps a new SimulationControl bound to the given simulation.
   */
  @Override
  protected ISheet createSheet(Object bean) {
    ISheet sheet = new SheetAdapter(this, new SimulationControl(parentContext));
    sheet.setAbstraction(bean);
    return sheet;
  }
}
