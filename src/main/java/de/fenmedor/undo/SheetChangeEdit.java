/*
 * Records one change of a SheetTool as an undoable step whose key selects the action. For "set",
 * the sheet view switches between the old and the new element. For "added" and "removed",
 * createSheet or setAbstraction is called with the new element, and each undo does what the other
 * key's redo does. Instances come from createEdit and must get init before undo or redo, since the
 * view is null until then.
 */
package de.fenmedor.undo;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class SheetChangeEdit extends AbstractUndoableEdit implements
		UndoableEdit {
	private de.fenmedor.gui.tools.SheetTool view;
	private String key;
	private Object oldElem;
	private Object newElem;

	private Logger logger =
		Logger.getLogger(getClass().getPackage().getName());
		
	public static SheetChangeEdit createEdit() {
		return new SheetChangeEdit();
	}

	
	public String toString() {
		StringBuffer buffer = new StringBuffer("SheetChangeViewUndoableEdit[");
		buffer.append("source = ");
		buffer.append(view);
		buffer.append(", key = ");
		buffer.append(key);
		buffer.append(", oldElem = ");
		buffer.append(oldElem);
		buffer.append(", newElem = ");
		buffer.append(newElem);
		buffer.append("]");
		return buffer.toString();
	}
	
	public void init(de.fenmedor.gui.tools.SheetTool sheetChangeTool, String key, Object oldElem, Object newElem) {
		// The guard skips building the argument array unless FINEST logging is on.
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST,
					"ViewUndoableEdit, init: source={0} key={1} oldA={2} newA={3}", new Object [] {
							sheetChangeTool, key, oldElem, newElem });
		}
		this.view = sheetChangeTool;
		this.key = key;
		this.oldElem = oldElem;
		this.newElem = newElem;
	}
	
	public void redo() throws CannotRedoException {
		// AbstractUndoableEdit checks the done state first and throws CannotRedoException for a
		// repeated redo before the view is touched.
		super.redo();
		// es gibt moegliche werte fuer key: set, added, removed
		if ("set".equals(key)) {
			view.createSheetView(newElem);
		} else {
			if ("added".equals(key)) {
				view.createSheet(newElem);
			} else {
				if ("removed".equals(key)) {
					// The "removed" branch hands newElem, not oldElem, to setAbstraction.
					view.setAbstraction(newElem);
				} else {
					// Any key other than the three listed fails here and in undo alike.
					throw new RuntimeException(
						 "SheetChangeUndoableEdit, redo, wrong key="+key);
				}
			}

		}
	}
	
	public void undo() throws CannotUndoException {
		super.undo();
		// es gibt moegliche werte fuer key: set, added, removed
		if ("set".equals(key)) {
			view.createSheetView(oldElem);
		} else {
			if ("added".equals(key)) { 
				view.setAbstraction(newElem);
			}	else {
				if ("removed".equals(key)) {
					view.createSheet(newElem);
				} else {
					throw new RuntimeException(
							"SheetChangeUndoableEdit, undo, wrong key="+key);
				}
			}

		}
	}
	
	/**
	 * Never significant, so UndoHistory.editHappened stores it next to a ReversedEdit instead of
	 * cutting off the redo part.
	 */
	public boolean isSignificant() {
		return false;
	}
}
