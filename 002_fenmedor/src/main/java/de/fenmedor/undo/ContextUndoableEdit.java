package de.fenmedor.undo;

import de.fenmedor.model.ContextManager;
import de.fenmedor.model.elems.Workstep;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Der ContextUndoableEdit wendet beim Undo den alten und beim Redo den neuen
 * Workstep auf dem ContextManager an.
 */
public class ContextUndoableEdit extends AbstractUndoableEdit implements UndoableEdit {

    private ContextManager source;
    private Workstep oldWorkstep;
    private Workstep newWorkstep;
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());

    public String toString() {
        StringBuffer message = new StringBuffer("ContextUndoableEdit[");
        message.append("source = ");
        message.append(source);
        message.append(", oldWorkstep = ");
        message.append(oldWorkstep);
        message.append(", newWorkstep = ");
        message.append(newWorkstep);
        message.append("]");
        return message.toString();
    }

    /**
     * Liefert einen leeren ContextUndoableEdit, der mit init() belegt wird.
     *
     * @return new created ContextUndoableEdit
     */
    public static ContextUndoableEdit create() {
        return new ContextUndoableEdit();
    }

    public void init(ContextManager source, Workstep oldWorkstep, Workstep newWorkstep) {
        logger.finest("ContextUndoableEdit, init");
        logger.log(Level.FINEST, "oldWorkstep:{0}", oldWorkstep);
        logger.log(Level.FINEST, "newWorkstep:{0}", newWorkstep);
        this.source = source;
        this.oldWorkstep = oldWorkstep;
        this.newWorkstep = newWorkstep;
        // Both worksteps are marked as changed by undo at init, so they must be non-null here,
        // although redo and undo check for null.
        this.oldWorkstep.setChangedByUndo(true);
        this.newWorkstep.setChangedByUndo(true);
    }

    /**
     * Hier wird das Redo ausgeführt: der neue Workstep wird angewendet.
     */
    public void redo() throws CannotRedoException {
        // super.redo() checks and flips the AbstractUndoableEdit state and throws
        // CannotRedoException if redo is not allowed, before the workstep is applied.
        super.redo();
        if (newWorkstep != null) {
            source.applyWorkstep(newWorkstep);
        }
    }

    /**
     * Hier wird das undo ausgeführt: der alte Workstep wird angewendet.
     */
    public void undo() throws CannotUndoException {
        // super.undo() checks and flips the state first, so an edit cannot be undone twice in a
        // row.
        super.undo();
        if (oldWorkstep != null) {
            source.applyWorkstep(oldWorkstep);
        }
    }

    /**
     * Always non-significant: in UndoHistory a context change is undone or redone together with
     * the next significant edit and never ends an undo step by itself.
     */
    public boolean isSignificant() {
        return false;
    }
}
