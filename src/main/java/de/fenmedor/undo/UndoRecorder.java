/*
 * Declares the operations an undo recorder offers: opening undo transactions, registering change
 * listeners, recording attribute, move and workstep changes, and managing undo listeners. It holds
 * no state or logic itself, so every rule about ordering and null handling lies with the
 * implementing class.
 */
package de.fenmedor.undo;

import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Workstep;

import java.beans.PropertyChangeListener;

import javax.swing.event.UndoableEditListener;

/**
 * Records model changes as undoable edits and distributes change notifications to listeners.
 */
public interface UndoRecorder {
    public abstract void discardEdits();

    /**
     * Both creators take the undo text and move flag, and the second adds a changedByUndo flag.
     */
    public abstract UndoTransaction createEdit(String text, boolean move);
    public abstract UndoTransaction createEditWithFlags(String text, boolean move, boolean changedByUndo);
    /**
     * The boolean move flag is passed through to the transaction that is created.
     */
    public abstract UndoTransaction createDeferredEdit(String undoText, boolean move);

    /**
     * Model listeners, keyed listeners and object listeners can only be added through this
     * interface, because it has no remove methods for them.
     */
    public abstract void addModelListener(PropertyChangeListener l);
    public abstract void addKeyedListener(Object object, String key, PropertyChangeListener listener);    
    public abstract void addObjectListener(Object object, PropertyChangeListener listener);

    public abstract void recordAttributeChange(Element2 source, String key, Object oldAttr, Object newAttr);
    public abstract void recordMove(Element2 currentParent, Element2 oldParent, int oldPosition, Element2 parent, int index);
    /**
     * Takes the same three arguments as ContextUndoableEdit.init.
     */
    public abstract void recordWorkstepChange(ContextManager2 source, Workstep oldWorkstep, Workstep newWorkstep);

    /**
     * Undo listeners, unlike the other listeners, can also be removed.
     */
    public abstract void addUndoListener(UndoableEditListener listener);
    public abstract void removeUndoListener(UndoableEditListener listener);
}
