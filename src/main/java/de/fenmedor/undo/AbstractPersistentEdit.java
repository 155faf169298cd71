/*
 * Base for persistent undo edits. It keeps one done/undone flag, toggled by undo and redo and
 * reported by canUndo and canRedo. It also keeps a static pool per class, from which the
 * subclasses' factory methods draw reused instances. Subclasses call markUndoable when they are
 * reinitialised, and call super.undo or super.redo before they change the model.
 */
package de.fenmedor.undo;

import de.fenmedor.i18n.I18N;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Basisklasse fuer alle PersistentEdits.
 * Es wird ein Objekt-Pool bereitgestellt (trivial).
 * 
 */
public abstract class AbstractPersistentEdit
	implements PersistentUndoableEdit {

    protected Logger logger;
    {
        // Logger named after the package of the runtime class, so each subclass logs under its own
        // package.
        logger = Logger.getLogger( getClass().getPackage().getName());
    }
    
    /**
     * Maps each concrete class to the head of a singly linked list of free instances, chained
     * through nextInPool.
     */
    private static Map pool = new HashMap();
    
    private boolean undoable = true;
    
    private AbstractPersistentEdit nextInPool;

    protected AbstractPersistentEdit() {
    }
	
    public void die() {
	// implementiert'nix
    }

    protected void markUndoable() {
        this.undoable = true;
    }
    
    //##########################################################################
    //	object pool methods

    protected static synchronized AbstractPersistentEdit obtainFromPool( Class clzz) {
    	// Pops the head of that class's list. It returns null when the class has no entry, and the
    	// caller then constructs a new instance.
    	AbstractPersistentEdit pooled = (AbstractPersistentEdit) pool.get( clzz);
    	if( pooled != null) {
    		pool.put( clzz, pooled.nextInPool);
    	}
    	return pooled;
    }

    //##########################################################################
    //	Implementierte Methoden von UndoableEdit
    
	public void redo()
		throws CannotRedoException {

	    // Redo is only allowed after an undo; flipping the flag back allows the next undo.
	    if( this.undoable)
		    throw new CannotRedoException();
		
	    this.undoable = true;
	
	}
	
	public void undo()
		throws CannotUndoException {
			
	    if( !this.undoable)
		    throw new CannotUndoException();
			
	
	    this.undoable = false;
	}
	
	public boolean canUndo() {
	    return this.undoable;
	}

	public boolean canRedo() {
	    return !this.undoable;
	}

	/**
	 * Never absorbs another edit, so each one stays a separate entry in a Swing CompoundEdit or
	 * UndoManager.
	 */
	public boolean addEdit( UndoableEdit edit) {
	    return false;
	}

    public boolean replaceEdit( UndoableEdit edit) {
	    return false;
	}

	public boolean isSignificant() {
	    return true;
	}
	
	public String getPresentationName() {
	    // Names the next possible action: the undo name while the edit is done, the redo name
	    // after an undo.
	    return (this.undoable)	? getUndoPresentationName()
				     				: getRedoPresentationName();
	}
	
	public String getUndoPresentationName() {
		return I18N.get( "Undo").getString(  "AbstractPersistentEdit.undo_{0}", toString());
	}
	
	public String getRedoPresentationName() {
		return I18N.get( "Undo").getString( "redo_{0}", toString());
	}

}
