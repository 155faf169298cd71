package de.fenmedor.model;

import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Workstep;

import javax.swing.event.UndoableEditListener;

/**
 * Haelt die Referenzen auf alle gerade veraenderbaren Objekte.
 */
public interface EditContext {

    Project getProject();

    Scenario getScenario();

    Subsystem getSubsystem();

    void setSubsystem(Subsystem subsystem);

    void setScenario(Scenario scenario);

    void setProject(final Project project);

    /**
     * Sets the selected element, which is passed as a ModelListener.
     */
    void setSelectedElement(ModelListener aContainer);

    void setElement(ModelListener aContainer);

    String getFileName();

    void setFileName(String aFileName);

    /**
     * @return Rückgabe des eingestellten UndoableEditListener
     */
    UndoableEditListener getUndoListener();

    /**
     * @return Rückgabe eines Worksteps, welcher verwendet werden soll
     */
    Workstep getWorkstep();

    void setWorkstep(Workstep aWorkstep);

    /**
     * setzt die Beschreibung
     */
    void setDescription(String aDescription);

    /**
     * gibt den aktuellen Titel zurück
     * @return Titel des aktuellen Projektes
     */
    String getTitle();

    /**
     * setzt den Titel des aktuellen Projektes
     * @param aDescription Titel
     */
    void setTitle(String aDescription);

    /**
     * Resets the held references.
     */
    void reset();

    void setLabel(String s);

    /**
     * Marks the current project as changed or unchanged.
     */
    void setModified(boolean state);


}
