/*
 * Groups child undoable edits into one history entry. The entry stays open for additions until
 * close is called and can only be undone or redone after that. Undo runs the children last to
 * first and redo first to last, each after the base class has handled its own state. Instances
 * come from a pool through create, and reuse resets a pooled one. changesSomething flattens nested
 * groups and compares the first and last edit of each source and property to decide whether the
 * group had any net effect.
 */
package de.fenmedor.undo;

import de.fenmedor.model.elems.Simulation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class PersistentCompoundEdit extends AbstractPersistentEdit {
        
    /**
     * Children in the order they were added; undo and redo rely on this order.
     */
    private List edits = new ArrayList();
    
    /**
     * While true, addEdit accepts children and canUndo and canRedo both report false.
     */
    private boolean open = true;
    
    private String type;
    
    /**
     * When false, isSignificant is false whatever the children are.
     */
    private boolean checkSignificance = true;
    
    private String name;
    
    protected PersistentCompoundEdit(String pName, String pType, boolean checkSignificance) {
        type = pType;
        this.checkSignificance = checkSignificance;
        this.name = pName;
    }
    
    /**
     * Reuses a pooled instance when obtainFromPool returns one and builds a new one otherwise.
     */
    public static PersistentCompoundEdit create(String pName, String pType, boolean checkSignificance) {
        PersistentCompoundEdit result = (PersistentCompoundEdit) obtainFromPool(PersistentCompoundEdit.class);
        if (result != null) {
            result.reuse(pType, checkSignificance);
            return result;
        } else {
            return new PersistentCompoundEdit(pName, pType, checkSignificance);
        }        
    }    
    
    public String toString() {
        
        StringBuffer buf = new StringBuffer("PersistentCompoundEdit[");
        buf.append("type=");
        buf.append(type);
        buf.append(", edits=");
        buf.append(edits);
        buf.append(", name=");
        buf.append(name);
        buf.append(", object=");
        buf.append(Integer.toHexString(hashCode()));
        buf.append(", significant = ");
        buf.append(isSignificant());
        buf.append("]");
        
        return buf.toString();
    }

    /**
     * Resets the base state through markUndoable, drops all children and reopens the group for
     * additions.
     */
    public void reuse(String pType, boolean checkSignificance) {
        markUndoable();
        edits.clear();
        open = true;
        type = pType;
        this.checkSignificance = checkSignificance;
    }
       
    /**
     * Absorbs every edit while open and returns true; once closed it returns false, so the caller
     * must record the edit elsewhere.
     */
    public boolean addEdit(UndoableEdit anEdit) {
        if (open) {
            edits.add(anEdit);
            return true;
        } else {
            return false;
        }       
    }
    
    public boolean canRedo() {
        return !open && super.canRedo();
    }
    
    public boolean canUndo() {
        return !open && super.canUndo();
    }
    

    /**
     * True when significance is checked and at least one child is significant; an empty group is
     * never significant.
     */
    public boolean isSignificant() {
        if (!checkSignificance) {
            return false;
        }
        int len = edits.size();
        for (int i = 0; i < len; i++) {
            UndoableEdit edit = (UndoableEdit) edits.get(i);
            if (edit.isSignificant()) {
                return true;
            }
        }
        return false;
    }

    public void redo() throws CannotRedoException {
        super.redo();
        // Iterates over an array copy of the children, so changes to the list made during redo do
        // not affect the loop.
        Object[] els = edits.toArray();
        for (int i = 0; i < els.length; i++) {
            UndoableEdit el = (UndoableEdit) els[i];
            el.redo();
        }
    }

    public void undo() throws CannotUndoException {
        super.undo();
        Object[] els = edits.toArray();
        // Children are undone in reverse order of addition, the mirror of redo.
        for (int i = els.length - 1; i >= 0; i--) {
            UndoableEdit el = (UndoableEdit) els[i];
            el.undo();
        }       
    }
    
    public void close() {
        open = false;
    }

    public boolean isEmpty() {
        return edits.isEmpty();
    }

    /**
     * False if the children leave everything as it was: each property they set ends at the value
     * it had before, each element they move ends where it was, and a simulation's state, which the
     * undo history does not keep, counts no change. Edits other than persistent ones count.
     */
    public boolean changesSomething() {
        List all = new ArrayList();
        // A child that is not a PersistentEdit, even inside a nested group, cannot be compared, so
        // the group counts as changing something.
        if (!collectPersistentEdits(all)) {
            return true;
        }
        // of source -> (property name, null for its place -> PersistentEdit[] { first, last })
        Map bySource = new IdentityHashMap();
        for (Iterator i = all.iterator(); i.hasNext();) {
            PersistentEdit e = (PersistentEdit) i.next();
            // Simulation state edits are skipped, so they never count as a change.
            if (e.getSource() instanceof Simulation && "state".equals(e.getPropertyName())) {
                continue;
            }
            Map byName = (Map) bySource.get(e.getSource());
            if (byName == null) {
                byName = new HashMap();
                bySource.put(e.getSource(), byName);
            }
            // The first edit of a key stays in slot 0 and each later one replaces slot 1. If x is
            // set from 1 to 2 and then from 2 to 1, the span is {first, second}; the first's old
            // value 1 equals the second's new value 1, so x counts as unchanged.
            PersistentEdit[] span = (PersistentEdit[]) byName.get(e.getPropertyName());
            if (span == null) {
                byName.put(e.getPropertyName(), new PersistentEdit[] { e, e });
            } else {
                span[1] = e;
            }
        }
        // One key whose first edit is not set back by its last is enough to report a change.
        for (Iterator i = bySource.values().iterator(); i.hasNext();) {
            for (Iterator j = ((Map) i.next()).values().iterator(); j.hasNext();) {
                PersistentEdit[] span = (PersistentEdit[]) j.next();
                if (!span[0].isSetBackBy(span[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /** False if a child, or a child of a nested compound edit, is no PersistentEdit. */
    private boolean collectPersistentEdits(List into) {
        // Nested groups are flattened depth-first in their order; on the first foreign child the
        // method stops, leaving into partly filled.
        for (Iterator i = edits.iterator(); i.hasNext();) {
            Object e = i.next();
            if (e instanceof PersistentEdit) {
                into.add(e);
            } else if (!(e instanceof PersistentCompoundEdit)
                    || !((PersistentCompoundEdit) e).collectPersistentEdits(into)) {
                return false;
            }
        }
        return true;
    }

   
    /**
     * Collects the contexts of the PersistentUndoableEdit children. Any other child is only logged and
     * adds nothing.
     */
    public Set collectElements() {
        Set result = new HashSet();
        Object els[] = edits.toArray();
        
        // Walks the children backwards, though the order does not matter for the resulting set.
        for (int i = els.length - 1; i >= 0; i--) {
            if (els[i] instanceof PersistentUndoableEdit) {                
                result.addAll(((PersistentUndoableEdit) els[i]).collectElements());
            } else {
                // Logged at FINE under the package's logger name.
                Logger.getLogger(getClass().getPackage().getName()).fine("non persistent edit in context: " + els[i].getClass());
            }
        }
        
        return result;
    }

    public String getPresentationName() {
        return name;
    }

}
