/*
 * Gives the ContextListener callbacks empty bodies, so a subclass overrides only the rename or
 * name-change events it handles.
 */
package de.fenmedor.model;

import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Workstep;

public class ModelAdapter implements ContextListener
{
	public ModelAdapter()
	{
		super();
	}
	
	public void projectRenamed(Project oldProject, Project newProject)
	{
	}
	
	public void scenarioRenamed(Scenario oldScenario, Scenario newScenario)
	{
	}
	
	public void subsystemRenamed(Subsystem oldSubsystem, Subsystem newSubsystem)
	{
	}
	
    public void  nameChanged(String oldName, String newName){}

    public void worksteprenamed(Workstep oldWorkStep, Workstep newWorkStep){}
}
