/*
 * Wraps an UndoableEdit so that a step which would change the wrapped edit first asks the user in
 * a Yes/No/Cancel dialog. Yes steps both the wrapper and the wrapped edit. No steps only the
 * wrapper, and the next step back then passes without a dialog. Cancel or closing the dialog
 * throws and leaves both unchanged. All other UndoableEdit methods pass straight to the wrapped
 * edit.
 */
package de.fenmedor.undo;

import de.fenmedor.i18n.I18N;

import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class ConfirmedUndoableEdit implements UndoableEdit {

    /**
     * True while the wrapped edit is in its done state; undo asks only then, and redo asks only
     * when it is false.
     */
    private boolean confirmed = true;

    /**
     * Whether this wrapper counts as done in the history; each successful undo clears it and each
     * successful redo sets it.
     */
    private boolean applied = true;

    private Object undoMessage;

    private Object redoMessage;

    private UndoableEdit edit;

    public ConfirmedUndoableEdit(UndoableEdit edit, Object confirmUndoMessage,
            Object confirmRedoMessage) {

        this.edit = edit;
        this.undoMessage = confirmUndoMessage;

        // Without a separate redo message, the redo dialog shows the undo message.
        if (confirmRedoMessage == null) {
            redoMessage = undoMessage;
        } else {
            redoMessage = confirmRedoMessage;
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("ConfirmedUndoableEdit[");
        buf.append("delegate = ");
        buf.append(edit);
        buf.append(", confirmUndoMessage = ");
        buf.append(undoMessage);
        buf.append(", confirmRedoMessage = ");
        buf.append(redoMessage);
        buf.append("]");

        return buf.toString();
    }

    public void undo() throws CannotUndoException {

        if (!canUndo()) { throw new CannotRedoException(); }

        if (!confirmed) {
            applied = false;
        } else {

            // After Yes, the delegate is undone and both flags are cleared. After No, the delegate
            // stays done and only applied is cleared, so a later redo restores the wrapper
            // silently.
            switch (JOptionPane.showConfirmDialog(null, undoMessage, I18N
                    .get("Undo").getString("UndoableEdit.DialogUndo"),
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {

            case JOptionPane.YES_OPTION:
                confirmed = false;
                applied = false;
                edit.undo();
                break;
            case JOptionPane.NO_OPTION:
                confirmed = true;
                applied = false;
                break;
            case JOptionPane.CLOSED_OPTION:
            case JOptionPane.CANCEL_OPTION:
                throw new CannotUndoException();
            }
        }
    }

    public boolean canUndo() {
        // If the delegate is already undone, the wrapper can step back without it; otherwise the
        // delegate itself must be undoable.
        return applied && (!confirmed || edit.canUndo());
    }

    public void redo() throws CannotRedoException {

        if (!canRedo()) { throw new CannotRedoException(); }

        // If the delegate is still done, as after a No, redo just marks the wrapper done again.
        if (confirmed) {
            applied = true;
        } else {

            switch (JOptionPane.showConfirmDialog(null, redoMessage, I18N.get(
                    "Undo").getString("UndoableEdit.DialogRedo"),
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {

            case JOptionPane.YES_OPTION:
                confirmed = true;
                applied = true;
                edit.redo();
                break;
            case JOptionPane.NO_OPTION:
                confirmed = false;
                applied = true;
                break;
            case JOptionPane.CLOSED_OPTION:
            case JOptionPane.CANCEL_OPTION:
                throw new CannotRedoException();
            }
        }
    }

    public boolean canRedo() {
        return !applied && (confirmed || edit.canRedo());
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
        // Significant only while the wrapper and the delegate agree; after a No answer, confirmed
        // is true and applied is false, so it is not.
        return (confirmed == applied) && edit.isSignificant();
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
    
}
