/*
 * Implements every RenameListener callback as an empty method, so a listener can extend it and
 * override only the rename events it handles while the rest are ignored.
 */
package de.fenmedor.model;

import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Workstep;

public class RenameAdapter implements RenameListener
{
    public RenameAdapter() {
    }

    public void projectRenamed(Project src, Project dest)
    {
    }

    public void scenarioRenamed(Scenario src, Scenario dest)
    {
    }

    public void subsystemRenamed(Subsystem src, Subsystem dest)
    {
    }

    public void nameChanged(String oldValue, String newValue)
    {
    }

    public void workstepRenamed(Workstep src, Workstep dest)
    {}
}
