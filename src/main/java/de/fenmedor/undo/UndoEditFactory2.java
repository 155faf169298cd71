package de.fenmedor.undo;

import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Workstep;

import javax.swing.undo.UndoableEdit;

public class UndoEditFactory2 {

    private static UndoEditFactory2 INSTANCE = new UndoEditFactory2();

    public static UndoEditFactory2 getInstance() {
        return INSTANCE;
    }

    public PersistentEdit createModelEdit(Element2 host, String propertyName, Object oldValue, Object newValue) {
        // Edits are taken from PersistentEdit.create() and then initialised, so callers must use
        // this factory method rather than construct them directly.
        PersistentEdit propertyEdit = PersistentEdit.create();
        propertyEdit.initPropertyEdit(host, propertyName, oldValue, newValue);
        return propertyEdit;
    }

    public PersistentEdit createModelMoveEdit(Element2 child, Element2 oldParent, int oldIndex, Element2 newParent, int newIndex) {
        PersistentEdit moveEdit = PersistentEdit.create();
        moveEdit.initElementEdit(child, oldParent, oldIndex, newParent, newIndex);
        return moveEdit;
    }

    public UndoableEdit createContextEdit(ContextManager2 source, Workstep oldWorkstep, Workstep newWorkstep) {
        // create() returns an empty edit; init must be called before undo or redo, since they use
        // source.
        ContextUndoableEdit contextEdit = ContextUndoableEdit.create();
        contextEdit.init(source, oldWorkstep, newWorkstep);
        return contextEdit;
    }

    /**
     * Records a tool property change as a view edit with old and new values, for undo and redo.
     */
    public SheetChangeViewUndoableEdit createToolEdit(final SheetTool host, final String propertyName, final Object oldValue, final Object newValue) {
        SheetChangeViewUndoableEdit create = SheetChangeViewUndoableEdit.create();
        create.init(host, propertyName, oldValue, newValue);
        return create;
    }

    /**
     * Flag edits are compound edits named by the event name and type; isProzessModel is handed on
     * to obtain unchanged.
     */
    public PersistentCompoundEdit createFlagEdit(final String evtName, final String evtType, boolean isProzessModel) {
        return PersistentCompoundEdit.create(evtName, evtType, isProzessModel);
    }

}
