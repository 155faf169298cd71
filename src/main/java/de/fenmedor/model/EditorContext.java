package de.fenmedor.model;

import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Workstep;

import javax.swing.event.UndoableEditListener;

public interface EditorContext
{
    /**
     * Returns the current project.
     *
     * @return The current project instance. May be <code>null</code>.
     */
    public Project getProject();

    /**
     * Returns the current scenario; SelectScenarioAction changes it through setScenario.
     */
    public Scenario getScenario();

    /**
     * Returns the current <em>root</em> subsystem.
     *
     * @return The current root subsystem or <code>null</code>.
     */
    public Subsystem getSubsystem();

    /**
     * Sets the current root subsystem.
     *
     * @param src The subsystem instance that shall be current. May be
     *            <code>null</code> in which case the current instance is deselected.
     */
    public void setSubsystem(Subsystem src);

    public void setScenario(Scenario src);

    public void setProject(Project src);

    public void addRenameListener(RenameListener src);

    public void removeRenameListener(RenameListener src);

    public String getTitle();

    public void setTitle(String src);

    /**
     * Listener that undoable edits are reported to.
     */
    public UndoableEditListener getUndoListener();

    public Workstep getWorkstep();

    public void setWorkstep(Workstep src);

    public boolean hasEntry(String src);

    /**
     * Sets the named flag to src; the boolean result is defined by the implementation.
     */
    public boolean setEntryFlag(String flag, boolean src);

    public String getPath();

    public void setPath(String src);

    /**
     * Returns the context to its initial state, as defined by the implementation.
     */
    public void reset();

    public void setModified(boolean src);

    public boolean isEntryEnabled(String task);

}
