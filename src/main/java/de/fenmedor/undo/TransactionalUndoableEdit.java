/*
 * Wraps a PersistentUndoableEdit so that its undo and redo run inside an UndoSession opened on the
 * UndoStorage. All other methods pass straight to the wrapped edit, so significance, names and
 * collected elements are those of the wrapped edit.
 */
package de.fenmedor.undo;

import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class TransactionalUndoableEdit implements PersistentUndoableEdit {
    private PersistentUndoableEdit edit;
    UndoStorage transactions;

    public TransactionalUndoableEdit(PersistentUndoableEdit edit, UndoStorage transactions) {
        super();
        this.edit = edit;
        this.transactions = transactions;
    }

    /**
     * The canUndo() check runs before the session opens, so a refused undo opens no session. The
     * session is disposed in finally, so it is closed even when the wrapped undo throws.
     */
    public void undo() throws CannotUndoException {
        if (!canUndo()) {
            throw new CannotUndoException();
        }

        UndoSession session = transactions.createEdit("undo", true);

        try {
            edit.undo();
        } finally {
            session.dispose();
        }
    }

    public boolean canUndo() {
        return edit.canUndo();
    }

    /**
     * Same order as undo: check, open a "redo" session, then always dispose the session.
     */
    public void redo() throws CannotRedoException {
        if (!canRedo()) {
            throw new CannotRedoException();
        }
        UndoSession session = transactions.createEdit("redo", true);
        try {
            edit.redo();
        } finally {
            session.dispose();
        }
    }

    public boolean canRedo() {
        return edit.canRedo();
    }

    public void die() {
        edit.die();
    }

    public boolean addEdit(UndoableEdit anEdit) {
        return edit.addEdit(anEdit);
    }

    public boolean replaceEdit(UndoableEdit anEdit) {
        return edit.replaceEdit(anEdit);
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
        return super.toString() + ": " + edit.toString();
    }
}
