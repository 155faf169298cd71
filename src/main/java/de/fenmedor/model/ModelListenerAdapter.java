/*
 * Gives each change callback an empty body, so a listener subclass overrides only the events it
 * reacts to and silently ignores the others.
 */
package de.fenmedor.model;

import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Workstep;

/**
 * Empty ModelListener implementation; subclasses override only the events they need.
 */
public class ModelListenerAdapter implements ModelListener {

    public void onProjectChanged(Project anOldValue, Project aNewValue) {
    }

    public void onScenarioChanged(Scenario anOldValue, Scenario aNewValue) {
    }

    public void onSubsystemChanged(Subsystem anOldValue, Subsystem aNewValue) {
    }

    public void onNameChanged(String anOldValue, String aNewValue) {
    }

	public void onWorkstepChanged(Workstep aOldValue, Workstep aNewValue) {
	}

	/**
	 * Unlike the other callbacks, this one receives only the changed element rather than an old
	 * and new value pair.
	 */
	public void elementChanged(Element2 element) {
	}
}
