/*
 * Builds the edits of the undo package through one shared instance. Each method obtains a blank
 * edit from the edit class's own factory method, fills it with its init call and returns it ready
 * for recording.
 */
package de.fenmedor.undo;

import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Workstep;

import javax.swing.undo.UndoableEdit;

public class UndoEditFactory {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static UndoEditFactory instance = new UndoEditFactory();
	
	public static UndoEditFactory getInstance() {
		return instance;
	}
	
	public PersistentEdit createValueEdit(Element2 el, String key, Object oldValue, Object newValue) {
		PersistentEdit e = PersistentEdit.create();
		e.initPropertyEdit(el, key, oldValue, newValue);
		return e;
	}

	/**
	 * Passes the new context, search position and array index on unchanged; their meaning lies in
	 * initElementEdit.
	 */
	public PersistentEdit createMoveEdit(Element2 element,
			Element2 newContext, int newPosInSearch, Element2 elementInformation, int arrayIndex) {
		PersistentEdit e = PersistentEdit.create();
		e.initElementEdit(element, newContext, newPosInSearch, elementInformation, arrayIndex);
		return e;
	}

	/**
	 * Only this method returns the plain UndoableEdit type, so callers see none of the
	 * ContextUndoableEdit methods.
	 */
	public UndoableEdit createWorkstepEdit(ContextManager2 contextManager,
			Workstep from, Workstep to) {
		ContextUndoableEdit e = ContextUndoableEdit.create();
		e.init(contextManager, from, to);
		return e;
	}

	public SheetChangeEdit createSheetEdit(de.fenmedor.gui.tools.SheetTool tool, String key, Object oldElem, Object newElem) {
		SheetChangeEdit e = SheetChangeEdit.createEdit();
		e.init(tool, key, oldElem, newElem);
		return e;
	}

	/**
	 * Delegates straight to PersistentCompoundEdit.create. No init step follows.
	 */
	public PersistentCompoundEdit createFlagEdit(String originalClassName, String methodName, boolean newValue) {
		return PersistentCompoundEdit.create(originalClassName, methodName, newValue);
	}

}
