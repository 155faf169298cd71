package de.fenmedor.undo;

import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Workstep;

import javax.swing.undo.UndoableEdit;

/**
 * Singleton that creates an edit and initialises it in one call, so callers never hold an edit
 * whose init has not run.
 */
public class UndoEditFactory {
	private static UndoEditFactory instance = new UndoEditFactory();
	
	public static UndoEditFactory getInstance() {
		return instance;
	}
	
	public ElementChangeEdit createValueEdit(Element2 el, String key, Object oldValue, Object newValue) {
		ElementChangeEdit e = ElementChangeEdit.create();
		e.init(el, key, oldValue, newValue);
		return e;
	}

	public ElementChangeEdit createMoveEdit(Element2 element,
			Element2 newContext, int newPosInSearch, Element2 elementInformation, int arrayIndex) {
		ElementChangeEdit e = ElementChangeEdit.create();
		e.initMove(element, newContext, newPosInSearch, elementInformation, arrayIndex);
		return e;
	}

	public UndoableEdit createWorkstepEdit(ContextManager2 contextManager,
			Workstep from, Workstep to) {
		WorkstepEdit e = WorkstepEdit.create();
		e.init(contextManager, from, to);
		return e;
	}

	/**
	 * key must be "set", "added" or "removed". Any other value is accepted here but throws later
	 * on undo or redo.
	 */
	public SheetChangeEdit createSheetEdit(de.fenmedor.gui.tools.SheetTool tool, String key, Object oldElem, Object newElem) {
		SheetChangeEdit e = SheetChangeEdit.createEdit();
		e.init(tool, key, oldElem, newElem);
		return e;
	}

	/**
	 * Delegates straight to FlagEdit.create. No init step follows.
	 */
	public FlagEdit createFlagEdit(String originalClassName, String methodName, boolean newValue) {
		return FlagEdit.create(originalClassName, methodName, newValue);
	}

}
