/*
 * Holds the current project, scenario and subsystem, together with the workflow step, the window
 * title and the undo history, and tells registered ContextListeners when these change. setProject,
 * setScenario and setSubsystem each save the old values, update the fields and call
 * fireContextChanged. That method fires subsystem, scenario and project events, in that order, for
 * whichever references changed. A project change also resets the workstep, moves the undo listener
 * to the new project's storage and releases the old project. Edits reported by the storage go onto
 * undoStack except while undo or redo runs, and updateActions keeps the undo/redo enabled state
 * and the title's "*" mark in step. initialize must run first, since the setters and updateActions
 * use the components it looks up.
 */
package de.fenmedor.model;

import de.fenmedor.AbstractComponent;
import de.fenmedor.AppUtils;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.workflow.WorkstepAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Workstep;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoHistory;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
	Keeps track of open projects, and the current focus within them.
 */
class ContextManager 
	extends AbstractComponent
	implements ContextManager2, UndoableEditListener {

	private Project project = null;
	private Scenario scenario = null;
	/**
	 * Focused part of the model; setScenario and setProject reset it to the scenario's model.
	 */
	private Subsystem subsystem = null;
	
	/**
	 * The title starts empty rather than null, so setModified can call endsWith on it directly.
	 */
	private String title = "";

	/**
	 * Tree of worksteps that setWorkstep searches by name; updateWorkstep replaces it on each
	 * project change.
	 */
	private Workstep workflowStep = null;
	private Workstep currentWorkstep = null;
	private final ChangeTracker projectListener = new ChangeTracker();
	/**
	 * Attached by setProject to the first Simulation of the default scenario; it reacts only to
	 * the "valid" property.
	 */
	private final PropertyChangeListener validityListener = new PropertyChangeListener() {

	    public void propertyChange(PropertyChangeEvent evt) {
	        if ("valid".equals(evt.getPropertyName())) {
	            // This is a reference comparison, so it matches when the event carries the
	            // Boolean.FALSE instance, which is what autoboxing false yields.
	            if (Boolean.FALSE == evt.getNewValue() ) {
	                // we are invalid
	                // but is this really an error?
	                // there should be no errors in the results
	                ComponentLookup factory = 
	                    (ComponentLookup) children.get("ComponentFactory");
	                ValidatorService service = 
	                    (ValidatorService) factory.findComponent("Validators");
	                
	                // The warning appears only when background validation is not running and
	                // hasNoErrors reports errors; while validation runs, nothing is shown.
	                if (! service.isRunning() && ! service.hasNoErrors()) {
    	                // The issues view is opened before the dialog so the reported errors are
    	                // visible behind it.
    	                if (! screenState.getApplicationFrame().isIssuesEnabled()) {
	                        // open issues view
	                        screenState.getActionRegistry().getAction("Screenstate.showIssues").actionPerformed(null);
    	                }
    	                JOptionPane.showMessageDialog(
    	                    null, 
    	                    I18N.get("Errors").getString("WorkstepAction.invalidateProject"), 
    	                    I18N.get("Errors").getString("WorkstepAction.invalidateProjectTitle"), 
    	                    JOptionPane.WARNING_MESSAGE);
    	                // After the warning is dismissed, the screen state is marked not dirty.
    	                screenState.setDirty(false);
	                }
	            }
	        }
                
	    }
	};
	
	private final List modelListeners = new ArrayList();
	/**
	 * Collects edits reported by the current project's storage; switchUndoStorage clears it on
	 * every project change.
	 */
	private final UndoHistory undoStack = new UndoHistory();

	private IActionRegistry actionRegistry;
	private ProjectStorage projectStorage;

	/** 
		True if doing an undo/redo. (To distinguish between user initiated
		events and the events that we trigger).
	*/ 
	private boolean undoing = false;
	/**
	 * When true, updateActions disables undo and redo regardless of the history.
	 */
	private boolean readOnly = false;
	private String viewStateKey="cldViewState";


	private String undoTooltip;
	private String redoTooltip;
	/**
	 * Set by updateActions once the scenario has producers or resources; only setProject clears
	 * it, and only for a scenario without them.
	 */
	private boolean scenarioLocked = false;
	private ScreenState2 screenState;
	
		/////////////////////////////////////////////////////////////////////////

	public Project getProject() {
		return project;
	}

	public Scenario getScenario() {
		return scenario;
	}

	public Subsystem getSubsystem() {
		// When isRoot holds, setProject(project) runs again. That reloads the default scenario and
		// its model and fires events for whatever changed; with no project set, it throws
		// IllegalArgumentException.
		if (ModelUtilities.isRoot(subsystem)) {
			// re-set from the current project
			setProject(project);
		}
		return subsystem;
	}

	public String getTitle() {
		return title;
	}
	public UndoableEditListener getUndoListener() {
		return this;
	}

	public void clearUndoState(){
		undoStack.clear();
		updateActions();
	}

	/////////////////////////////////////////////////////////////////////////

	public void setSubsystem(Subsystem sub) {
		Project oldProj = project;
		Scenario oldScen = scenario;
		Subsystem oldSys = subsystem;

		// The check runs before any field changes, so a rejected call leaves the context
		// untouched.
		if (sub == null)
			throw new RuntimeException("Cannot set null as system");

		subsystem = sub;
		// Project and scenario are derived from the subsystem, so all three describe one location.
		project = sub.getProject();
		scenario = ModelUtilities.getScenario(sub);
		
		fireContextChanged(oldProj, project, oldScen, scenario, oldSys, subsystem);
	}

	public void setScenario(Scenario scen) {
		Project oldProj = project;
		Scenario oldScen = scenario;
		Subsystem oldSys = subsystem;

        if (scen == null)
			throw new IllegalArgumentException("Cannot set null as scenario");

		scenario = scen;
		// The project field is left as it is, so only subsystem and scenario events can fire from
		// this setter.
		subsystem = scen.getModel();
	
		fireContextChanged(oldProj, project, oldScen, scenario, oldSys, subsystem);
	}

	public void setProject(Project proj) {
		Project oldProj = project;
		if (project != null) {
			project.removePropertyChangeListener(projectListener);
		}
		Scenario oldScen = scenario;
		Subsystem oldSys = subsystem;
		if (proj == null)
			throw new IllegalArgumentException("Cannot set null as project");
		
		// The outgoing scenario's simulation is marked valid and unhooked so it cannot raise the
		// warning later. setValid(true) runs while the listener is still attached, but only a
		// FALSE value triggers it.
		if (scenario != null) {
			
			List sims = scenario.getElementsByClass(Simulation.class);
			// Only the first Simulation is used; an empty list gives null and no listener is
			// attached.
			Simulation sim = sims.size() < 1 ? null : (Simulation) sims.get(0);
			if (sim != null) {
				sim.setValid(true);
				sim.removePropertyChangeListener(validityListener);
			}
		}
		project = proj;
		if (project != null) {
			project.addPropertyChangeListener(projectListener);
		}
		// The context always moves to the project's default scenario, even when the same project
		// is set again.
		scenario = project.getScenarios().getDefaultScenario();
		// The lock is cleared only for a scenario without producers or resources; otherwise it
		// stays and updateActions keeps undo/redo disabled.
		if (! AggregateUtilities.hasProducersOrResources(scenario)) {
			scenarioLocked= false;
		}
		subsystem = null;
		if (scenario != null) {
			subsystem = scenario.getModel();
		}

		// The scenario is used here without a null check, so the project must supply a default
		// scenario.
		List sims = scenario.getElementsByClass(Simulation.class);
		Simulation sim = sims.size() < 1 ? null : (Simulation) sims.get(0);
		if (sim != null) {
			sim.addPropertyChangeListener(validityListener);
		}

		fireContextChanged(oldProj, project, oldScen, scenario, oldSys, subsystem);
	}

	/////////////////////////////////////////////////////////////////////////

	/** Notify if anything changed. */
	private void fireContextChanged(Project oldProj, Project proj, Scenario oldScen, Scenario scen, Subsystem oldSys, Subsystem sys) {
		// Changes are detected by reference, so setting the same objects again fires nothing.
		if (oldSys != sys)
			fireSubsystemChanged(oldSys, sys);
		if (oldScen != scen)
			fireScenarioChanged(oldScen, scen);
		if (oldProj != proj) {
			// reset current workstep
		    if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, "Project change : {0} --> {1}", new Object[] {oldProj, proj});

		    // The workflow must be refreshed first, because setWorkstep searches workflowStep for
		    // the step name.
		    updateWorkstep();
		    setWorkstep("Project_definition");
			// notify
			switchUndoStorage(oldProj, proj);
			fireProjectChanged(oldProj, proj);				
			
			if (oldProj != null){
								
				// The old project is torn down only after all listeners have been told of the
				// change; listeners must not keep using it afterwards.
				oldProj.getStorage().release();
				// detach the storage from the old project
				oldProj.setStorage(null);
				// release the local objects
			    ModelUtilities.destroyProjectAsync(oldProj);
			}
		}
	}
	
	public void setTitle(String aTitle) {
		if (! title.equals(aTitle)) {
			String oldTitle = title;
			title = aTitle;
			fireTitleChanged(oldTitle, aTitle);
		}
	}

	/**
		Appends an asterisk ("*") to the title, or removes it.
	*/
	public void setModified(boolean aTitle) {
		// Example traces: "Plan" with true becomes "Plan*", and "Plan*" with false becomes "Plan".
		// Removal cuts at the last "*".
		String title = this.title;
		
		if (aTitle) {
			if (! title.endsWith("*")) {
				setTitle(title + "*");
			}
		} else {
			if (title.endsWith("*")) {
				setTitle(title.substring(0, title.lastIndexOf("*")));
			}
		}
	}

	private void switchUndoStorage(Project oldProj, Project proj) {
		if (oldProj != null){
			UndoStorage storage = oldProj.getStorage();
			if (storage != null){
				storage.removeUndoListener( getUndoListener());
			}
		}
		// Undo history and the modified mark never carry across projects.
		projectListener.setChanged(false);
		clearUndoState();
		if (proj != null){
			UndoableEditListener listener = getUndoListener();
			// The new project's storage must be non-null here.
			proj.getStorage().addUndoListener(listener);
		}
	}

	private void fireSubsystemChanged(Subsystem oldSys, Subsystem sys) {
		// Listeners are called in registration order on the caller's thread.
		for (int i=0;i<modelListeners.size();i++) {
			ContextListener comp = 
					(ContextListener) modelListeners.get(i);
			logger.fine("Firing system changed to " + comp);
			comp.subsystemRenamed(oldSys, sys);
		}
	}

	private void fireScenarioChanged(Scenario oldScen, Scenario scen) {
		for (int i=0;i<modelListeners.size();i++) {
			ContextListener comp =
				(ContextListener) modelListeners.get(i);
			logger.fine("Firing scenario changed to " + comp);
			comp.scenarioRenamed(oldScen, scen);
		}
	}

	private void fireProjectChanged(Project oldProj, Project proj) {
		for (int i=0;i<modelListeners.size();i++) {
			ContextListener comp =
				(ContextListener) modelListeners.get(i);
			logger.fine("Firing project changed to " + comp);
			comp.projectRenamed(oldProj, proj);
		}
	}

	private void fireTitleChanged(String oldTitle, String title) {
		for (int i=0;i<modelListeners.size();i++) {
			ContextListener comp =
					(ContextListener) modelListeners.get(i);
			comp.nameChanged(oldTitle, title);
		}
	}

	public void addContextListener(ContextListener list) {
		modelListeners.add(list);
	}

	public void removeContextListener(ContextListener list) {
		modelListeners.remove(list);
	}

	/////////////////////////////////////////////////////////////////////////

	public Workstep getCurrentWorkstep() {
	    return currentWorkstep;
	}

	public void setCurrentWorkstep(Workstep cws) {
	    Workstep old = currentWorkstep;
		currentWorkstep = cws;
        // An event fires when there was no previous step or when the step differs; setting null
        // while the previous step is null fires with both values null.
        if (old == null || ! old.equals(cws)) {
            fireWorkstepChanged(old, cws);
        }
	}
	
	public boolean setWorkstep(String newWorkstep) {
		return setWorkstep(newWorkstep, false);
	}

	/** 
	 * @return false if the workstep was rejected, true otherwise
	 */
	public boolean setWorkstep(String newWorkstep, boolean force) {
		if (!force && hasWorkstep(newWorkstep)) {
			logger.log(Level.INFO, I18N.get("GUI").getString("ContextManager.setCurrentWorkstep_notExistent_{0}", newWorkstep));
			return false;
		}
		
		// The first workstep whose name matches becomes current; with no match the current step is
		// unchanged, yet true is returned.
		List worksteps = workflowStep.findElementsByClass(Workstep.class);
		for (Iterator iter = worksteps.iterator(); iter.hasNext();) {
			Workstep element = (Workstep) iter.next();
			if (element.getName().equals(newWorkstep)) {
				setCurrentWorkstep(element);
				break;
			}
		}

		return true;
	}
	
	public boolean hasWorkstep(String newWorkstep){
		// A project must be set before this is called; a null name returns false.
		String[] worksteps = this.getProject().getSignature().getWorksteps();
		boolean res = false;
		if (newWorkstep == null) {
			return false;
		}
		for (int i = 0; i < worksteps.length; i++) {
			if (worksteps[i].equals(newWorkstep)) {
				return true;
			}
		}
		return res;
	}
	
	public void setWorkstepEnabled(String workstep, boolean enabled) {
		// The action is looked up by the key WorkstepAction derives from the step name.
		actionRegistry.getAction(WorkstepAction.actionKey(workstep)).setEnabled(enabled);
	}

	private void updateWorkstep() {
		Workstep wstep = null;
		if (project != null) {
		    wstep = project.getWorkflow();
		}
		// The project's own workflow wins. Otherwise the storage defaults are used.
		if (wstep != null) {
			this.workflowStep  = wstep;
		} else {
			workflowStep = projectStorage.getWorkstepDefaults();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////

	public String getViewStateKey() {
		return viewStateKey;
	}
	public void setViewStateKey(String viewStateKey) {
		this.viewStateKey = viewStateKey;
	}

	/////////////////////////////////////////////////////////////////////////
	private void fireWorkstepChanged(Workstep oldStep, Workstep newStep) {
		for (int i=0;i<modelListeners.size();i++) {
			ContextListener comp =
				(ContextListener) modelListeners.get(i);
			logger.fine("Firing workstep changed to " + comp);
			comp.worksteprenamed(oldStep, newStep);
		}
		// The change is recorded in storage only when there was a previous step, so the first step
		// after a project change is not recorded.
		if (oldStep != null)
		project.getStorage().recordWorkstepChange(this, oldStep, newStep);
	}

	/////////////////////////////////////////////////////////////////////////

	public void undo() {
		// The previous flag value is saved so that finally restores it instead of forcing
		// validation back on.
		boolean validationWasDisabled = AppUtils.validationDisabled;
		try {
			// The flag keeps edits caused by the undo itself off the history; finally resets it
			// even when the undo fails. Validation stays off meanwhile: views that rebuild on the
			// changes start the validators, which would read the model half undone.
			undoing = true;
			AppUtils.validationDisabled = true;
			if (undoStack.canUndo()) {
				undoStack.undo();
			}
		} catch(CannotUndoException ex){
			LogConfigurator.getErrorHandler().userError("ContextManager.unable_to_undo_{0}", ex.getLocalizedMessage());
		} catch(CannotRedoException ex){
			LogConfigurator.getErrorHandler().userError("ContextManager.unable_to_undo_{0}", ex.getLocalizedMessage());
		} finally {
			undoing = false;
			AppUtils.validationDisabled = validationWasDisabled;
		}
		// Actions are refreshed after the undo, whether it succeeded or failed.
		updateActions();
	}

	public void redo() {
		boolean validationWasDisabled = AppUtils.validationDisabled;
		try {
			undoing = true;
			AppUtils.validationDisabled = true;
			if (undoStack.canRedo()) {
				undoStack.redo();
			}
		} catch(CannotRedoException ex){
			LogConfigurator.getErrorHandler().userError("ContextManager.unable_to_redo_{0}", ex.getLocalizedMessage());
		} catch(CannotUndoException ex){
			LogConfigurator.getErrorHandler().userError("ContextManager.unable_to_redo_{0}", ex.getLocalizedMessage());
		} finally {
			undoing = false;
			AppUtils.validationDisabled = validationWasDisabled;
		}
		updateActions();
	}

	/////////////////////////////////////////////////////////////////////////

	private final IDecisiveAction undoAction = 
		new AbstractDecisiveAction("ContextManager.undo") {
		@Override
		public void actionPerformed(ActionEvent e) {
			// If validation was running, it is stopped before the undo and started again
			// afterwards; otherwise it is left off.
			ValidatorService validator = screenState.getValidator();
			boolean running = validator.isRunning();
			if (running) {
			    validator.stop();
			}
			ContextManager.this.undo();
			if (running) {
			    validator.start();
			}
			// Tooltips are refreshed after the history has moved, so they name the new previous
			// and next edits.
			updateActionTooltips();
		}
	};
	private final IDecisiveAction redoAction = 
		new AbstractDecisiveAction("ContextManager.redo") {
		@Override
		public void actionPerformed(ActionEvent e) {
			ValidatorService validator = screenState.getValidator();
			boolean running = validator.isRunning();
			if (running) {
			    validator.stop();
			}
			ContextManager.this.redo();
			if (running) {
			    validator.start();
			}
			updateActionTooltips();
		}
	};

	@Override
	public void initialize() {
		super.initialize();
		// The collaborators are looked up by role name, so children must be populated before
		// initialize runs.
		actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		projectStorage = (ProjectStorage)children.get("ProjectFactory");
		this.screenState = (ScreenState2) children.get("Screenstate");
		updateActions();
		actionRegistry.registerAction(undoAction);
		actionRegistry.registerAction(redoAction);
		// The default tooltips are kept as the fallback used by updateActionTooltips when no edit
		// name is available.
		undoTooltip = (String)undoAction.getValue("ShortDescription");
		redoTooltip = (String)redoAction.getValue("ShortDescription");
	}

	protected void updateActions() {
		// modified as the project storage counts it: only changes of properties flagged "X", so
		// the terms and validation marks the program sets itself leave the title unmarked
		setModified(projectStorage.isModified());
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, 
					"undo/redo: {0}/{1}", 
					new Object [] { 
					new Boolean(undoStack.canUndo()), new Boolean(undoStack.canRedo()) 
					});
		}
		// Once the scenario has producers or resources, the lock is set and stays set until
		// setProject clears it.
		if (! scenarioLocked && AggregateUtilities.hasProducersOrResources(scenario)) {
			scenarioLocked = true;
			}
		if (scenarioLocked) {
			// actions stay disabled once the scenario contains producers/resources
			undoAction.setEnabled(false);
			redoAction.setEnabled(false);
		} else if(!readOnly) {
			// Undo and redo are enabled only when the history has an edit in that direction and
			// the scenario has no producers or resources.
			undoAction.setEnabled(undoStack.canUndo() 
					&& ! AggregateUtilities.hasProducersOrResources(scenario));
			redoAction.setEnabled(undoStack.canRedo()
				&& ! AggregateUtilities.hasProducersOrResources(scenario));
		}else{
			undoAction.setEnabled(false);
			redoAction.setEnabled(false);
		}
	}

	public void setReadOnly(boolean b) {
		readOnly = b;
		updateActions();
	}

	////////////////////////////////////////////////////////////
	//// UndoableEditListener /////////////

	public void undoableEditHappened(UndoableEditEvent e) {
		// Edits raised by our own undo or redo are ignored, so replaying history does not add to
		// it.
		if (undoing) {
			// the edits we make ourselves dont go on the list of edits
			// to undo
		} else {
			undoStack.editHappened(e);
			updateActions();
			if(logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, "undos.size()={0} undos={1} redos={2}", new Object[] { new Integer(undoStack.getUndoEdits().size()), undoStack.getUndoEdits(), undoStack.getRedoEdits() });
			updateActionTooltips();
		}
	}

	private void updateActionTooltips() {
		String popText;
		UndoableEdit edit = undoStack.previousSignificantEdit();
		// The default tooltip is used when there is no edit, the edit has no name, or nothing can
		// be undone.
		if (edit == null || edit.getPresentationName() == null || !undoStack.canUndo()) {
			popText = undoTooltip;
		} else {
			popText = edit.getPresentationName();
		}
		undoAction.setShortDescription(popText);


		UndoableEdit nextSignificantEdit = undoStack.nextSignificantEdit();
		// The same fallback rule applies for redo.
		if (nextSignificantEdit == null || nextSignificantEdit.getPresentationName() == null || !undoStack.canRedo()) {
			popText =  redoTooltip;
		} else {
			popText = nextSignificantEdit.getPresentationName();
		}
		redoAction.setShortDescription(popText);
	
	}

	

}
