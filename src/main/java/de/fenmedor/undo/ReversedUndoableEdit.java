/*
 * Wraps an edit so that undoing the wrapper replays the wrapped edit and redoing it reverts it.
 * The can-checks and the undo and redo names are swapped to match, while significance and the
 * plain name pass through.
 */
package de.fenmedor.undo;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 *  Revertiert ein UndoableEdit.
 * 
 */
public class ReversedUndoableEdit implements UndoableEdit {

	private UndoableEdit edit;

	public ReversedUndoableEdit( UndoableEdit edit) {
		this.edit = edit;
	}

	public void undo() throws CannotRedoException {
		this.edit.redo();
	}

	public boolean canUndo() {
		return this.edit.canRedo();
	}

	public void redo() throws CannotUndoException {
		this.edit.undo();
	}
	
	public boolean canRedo() {
		return this.edit.canUndo();
	}

	/**
	 * Refuses merging, so a reversed edit is never combined with its neighbours.
	 */
	public boolean addEdit( UndoableEdit edit) {
		return false;
	}

    public boolean replaceEdit( UndoableEdit edit) {
		return false;
	}

	public boolean isSignificant() {
		return edit.isSignificant();
	}

	public String getPresentationName() {
		return edit.getPresentationName();
	}

	public String getUndoPresentationName() {
		return edit.getRedoPresentationName();
	}
	
	public String getRedoPresentationName() {
		return edit.getUndoPresentationName();
	}
	
	public String toString() {
		return getClass().getName() + "[" + edit.toString() +"]";
	}

	/**
	 * Does nothing; the call is not forwarded to the wrapped edit.
	 */
	public void die() {
	}
}
