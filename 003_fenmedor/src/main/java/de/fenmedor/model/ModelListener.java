package de.fenmedor.model;

import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Workstep;

/**
 * Listener for changes of the current project, scenario, subsystem, name and workstep.
 */
public interface ModelListener {

	void onProjectChanged(Project anOldValue, Project aNewValue);

	void onScenarioChanged(Scenario anOldValue, Scenario aNewValue);

	void onSubsystemChanged(Subsystem anOldValue, Subsystem aNewValue);

	void onNameChanged(String anOldValue, String aNewValue);

	void onWorkstepChanged(Workstep aOldValue, Workstep aNewValue);
}
