/*
 * Provides the single issue sheet for this tool and keeps it in step with the validator service
 * and the current workstep. initialize takes the storage and component lookup from children, finds
 * the validator service and context manager, and subscribes to context changes. It then builds the
 * one IssuesControl and passes it the current workstep. Workstep renames are forwarded to the
 * sheet's tree model; refresh starts the validators and reset stops them.
 */
package de.fenmedor.gui.tools.issues;

import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelAdapter;
import de.fenmedor.model.ProjectStorage;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Workstep;

import java.util.logging.Level;
import java.util.logging.Logger;

class IssuesTool extends AbstractSingleSheetTool implements IssuesToolType {
  private Logger logger = Logger.getLogger(getClass().getPackage().getName());
  /**
   * Only workstep renames are acted on; the new workstep is sent on to the tree model.
   */
  private final ModelAdapter modelListener = new ModelAdapter() {
    @Override
    public void worksteprenamed(Workstep oldWorkstep, Workstep newWorkstep) {
      updateWorkstep(newWorkstep);
    }

    @Override
    public void scenarioRenamed(Scenario oldScenario, Scenario newScenario) {
      //DO nothing
    }
    
  }; 

	private ProjectStorage projectFactory;
	private ComponentLookup componentFactory;
	private ValidatorService validators;
	private ContextManager2 contextManager;

	@Override
	public void initialize() {
		super.initialize();
		// These must be set before instantiateSheet, since the sheet constructor takes them.
		projectFactory = (ProjectStorage) children.get("ProjectFactory");
		componentFactory = (ComponentLookup) children.get("ComponentFactory");
		validators = (ValidatorService) componentFactory.findComponent("Validators");
		contextManager = (ContextManager2) componentFactory.findComponent("ContextManager");
		contextManager.addContextListener(modelListener);
		// instantiateSheet ignores its abstraction, so null is passed.
		currentSheet = instantiateSheet(null);
		updateWorkstep(contextManager.getCurrentWorkstep());
	}


  @Override
  protected ISheet instantiateSheet(Object abstraction) {
    return new IssuesControl(this, projectFactory, componentFactory, screenState, validators);
  }


  @Override
  public ISheet createSheetView(Object abstraction) {
    return currentSheet;
  }

  @Override
  public void refresh() {
    logger.log(Level.FINE, I18N.get("Errors").getString("IssuesTool.IssuesTool_activate_was_called"), new Object());
    validators.start();
  }
  @Override
  public void reset() {
    logger.log(Level.FINE, I18N.get("Errors").getString("IssuesTool.IssuesTool_deactivate_was_called"), new Object());
    validators.stop();
  }
	private void updateWorkstep(Workstep workstep) {
		// Assumes currentSheet was built by instantiateSheet, so this must not run before initialize
		// has set it.
		IssuesControl sheet2 = (IssuesControl) currentSheet;
		IssueTreeModel treeModel = sheet2.getTreeModel();
		// The model reports the workstep change, and the sheet's model listener hands a Workstep
		// event source on to the cell renderer.
		treeModel.fireWorkstepChanged(workstep);
	}

}
