/*
 * Presents an edit in inverse. Undoing the wrapper redoes the delegate and redoing it undoes the
 * delegate, and the can-methods and the undo and redo presentation names are swapped to match.
 * die, addEdit and replaceEdit do not reach the delegate, so the wrapper never merges with other
 * edits.
 */
package de.fenmedor.undo;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class UndoableEditWrapper implements UndoableEdit {
    
    private UndoableEdit edit;
    
    public UndoableEditWrapper(UndoableEdit edit) {
        this.edit = edit;
    }

    /**
     * The declared exception types follow the delegate call made, so undo declares
     * CannotRedoException and redo declares CannotUndoException.
     */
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
     * Does nothing, so the delegate is not killed through the wrapper.
     */
    public void die() {      
    }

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
        return edit.getRedoPresentationName();
    }

    public String getRedoPresentationName() {
        return edit.getUndoPresentationName();
    }
    
    public String toString() {
        return getClass().getName() + "[" + edit.toString() + "]";
    }

}
