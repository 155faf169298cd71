/*
 * Callbacks for renames: each typed method receives two instances of the same element type, src
 * and dest, while nameChanged receives an old and a new string value.
 */
package de.fenmedor.model;

import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Workstep;

public interface RenameListener {
    public void projectRenamed(Project src, Project dest);

    public void scenarioRenamed(Scenario src, Scenario dest);

    public void subsystemRenamed(Subsystem src, Subsystem dest);

    public void nameChanged(String oldValue, String newValue);

    public void workstepRenamed(Workstep src, Workstep dest);
}
