/*
 * Keeps a linear list of edits with a cursor: entries before position are done, and entries from
 * position on can be redone. Significant edits mark step boundaries. Undo and redo walk from the
 * cursor across non-significant entries until one significant edit has been processed.
 * editHappened inserts edits, and trim drops entries from the front while more than ten
 * significant edits are held.
 */
package de.fenmedor.undo;

import de.fenmedor.model.elems.Simulation;
import de.fenmedor.util.LogConfigurator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class UndoHistory {
	private Logger logger =
		Logger.getLogger(getClass().getPackage().getName());
	
	private final List edits = new ArrayList(); // of UndoableEdit
	/**
	 * Counts the significant entries in edits; editHappened and trim keep it in step with the
	 * list, and trim reads it as the size limit.
	 */
	private int significantCount = 0;
	private int position = 0;
	
	public UndoHistory() {
		
	}
	
	public void clear() {
		for (int i=0; i<edits.size();i++) {
			((UndoableEdit) edits.get(i)).die();			
		}
		edits.clear();
		significantCount = 0;
		position = 0;
	}
	
	public void undo() {
		try {
			UndoableEdit e;
			// Undoes backwards until a significant edit has been undone. For example, edits [S1,
			// N, S2, N2] at position 4 undo N2, then S2, and stop at position 2.
			do {
				e = undoTarget();
				if (e == null) return;
				e.undo();
				// Decremented only after undo returns, so a failing edit stays the undo target.
				position--;
				
			} while (!e.isSignificant());
		} catch (CannotRedoException cre) {
			throw cre;
		} catch (CannotUndoException cue) {
			throw cue;
		} catch (Throwable e) {
			// Cannot-undo and cannot-redo exceptions reach the caller; any other failure goes to
			// the error handler and undo returns normally.
			LogConfigurator.getErrorHandler().systemError("cannot.undo", (Object) null, e);		
		}
	}
	
	private UndoableEdit undoTarget() {
		if (position <= 0) return null;
		return (UndoableEdit) edits.get(position-1);
	}
	
	public void redo() {
		try {
			UndoableEdit e;
			do {
				e = redoTarget();
				if (e == null) return;
				e.redo();
				position++;
				
			} while (!e.isSignificant());
		} catch (CannotRedoException cre) {
			throw cre;
		} catch (CannotUndoException cue) {
			throw cue;
		} catch (Throwable e) {
			LogConfigurator.getErrorHandler().systemError("cannot.redo", (Object) null, e);		
		}
	}
	
	private UndoableEdit redoTarget() {
		if (position >= edits.size()) return null;
		if (logger.isLoggable(Level.FINE)) {			
			logger.log(Level.FINE, "Next edit: {0} of {1}", 
					new Object[] { new Integer(position), edits });
		}
		return (UndoableEdit) edits.get(position);
	}
	
	public UndoableEdit nextSignificantEdit() {
		if (position >= edits.size()) return null;
		for (int i=position; i<edits.size(); i++) {
			UndoableEdit e = (UndoableEdit) edits.get(i);
			if (e.isSignificant()) return e;
		}
		return null;
	}

	public UndoableEdit previousSignificantEdit() {
		if (position <= 0) return null;
		for (int i=position-1; i>=0; i--) {
			UndoableEdit e = (UndoableEdit) edits.get(i);
			if (e.isSignificant()) return e;
		}
		return null;
	}

	public List getEdits() {
		return Collections.unmodifiableList(edits);
	}
		
	public boolean canUndo() {
		UndoableEdit e = undoTarget();
		// Needs the top edit to be undoable and at least one significant edit among those done, so
		// a history of only non-significant edits reports false.
		return e != null && e.canUndo() && containsSignificant(getUndoEdits());
	}
	
	/**
	 * @return true, wenn es in der uebergebenen liste eine signifikante edit gibt
	 */
	private boolean containsSignificant(List edits) {
		boolean result = false;
		for( int i = 0, n = edits.size(); i < n; i++ ) {
		   UndoableEdit edit = (UndoableEdit) edits.get(i);
			if (edit.isSignificant()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * @return die bereits durchgefuehrten edits
	 */
	public List getUndoEdits() {
		List result = new ArrayList();
		List edits = getEdits();
		for (int i=0; i<position; i++) {
			result.add(edits.get(i));
		}
		return result;
	}
	
	/**
	 * @return die noch nicht durchgefuehrten edits
	 */
	public List getRedoEdits() {
		List result = new ArrayList();
		List edits = getEdits();
		for (int i=position; i<edits.size(); i++) {
			result.add(edits.get(i));
		}
		return result;
	}
	
	public boolean canRedo() {
		UndoableEdit e = redoTarget();
		return e != null && e.canRedo() && containsSignificant(getRedoEdits());
	}
	
	public void editHappened(UndoableEditEvent e) {
		UndoableEdit toInsert = e.getEdit();
		
		// state changes of a simulation are not recorded
		if (toInsert instanceof PersistentEdit) {
			PersistentEdit cedit = (PersistentEdit) toInsert;
			if (cedit.getSource() instanceof Simulation &&
				"state".equals(cedit.getPropertyName())) {
				return;
			}
		}
		
		// A significant edit discards the whole redo part, lowering the count for each significant
		// entry removed, and is then appended at the cursor.
		if (toInsert.isSignificant()) {
			// Remove everything from the current succession to the last
			// existing element
			while (edits.size() > position) {
				if (((UndoableEdit) edits.remove(position)).isSignificant()) {
					significantCount--;
				}
			}
			
			// insert at the correct position 
			position++;
			edits.add(e.getEdit());

			significantCount++;
		} else {
			// theEdit is not significant:
			// it is inserted together with its reversal
			ReversedEdit re = new ReversedEdit(e.getEdit());
			// A non-significant edit leaves the redo part in place. With [S] at position 1 the
			// list becomes [S, N, reversal of N] at position 2, so the reversal heads the redo
			// part.
			edits.add(position, e.getEdit());
			position++;
			edits.add(position, re);
		}
		
		trim();
	}

	private void trim() {
		// Each pass removes leading entries up to and including the first significant one and
		// stops before the next, lowering position once per entry; from eleven significant edits,
		// one pass leaves ten.
		while (significantCount > 10) {
			boolean foundSignificant = false;
			while (!edits.isEmpty()) {
				UndoableEdit e = (UndoableEdit) edits.get(0);
				if (foundSignificant && e.isSignificant()) break;
				
				edits.remove(0);
				position--;
				if (e.isSignificant()) {
					foundSignificant = true;
					significantCount--;
				}
			}
		}
	}
}
