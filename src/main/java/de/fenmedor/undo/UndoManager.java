package de.fenmedor.undo;

import de.fenmedor.model.elems.Simulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import de.fenmedor.util.LogSetup;

/**
 * Maintains a list of edits and guards the right order and limit of ten
 * significant edits.
 * <p>
 * Edits may be either of two types: normal or non-significant. Non significant
 * edits are edits that do not represent a major change in the model state such
 * as attribute changes. These edits are only undoable in the context of
 * intervening significant edit (e.g. node addition or relation add). This is to
 * always return your model to a consistent state whenever performing an undo.
 * Otherwhise, you might end up changing attributes from invisible elements.
 */
public class UndoManager {

	private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

    /**
     * Undo history; indices below position can be undone, those from position on can be redone.
     */
    private final List edits = new ArrayList();

    /** number of stored significant edits */
	private int significantCount = 0;

    /** position pointing at the next edit that needs to be redone */
	private int position = 0;

	/**
	 * Discard all those undo edits. This method should be called whenever a
	 * non-undoable operation is performed on the model.
	 */
	public void discardAll() {
        // Each edit is killed before the list is cleared, so no edit can be undone or redone
        // afterwards.
        for (int i = 0; i < edits.size(); i++) {
        	((UndoableEdit) edits.get(i)).die();
        }
        edits.clear();
		this.significantCount = 0;
        this.position = 0;
    }

    /**
     * Undo edits back to and including the next significant edit.
     */
	public void undo() {
        try {
        	UndoableEdit edit;
        	// Undoes non-significant edits one by one until a significant one has been undone; it
        	// stops early when the start of history is reached.
        	do {
        		edit = peekUndo();
        		if (edit == null) return;
				edit.undo();
				// Position is moved only after a successful undo, so an exception leaves it
				// pointing at the failed edit.
				position--;
			} while (!edit.isSignificant());
		} catch (CannotRedoException e1) {
			throw e1;
		} catch (CannotUndoException e2) {
			throw e2;
		} catch (Throwable e) {
			LogSetup.getErrorHandler().systemError("cannot.undo", (Object) null, e);
		}
	}

    /**
     * Get next element to be undone without performing the undo.
     *
	 * @return the edit if undoable, otherwise null
     */
    private UndoableEdit peekUndo() {
		if (position <= 0)
			return null;
		return (UndoableEdit) edits.get(position - 1);
    }

    /**
     * Redo edits up to and including the next significant edit.
     * @see #undo
     */
	public void redo() {
        try {
        	UndoableEdit edit;
			do {
				edit = peekRedo();
				if (edit == null) return;
				edit.redo();
				position++;
			} while (!edit.isSignificant());
        } catch (CannotRedoException e1) {
            throw e1;
		} catch (CannotUndoException e2) {
			throw e2;
        } catch (Throwable e) {
        	LogSetup.getErrorHandler().systemError("cannot.redo", (Object) null, e);
		}
    }

    /**
     * Peek the redo list to get what the next redo would be, without actually
     * doing it.
     *
	 * @return the edit if redoable, otherwise null
     */
    private UndoableEdit peekRedo() {
    	if (position >= edits.size())
    		return null;

    	if (logger.isLoggable(Level.FINE))
    		logger.log(Level.FINE, "Next edit: {0} of {1}", new Object[] { new Integer(position), edits});

    	return (UndoableEdit) edits.get(position);
    }

    /**
     * Return the next significant {@link javax.swing.undo.UndoableEdit}
     * 
     * @return the next significant {@link javax.swing.undo.UndoableEdit} or
     *         <code>null</code> if there are no more edits
     */
	public UndoableEdit findNextSignificant() {
        if (position < edits.size()) { 
            for (int i = position; i < edits.size(); i++) {
            	UndoableEdit edit = (UndoableEdit) edits.get(i);
                if (edit.isSignificant()) return edit;
            }
        }
        return null;
    }

	public UndoableEdit findPreviousSignificant() {
		if (position > 0) {
			for (int i = position - 1; i >= 0; i--) {
				UndoableEdit edit = (UndoableEdit) edits.get(i);
				if (edit.isSignificant()) return edit;
			}
		}
		return null;
	}

    public List getEdits() {
        return Collections.unmodifiableList(edits);
    }

    public boolean canUndo() {
        UndoableEdit edit = peekUndo();
		// Also requires some significant edit below position, so a history made only of
		// non-significant edits cannot be undone.
		return edit != null && edit.canUndo()
				&& containsSignificant(getUndoEdits());
    }

	private boolean containsSignificant(List l) {
		boolean result = false;

		for (int i = 0, max = l.size(); i < max; i++) {
			UndoableEdit editToCheck = (UndoableEdit) l.get(i);
			if (editToCheck.isSignificant()) {
				result = true;
				break;
			}
		}

		return result;
	}


	/**
	 * Get all edits that are currently in the undo stack.
	 * 
	 * @return a list of all edits that are pending to be undone
	 */
	public List getUndoEdits() {
		List l = new ArrayList();
		List allEdits = getEdits();
		for (int i = 0; i < position; i++) {
			l.add(allEdits.get(i));
		}
		return l;
	}


	/**
	 * Get all edits that are currently in the redo stack.
	 * 
	 * @return a list of all edits that are pending to be redone
	 */
	public List getRedoEdits() {
		List l = new ArrayList();
		List allEdits = getEdits();
		for (int i = position; i < allEdits.size(); i++) {
			l.add(allEdits.get(i));
		}
		return l;
	}


	public boolean canRedo() {
		UndoableEdit edit = peekRedo();
		return edit != null && edit.canRedo()
				&& containsSignificant(getRedoEdits());
    }

    /**
	 * Add new edit to the edit list of the undo manager.
     *
     * @param event
     *            the edit to add.
     */
	public void addEdit(UndoableEditEvent event) {
		UndoableEdit cur = event.getEdit();

		// we don't count state changes as undoable...
		if (cur instanceof PersistentEdit) {
			PersistentEdit pEdit = (PersistentEdit) cur;
			// Simulation state changes are not recorded at all.
			if (pEdit.getSource() instanceof Simulation
					&& "state".equals(pEdit.getPropertyName())) {
				return;
			}
		}
		
		if (cur.isSignificant()) {
			// drop all edits that we've redone...
            while (edits.size() > position) {
            	UndoableEdit old = (UndoableEdit) edits.remove(position);
                if (old.isSignificant()) {
                    significantCount--;
                }
            }
            position++;
			edits.add(event.getEdit());
            significantCount++;
        } else {
        	// A non-significant edit is inserted at position and followed by a wrapper; redo
        	// entries after them remain.
        	ReversedEdit wrapper = new ReversedEdit(event.getEdit());
			edits.add(position, event.getEdit());
			position++;
			edits.add(position, wrapper);
        }
        trimEdits();
    }

    private void trimEdits() {
    	// Keeps at most 10 significant edits: leading entries are dropped up to, but not
    	// including, the second significant one, e.g. with 11, one significant edit and the edits
    	// before it are removed.
    	while (significantCount > 10) {
            boolean foundOne = false;
			while (!edits.isEmpty()) {
				UndoableEdit undoableEdit = (UndoableEdit) edits.get(0);
				if (foundOne && undoableEdit.isSignificant())
					break; // two or more significant ones on the bottom of the
				// stack => break
				edits.remove(0);
				// Position shifts along with removals from the head; it can go negative if the
				// removed edits had already been undone.
				position--;
				if (undoableEdit.isSignificant()) {
					foundOne = true;
					significantCount--;
				}
            }
        }
    }
}
