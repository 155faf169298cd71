/*
 * Records one change to a model element so it can be undone and redone. A property edit holds the
 * old and new values of a named property. An element edit moves source from one owner to another
 * at given indices, where a null owner means an insertion or a deletion. The two kinds share the
 * value fields and differ only by propertyName being null. create draws instances from a pool, and
 * initElementEdit or initPropertyEdit must then fill them, each calling markUndoable first.
 */
package de.fenmedor.undo;

import de.fenmedor.model.elems.Edge;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Element2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class PersistentEdit extends AbstractPersistentEdit {

    private Element2 source;

    private String propertyName;

    /**
     * Owner before the change for element edits, or the property's previous value for property
     * edits; newValue holds the counterpart after the change.
     */
    private Object oldValue;

    private Object newValue;

    /**
     * Positions within the owners for element edits; property edits set both indices to -1.
     */
    private int oldIndex;

    private int newIndex;

    private String presentationName;

    protected PersistentEdit() {
    }


    /**
     * Leaving propertyName null is what marks this as an element edit.
     */
    public void initElementEdit(Element2 source, Element2 oldOwner,
            int oldIndex, Element2 newOwner, int newIndex) {
        markUndoable();
        this.source = source;
        this.propertyName = null;
        this.oldValue = oldOwner;
        this.oldIndex = oldIndex;
        this.newValue = newOwner;
        this.newIndex = newIndex;
    }

    public void initPropertyEdit(Element2 source, String propertyName,
            Object oldValue, Object newValue) {
        markUndoable();

        // A null name would turn this into an element edit, so it is refused.
        if (propertyName == null) {
            throw new IllegalArgumentException(
                    "propertyName must not be null");
        }
        this.source = source;
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.oldIndex = -1;
        this.newValue = newValue;
        this.newIndex = -1;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("PersistentEdit[");
        buf.append("source = ");
        buf.append(source);
        buf.append(", source class = ");
        buf.append(source.getClass().getName());

        if (!isElementEdit()) {
            buf.append(", propertyName = ");
            buf.append(propertyName);
        } else if (newValue == null) {
            buf.append(", deleting at " + oldIndex);
        } else {
            buf.append(", inserting at " + newIndex);
        }
        buf.append(", old value = ");
        buf.append(oldValue);
        buf.append(", new value = ");
        buf.append(newValue);
        buf.append("]");

        return buf.toString();
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Element2 getSource() {
        return source;
    }

    /**
     * A pooled instance is returned unchanged and keeps its previous values until one of the init
     * methods is called.
     */
    public static PersistentEdit create() {
        PersistentEdit result = (PersistentEdit) obtainFromPool(
                PersistentEdit.class);
        if (result != null) {
            return result;
        } else {
            return new PersistentEdit();
        }
    }

    public void redo() throws CannotRedoException {
        super.redo();
        if (isElementEdit()) {
            // Redo moves the element from the old owner to the new one at newIndex, and undo moves
            // it back at oldIndex.
            moveElement(oldValue, newValue, newIndex);
        } else {
            applyValue(newValue);
        }
    }

    public void undo() throws CannotUndoException {
        super.undo();
        if (isElementEdit()) {
            moveElement(newValue, oldValue, oldIndex);
        } else {
            applyValue(oldValue);
        }
    }

    /**
     * Whether last, a later edit of the same property (or of the same element's place), sets back
     * what this one changed.
     */
    boolean isSetBackBy(PersistentEdit last) {
        if (isElementEdit()) {
            // For an element edit, last must return the element to the identical owner and, unless
            // that owner was null, to the same index. Removal from group G at 3 followed by
            // re-insertion into G at 3 is set back. Property values are compared with a null-safe
            // equals.
            return oldValue == last.newValue && (oldValue == null || oldIndex == last.newIndex);
        }
        return (oldValue == null) ? last.newValue == null : oldValue.equals(last.newValue);
    }

    // element edits carry no property name
    private boolean isElementEdit() {
        return (propertyName == null);
    }

    private void moveElement(Object currentOwner, Object finalOwner, int index) {
        // the current owner may be null
        if (currentOwner != null) {
            // Only Group and Edge owners are handled; owners of any other type are left untouched.
            if (currentOwner instanceof Group) {
                ((Group) currentOwner).removeElement(source);
            } else if (currentOwner instanceof Edge) {
                ((Edge) currentOwner).removeElement(source);
            }
        }
        // new owner may be null if there is a delete
        if (finalOwner != null) {
            if (finalOwner instanceof Group) {
                ((Group) finalOwner).addElement(index, source);
            } else if (finalOwner instanceof Edge) {
                ((Edge) finalOwner).addElement(source);
            }
        }
    }

    private void applyValue(Object value) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE,
                    "undoing: {0} <- {1}",
                    new Object[] { propertyName, value });

        }
        // The value is written through setProperty on the source, and the same path serves both
        // undo and redo.
        source.setProperty(propertyName, value);
    }

    public Set collectElements() {

        // Element edits report the source and any non-null owners; property edits report only the
        // source, as an immutable singleton.
        if (isElementEdit()) {
            Set result = new HashSet();
            if (oldValue != null)
                result.add(oldValue);
            if (newValue != null)
                result.add(newValue);

            result.add(source);

            return result;

        } else {
            return Collections.singleton(getSource());
        }
    }

    public String getPresentationName() {
        return presentationName;
    }

}
