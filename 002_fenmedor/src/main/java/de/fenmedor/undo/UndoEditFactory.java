/*
 * Contract for starting undo sessions, recording model changes as undo edits, and registering
 * property and undo listeners. The create methods return an UndoSession. The record methods take
 * the old and new state of a change.
 */
package de.fenmedor.undo;

import de.fenmedor.model.ContextManager;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.elems.Workstep;

import java.beans.PropertyChangeListener;

import javax.swing.event.UndoableEditListener;

/**
 * Erzeugt Undo-Edits und verwaltet die zugehoerigen Listener.
 * 
 */
public interface UndoEditFactory {

    /**
     * Initialisiert/Reinitialisiert die Factory Implementation.
     * 
     */
    void reset();

    // ** UNDO/REDO 

    UndoSession createEdit( String name, boolean significant);

    /**
     * Same as the two-argument form, plus a flag named open whose effect is left to the
     * implementation.
     */
    UndoSession createEdit( String name, boolean significant, boolean open);

    UndoSession createGroupEdit( String name, boolean significant);

    void addPropertyListener( Object object, String propertyName, PropertyChangeListener listener);
    
    void addGlobalPropertyListener( PropertyChangeListener listener);
    
    void addObjectListener( Object object, PropertyChangeListener listener);
    
    // **

    /**
     * Registriert ein PropertyChange - Event (als UndoEdit).
     */
    void recordPropertyChange( ModelElement source, String property, Object oldValue, Object newValue);
    
    /**
     * The arguments give the moved element, its old container and index, and its new container and
     * index, in the same order as PersistentEdit.initIndexed.
     */
    void recordMove( ModelElement element,
                            ModelElement oldElem, int oldIndex,
                            ModelElement newElem, int newIndex);
    
    void recordWorkstep( ContextManager context, Workstep oldWS, Workstep newWS);

    // **

    void addUndoListener( UndoableEditListener listener);

    void removeUndoListener( UndoableEditListener listener);


}
