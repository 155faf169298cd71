package de.fenmedor.model;

import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Workstep;

/**
 * Told by the {@link ContextManager2} when the current project, scenario, subsystem, title or
 * workstep changes.
 */
public interface ContextListener {

	/**
	 * Each call passes the value before the change first and the new value second.
	 */
	void projectRenamed(Project oldProject, Project newProject);

	void scenarioRenamed(Scenario oldScenario, Scenario newScenario);

	void subsystemRenamed(Subsystem oldSubsystem, Subsystem newSubsystem);

	/**
	 * Reports a change of the title.
	 */
	void nameChanged(String oldName, String newName);

	void worksteprenamed(Workstep oldWorkStep, Workstep newWorkStep);
}
