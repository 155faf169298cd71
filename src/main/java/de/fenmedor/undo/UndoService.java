/*
 * Declares the undo service contract. Its methods start edits that hand back an ErrorSink, end a
 * compound edit, post property, element-move and step changes, and register listeners.
 */
package de.fenmedor.undo;

import de.fenmedor.model.EditContext;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Workstep;

import java.beans.PropertyChangeListener;

import javax.swing.event.UndoableEditListener;

/**
 * Interface for those classes that handle undo logic.
 */
public interface UndoService {

    public void endCompoundEdit();

    public ErrorSink beginEdit(String pKey, boolean pCheckSignificance);

    /**
     * Like beginEdit, but with a further flag, pAddToExistingEdit.
     */
    public ErrorSink beginEditWithMode(String pKey,
            boolean pCheckSignificance, boolean pAddToExistingEdit);

    public ErrorSink beginNamedEdit(String pKey, boolean pCheckSignificance);

    public void addPropertyListener(Object pTarget,
            String pProperty, PropertyChangeListener pListener);

    public void addChangeListener(PropertyChangeListener pListener);

    public void addObjectListener(Object pTarget, PropertyChangeListener pListener);

    /**
     * postPropertyEdit and postElementMove take the same arguments as PersistentEdit's
     * initPropertyEdit and initElementEdit.
     */
    public void postPropertyEdit(Element2 pSource, String pPropertyName,
            Object pOldValue, Object pNewValue);

    public void postElementMove(Element2 pSource, Element2 pOldOwner,
            int pOldIndex, Element2 pNewOwner, int pNewIndex);

    public void postStepChange(EditContext pValue, Workstep workstep,
            Workstep pNewStep);

    /**
     * Registration of UndoableEditListener instances, with matching removal.
     */
    public void addUndoListener(UndoableEditListener pListener);

    public void removeUndoListener(UndoableEditListener pListener);

}
