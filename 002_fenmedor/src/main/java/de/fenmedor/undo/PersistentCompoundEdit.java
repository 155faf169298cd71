/*
 * Groups several undoable edits into one persistent step; edits are collected while it is open,
 * and undo or redo only work after close. obtain reuses an instance from the pool in
 * AbstractPersistentEdit when one is available and creates a new one otherwise. reinitialize
 * empties a reused instance and reopens it. Undo walks the children from last to first and redo
 * from first to last, each after the inherited state check. collectElements unions the element
 * sets of the persistent children.
 */
package de.fenmedor.undo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class PersistentCompoundEdit extends AbstractPersistentEdit {

	private List edits;
	private boolean open;
	private String type;
	private boolean significant = true;

	private String name;
	
	protected PersistentCompoundEdit( String name, String type, boolean significant) {
		super();
		edits = new ArrayList();
		open = true;
		this.type = type;
		this.significant = significant;
		this.name = name;
	}
    
    /**
     * Factory method.
     */
    public static PersistentCompoundEdit obtain( String name, String type, boolean significant) {
    	PersistentCompoundEdit smart = (PersistentCompoundEdit) obtainFromPool(PersistentCompoundEdit.class);
    	if( smart != null) {
    		smart.reinitialize( type, significant);
    		return smart;
    	} else
    		return new PersistentCompoundEdit( name, type, significant);
    }

	public String toString() {
		StringBuffer buf = new StringBuffer( "PersistentCompoundEdit[type=");
		buf.append( this.type);
		buf.append( ", edits=");
		buf.append( this.edits);
		buf.append( ", name=");
		buf.append( this.name);
		buf.append( ", object=");
		buf.append( Integer.toHexString(hashCode()));
		buf.append( ", significant = ");
		buf.append( isSignificant());
		buf.append( "]");
		return buf.toString();
	}
    
    public void reinitialize( String type, boolean significant) {
    	// Resets the inherited state to undoable and empties the child list, so a reused instance
    	// starts open and fresh.
    	super.markUndoable();
    	this.edits.clear();
    	open = true;
    	this.type = type;
    	this.significant = significant;
    }

	public boolean addEdit( UndoableEdit edit) {

		// Once the edit is closed, further edits are refused and are not absorbed into this
		// compound.
		if( open) {
			edits.add( edit);
			return true;
		} else
			return false;
	}

	public boolean canRedo() {
		// An open compound can be neither undone nor redone; once it is closed, the inherited flag
		// decides.
		if( !open && super.canRedo())
			return true;
		return false;
	}

	public boolean canUndo() {
		if( !open && super.canUndo())
			return true;
		return false;
	}

	public boolean isSignificant() {
		// An empty compound, or one whose children are all insignificant, counts as insignificant
		// even when the flag is set.
		if( !significant) return false;
		int size = edits.size();
		for( int i=0; i<size; i++) {
			if( ((UndoableEdit) edits.get( i)).isSignificant())
				return true;
		}
		return false;
	}

	public void redo()
		throws CannotRedoException {
			// The inherited check throws before any child is touched if this edit is not in the
			// undone state.
			super.redo();

		Object objects[] = edits.toArray();
		UndoableEdit edit;
		for( int i=0; i<objects.length; i++) {
			edit = (UndoableEdit) objects[i];
			edit.redo();
		}
	}

	public void undo()
		throws CannotUndoException {
			super.undo();

		UndoableEdit edit;
		// Children are undone on an array copy in reverse order. For example, A, B, C are undone
		// as C, B, A, so each child sees the state it left behind.
		Object objects[] = edits.toArray();
		int size = objects.length;
		for( int i=size-1; i >= 0; i--) {
			edit = (UndoableEdit) objects[i];
			edit.undo();
		}
	}

	public void close() {
		// Ends recording: from now on addEdit refuses, and canUndo and canRedo follow the
		// inherited flag.
		open = false;
	}
	
	public boolean isEmpty() {
		return edits.isEmpty();
	}

	/**
	 * Baut Menge aller betroffenen Elemente auf.
	 * @return Menge der betroffenen Elemente aller enthaltenen PersistentUndoableEdits.
	 */
	public Set collectElements() {
		Set elementz = new HashSet();

		Object objects[] = edits.toArray();
		PersistentUndoableEdit edit;
		// Edits that are not PersistentUndoableEdit add nothing and are only logged at FINE level.
		// The HashSet merges elements that several children share.
		for( int i=objects.length-1; i>=0; i--) {
			if( objects[i] instanceof PersistentUndoableEdit) {
				edit = (PersistentUndoableEdit) objects[i];
				elementz.addAll( edit.collectElements());
			} else {
				Logger logger = Logger.getLogger( getClass().getPackage().getName());
				logger.fine( "non persistent edit in context: " + objects[i].getClass());
			}
		}
		return elementz;
	}
    
    public String getPresentationName() {
        return this.name;							
    }
}
