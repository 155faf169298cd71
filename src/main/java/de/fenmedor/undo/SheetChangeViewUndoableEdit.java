/*
 * Records one change to a SheetTool's sheets and replays it on undo or redo, choosing the
 * SheetTool call by a key of "set", "added" or "removed". The edit is made with create and then
 * filled by init; calling undo or redo before init leaves the fields null. oldElem is used only
 * when undoing "set"; every other branch passes newElem.
 */
package de.fenmedor.undo;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import de.fenmedor.gui.tools.SheetTool;

/**
 * Removing and adding sheets.
 */
public class SheetChangeViewUndoableEdit extends AbstractUndoableEdit implements UndoableEdit {

    private SheetTool source;
    private String key;
    
    private Object oldElem;
    private Object newElem;
    
    /**
     * The logger is named after this class's package.
     */
    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

    public static SheetChangeViewUndoableEdit create() {
        return new SheetChangeViewUndoableEdit();
    }
    
    public String toString() {
    	StringBuffer ret = new StringBuffer("SheetChangeViewUndoableEdit[");
    	ret.append("source = ");		ret.append(source);
    	ret.append(", key = ");			ret.append(key);
    	ret.append(", oldElem = ");		ret.append(oldElem);
    	ret.append(", newElem = ");		ret.append(newElem);
    	ret.append("]");
    	return ret.toString();
    }

    /**
     * Must be called before undo or redo.
     */
    public void init(SheetTool source, String key, Object oldAttr, Object newAttr) {
        if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, "ViewUndoableEdit, init: source={0} key={1} oldA={2} newA={3}",
                    new Object[] { source, key, oldAttr, newAttr });

        this.source = source;
        this.key = key;
        this.oldElem = oldAttr;
        this.newElem = newAttr;
    }


    public void redo() throws CannotRedoException {
        // super.redo throws CannotRedoException when the edit is not in a redoable state, before
        // source is touched.
        super.redo();
        if ("set".equals(key)) {
            source.createSheetView(newElem);
        } else if ("added".equals(key)) {
            source.createSheet(newElem);
        } else if ("removed".equals(key)) {
            source.setAbstraction(newElem);
        } else {
            // An unknown or null key reaches this branch.
            throw new RuntimeException("SheetChangeUndoableEdit, redo, wrong key=" + this.key);
        }
    }

    public void undo() throws CannotUndoException {
        super.undo();
        if ("set".equals(key)) {
            source.createSheetView(oldElem);
        } else if ("added".equals(key)) {
        	// Undoing an addition makes the same setAbstraction call that redoing a removal makes.
        	source.setAbstraction(newElem);
        } else if ("removed".equals(key)) {
            // Undoing a removal adds the same sheet back that redo removes.
            source.createSheet(newElem);
        } else {
            throw new RuntimeException("SheetChangeUndoableEdit, undo, wrong key=" + this.key);
        }
    }

    /**
     * Always reports itself as non-significant, so a caller that steps back or forward to the next
     * significant edit handles it together with the edits around it.
     */
    public boolean isSignificant() {
        return false;
    }
}
