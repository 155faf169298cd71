/*
 * Wraps a PersistentUndoableEdit so that each undo or redo runs inside an UndoTransaction opened
 * on the given UndoStorage and labelled "undo" or "redo". The other calls, toString aside, are
 * passed straight to the wrapped edit.
 */
package de.fenmedor.undo;

import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class MonitoredEdit implements PersistentUndoableEdit {
	private PersistentUndoableEdit edit;
	UndoStorage tracker;
	
	public MonitoredEdit(PersistentUndoableEdit e, UndoStorage t) {
		edit = e;
		tracker = t;
	}
	
	public void undo() throws CannotUndoException {
		// The check comes before the transaction is opened, so a refused undo leaves the tracker
		// untouched.
		if (!canUndo()) {
			throw new CannotUndoException();
		}
		
		UndoTransaction t = tracker.createEdit("undo", true);
		try {
			edit.undo();
		} finally {
			// Ending in finally closes the transaction even when the wrapped undo throws.
			t.end();
		}
	}
	
	public boolean canUndo() {
		return edit.canUndo();
	}
	
	public void redo() throws CannotRedoException {
		if (!canRedo()) {
			throw new CannotRedoException();
		}
		
		UndoTransaction t = tracker.createEdit("redo", true);
		try {
			edit.redo();
		} finally {
			t.end();
		}
	}
	
	public boolean canRedo() {
		return edit.canRedo();
	}
	
	public void die() {
		edit.die();
	}
	
	public boolean addEdit(UndoableEdit e) {
		return edit.addEdit(e);
	}
	
	public boolean replaceEdit(UndoableEdit e) {
		return edit.replaceEdit(e);
	}
	
	public boolean isSignificant() {
		return edit.isSignificant();
	}
	
	public String getPresentationName() {
		return edit.getPresentationName();
	}
	
	public String getUndoPresentationName() {
		return edit.getUndoPresentationName();
	}
	
	public String getRedoPresentationName() {
		return edit.getRedoPresentationName();
	}
	
	public Set collectElements() {
		return edit.collectElements();
	}
	
	public String toString() {
		// Prefixes the wrapper's default identity so log output shows both objects.
		return super.toString() + ": " + edit.toString();
	}
}
