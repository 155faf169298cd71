/*
 * Records one switch of the current workstep on a ContextManager2 so that it can be undone and
 * redone. Undo sets the old workstep on the manager and redo sets the new one. An instance comes
 * from create() and must then get init() before use, because undo and redo call the manager
 * without checking it. init also marks both worksteps as changed by undo.
 */
package de.fenmedor.undo;

import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Workstep;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class ContextUndoableEdit extends AbstractUndoableEdit implements UndoableEdit {
    
	private ContextManager2 source;
    private Workstep oldWorkstep;
    private Workstep newWorkstep;
    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
    
    public String toString() {
    	StringBuffer ret = new StringBuffer("ContextUndoableEdit[");
    	ret.append("source = ");		ret.append(source);
    	ret.append(", oldWorkstep = ");		ret.append(oldWorkstep);
    	ret.append(", newWorkstep = ");		ret.append(newWorkstep);
    	ret.append("]");
		return ret.toString();
	}
    
	/**
	 * Returns an edit with all fields null, so init must run before undo or redo reaches source.
	 */
	public static ContextUndoableEdit create() {
        return new ContextUndoableEdit();
    }
    
    public void init(ContextManager2 source, Workstep oldWorkstep, Workstep newWorkstep) {
        logger.finest("ContextUndoableEdit, init");
        logger.log(Level.FINEST, "oldWorkstep:{0}", oldWorkstep);
        logger.log(Level.FINEST, "newWorkstep:{0}", newWorkstep);
        
        this.source = source;
        this.oldWorkstep = oldWorkstep;
        this.newWorkstep = newWorkstep;
        // Neither argument may be null here, even though undo and redo check for null.
        this.oldWorkstep.setChangedByUndo(true);
        this.newWorkstep.setChangedByUndo(true);
    }

    public void redo() throws CannotRedoException {
        // super.redo throws CannotRedoException when the edit is not in a redoable state, so the
        // workstep is switched only after that check passes.
        super.redo();
        if (newWorkstep != null) {
            source.setCurrentWorkstep(newWorkstep);
        }
    }
    
    public void undo() throws CannotUndoException {
        // As in redo, the superclass check runs first, and a null old workstep leaves the manager
        // unchanged.
        super.undo();
        if (oldWorkstep != null) {
            source.setCurrentWorkstep(oldWorkstep);
        }
    }
    
    /**
     * Non-significant, so it is undone together with the next significant edit in the UndoManager.
     */
    public boolean isSignificant() {
        return false;
    }
}
