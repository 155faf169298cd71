package de.fenmedor.model;

import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Workstep;

import javax.swing.event.UndoableEditListener;

/**
 * The role "ContextManager": the open project, the current scenario, subsystem and workstep,
 * the window title and the undo history of the project.
 */
public interface ContextManager2 {

	Project getProject();

	Scenario getScenario();

	Subsystem getSubsystem();

	String getTitle();

	UndoableEditListener getUndoListener();

	/**
	 * Clears the undo history of the project.
	 */
	void clearUndoState();

	void setSubsystem(Subsystem sub);

	void setScenario(Scenario scen);

	void setProject(Project proj);

	void setTitle(String aTitle);

	/** Appends an asterisk ("*") to the title, or removes it. */
	void setModified(boolean modified);

	/**
	 * Listeners are told of changes to the project, scenario, subsystem, title and workstep; see
	 * ContextListener.
	 */
	void addContextListener(ContextListener list);

	void removeContextListener(ContextListener list);

	/**
	 * The workstep shown now; setCurrentWorkstep sets it as an object, setWorkstep selects one by
	 * name.
	 */
	Workstep getCurrentWorkstep();

	void setCurrentWorkstep(Workstep cws);

	boolean setWorkstep(String newWorkstep);

	boolean setWorkstep(String newWorkstep, boolean force);

	/**
	 * Tells whether a workstep of this name exists.
	 */
	boolean hasWorkstep(String newWorkstep);

	/** Enables or disables the action that opens the named workstep. */
	void setWorkstepEnabled(String workstep, boolean enabled);

	String getViewStateKey();

	void setViewStateKey(String viewStateKey);

	void undo();

	void redo();

	void setReadOnly(boolean b);
}
