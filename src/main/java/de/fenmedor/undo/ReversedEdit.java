/*
 * Presents an edit with its directions swapped: undo runs the wrapped edit's redo and redo runs
 * its undo, and the can-checks and presentation names swap the same way.
 */
package de.fenmedor.undo;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class ReversedEdit implements UndoableEdit {
	
	private UndoableEdit edit;

	public ReversedEdit(UndoableEdit edit) {
		this.edit = edit;
	}

	public void undo() throws CannotRedoException {
		edit.redo();
	}

	public boolean canUndo() {
		return edit.canRedo();
	}

	public void redo() throws CannotUndoException {
		edit.undo();
	}

	public boolean canRedo() {
		return edit.canUndo();
	}

	/**
	 * Always refuses to merge, so each reversal stays a single step.
	 */
	public boolean addEdit(UndoableEdit anEdit) {
		return false;
	}

	public boolean replaceEdit(UndoableEdit anEdit) {
		return false;
	}

	public boolean isSignificant() {
		return edit.isSignificant();
	}

	public String getPresentationName() {
		return edit.getPresentationName();
	}

	public String getUndoPresentationName() {
		// reversed
		return edit.getRedoPresentationName();
	}

	public String getRedoPresentationName() {
		// reversed
		return edit.getUndoPresentationName();
	}

	public String toString() {
		return this.getClass().getName()+"["+edit.toString()+"]";
	}

	/**
	 * Does not forward to the wrapped edit, which stays usable after the reversal dies.
	 */
	public void die() {
	}

}
