/*
 * Base for model elements. It holds name, trace and parent plus lazily created incoming, outgoing
 * and reference collections, and reports each change through handlePropertyChange to an
 * UndoEditFactory. That storage is taken from the parent on first use and cached, so events and
 * listeners only take effect once the element sits in a tree that has storage. Generic property
 * access goes through ElementUtils and is checked against the map from getPropertyNames, which
 * subclasses extend. Child operations act as for a leaf: they throw or return empty, and container
 * subclasses replace them.
 */
package de.fenmedor.model.elems;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.PropertyNameMap;
import de.fenmedor.model.util.ElementUtils;
import de.fenmedor.model.visitors.ModelVisitor;
import de.fenmedor.undo.UndoEditFactory;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Basisklasse für alle Modell-Elemente
 */
public abstract class AbstractModelElement implements INodeSupport, ModelElement {
    /**
     * The logger is named after the runtime class's package, so subclasses in other packages log
     * under their own package.
     */
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());
    /**
     * Built on the first getPropertyNames call and cached; subclasses reuse this same field for
     * their extended map.
     */
    protected Map propertyNameMap;

    /**
     * Passed to PropertyNameMap with no parent map; subclasses such as Aggregate chain their own
     * arrays on top.
     */
    private static final String[] defaultPropertyNames =
        new String[] {
            "trace", "BIX", "name", "BC", "storage", ""
        };
    protected ModelElement trace = null;

    /**
     * Name des Elements
     */
    protected String name = "";
    /**
     * These three collections stay null until the first add, and being transient they are left out
     * of serialized state.
     */
    private transient List incoming;
    private transient List outgoing;
    private transient Set references;

    /**
     * Der Manager fuer undo und redo; wird bei Bedarf vom Parent uebernommen.
     */
    private transient UndoEditFactory storage = null;

    /**
     * Das Eltern-Element.
     */
    protected transient ModelElement parent;

    public AbstractModelElement() {
        super();
    }

    /**
     * addReference wird aufgerufen, wenn sich ein object beim anderen als referenz einnistet
     *
     * @param newVal
     */
    public void addReference(ModelElement newVal) {
        // The references are a set, so adding the same referrer twice keeps one entry, although
        // the event fires both times.
        if (references == null) {
            references = new HashSet();
        }

        references.add(newVal);
        handlePropertyChange("references", null, newVal);
    }

    /**
     * removeReference wird aufgerufen, wenn sich eine Referenz auf das aktuelle Element entfernt,
     * oder aber eine Referenz auf das aktuelle Element geaendert wurde
     *
     * @param toRemove
     */
    public void removeReference(ModelElement toRemove) {
        if (references != null) {
            references.remove(toRemove);
            // The event fires even if toRemove was not present.
            handlePropertyChange("references", toRemove, null);
        }
    }

    /**
     * gibt die Elemente zurueck, die auf dieses Element verweisen
     *
     * @return
     */
    public Collection getReferences() {
        // Returns the live set when there is one, so callers see later changes; the empty fallback
        // is immutable.
        return (references == null) ? Collections.EMPTY_SET : references;
    }

    /**
     * entfernt die alte Referenz und fuegt die neue hinzu
     *
     * @param oldValue
     * @param newValue
     */
    protected void changeRef(ModelElement oldValue, ModelElement newValue) {
        // Does the same reference bookkeeping as setRef in data elements, but fires no event; both
        // targets must implement INodeSupport.
        if (oldValue != null) {
            ((INodeSupport) oldValue).removeReference(this);
        }

        if (newValue != null) {
            ((INodeSupport) newValue).addReference(this);
        }
    }

    /**
     * Fuegt ein eingehendes Element hinzu.
     *
     * @param toAdd
     */
    public void addIncoming(ModelElement toAdd) {
        if (this.incoming == null) {
            this.incoming = new ArrayList();
        }

        // A list keeps duplicates, and removeIncoming drops only the first occurrence.
        incoming.add(toAdd);

        this.handlePropertyChange("incoming", null, toAdd);
    }

    /**
     * Entfernt ein eingehendes Element.
     *
     * @param toRemove
     */
    public void removeIncoming(ModelElement toRemove) {
        if (this.incoming != null) {
            incoming.remove(toRemove);

            handlePropertyChange("incoming", toRemove, null);
        }
    }

    /**
     * Liefert die eingehenden Elemente
     *
     * @return Collection
     */
    public Collection getIncoming() {
        return (this.incoming == null) ? Collections.EMPTY_LIST : this.incoming;
    }

    /**
     * Fuegt ein ausgehendes Element hinzu.
     *
     * @param toAdd
     */
    public void addOutgoing(ModelElement toAdd) {
        if (this.outgoing == null) {
            this.outgoing = new ArrayList();
        }

        this.outgoing.add(toAdd);

        handlePropertyChange("outgoing", null, toAdd);
    }

    /**
     * Entfernt ein ausgehendes Element.
     *
     * @param toRemove
     */
    public void removeOutgoing(ModelElement toRemove) {
        if (this.outgoing != null) {
            outgoing.remove(toRemove);

            handlePropertyChange("outgoing", toRemove, null);
        }
    }

    /**
     * Liefert die ausgehenden Elemente
     */
    public Collection getOutgoing() {
        return (this.outgoing == null) ? Collections.EMPTY_LIST : this.outgoing;
    }

    /**
     * Meldet die Aenderung des Properties <B> id </B> an den Storage.
     *
     * @param oldVal
     * @param newVal
     */
    public void handlePropertyChange(String id, Object oldVal, Object newVal) {
        // Without storage the change is dropped, not queued.
        UndoEditFactory session = getStorage();

        if (session != null) {
            session.firePropertyChange(this, id, oldVal, newVal);
        }
    }

    /**
     * registriere den listener bei der session
     *
     * @param listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        UndoEditFactory session = getStorage();

        if (session != null) {
            session.addPropertyChangeListener(this, null, listener);
        } else {
            // Without storage the listener is not registered at all, only logged at FINE, so it
            // has to be added after the element has storage or a parent with storage.
            logger.log(
                Level.FINE,
                I18N.get("Errors").getString("AbstractModelElement.Listener.not.added_{0}"),
                listener.getClass().getName()
            );
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        UndoEditFactory session = getStorage();

        if (session != null) {
            session.removePropertyChangeListener(this, listener);
        }
    }

    public boolean sameContents(Object o) {
        // Equal only for the same object, or for one of exactly the same class whose contents
        // ElementUtils finds equal; an instance of a subclass never matches.
        boolean result = (o == this);

        if (!result) {
            result =
                (o != null) && (o.getClass() == getClass())
                    && ElementUtils.contentsEqual(this, (ModelElement) o);
        }

        return result;
    }

    public abstract void accept(ModelVisitor aVisitor);

    public Map getPropertyNames() {
        if (propertyNameMap == null) {
            propertyNameMap = new PropertyNameMap(null, defaultPropertyNames);
        }

        return propertyNameMap;
    }

    public void setProperty(String id, Object property) {
        if (ElementUtils.canSetProperty(this, id)) {
            // For list-type properties the value must be a Collection. It is copied into a new
            // ArrayList, so the caller's later changes don't reach the element, and null becomes
            // an empty list.
            if (ElementUtils.isAllowedProperty(this, id, "L")) {
                ElementUtils.setPropertyValue(
                    this,
                    id,
                    (property == null) ? Collections.EMPTY_LIST
                        : (Object) new ArrayList((Collection) property)
                );
            } else {
                ElementUtils.setPropertyValue(this, id, property);
            }
        } else {
            // Unknown or unsettable ids fail with an exception instead of being ignored.
            throw new IllegalArgumentException(
                I18N.get("Errors")
                    .getString("unknown.property.{0}.of.{1}", id, toString())
            );
        }
    }

    public void addProperty(String id, Object property) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "{0} addProperty({1}, {2})", new Object[] {getClass(), id, property});
        }

        // Only list-type properties accept adding or removing a single value.
        if (ElementUtils.isAllowedProperty(this, id, "L")) {
            ElementUtils.addPropertyValue(this, id, property);
        } else {
            throw new IllegalArgumentException(
                I18N.get("Errors")
                    .getString("unknown.property.{0}.of.{1}", id, toString())
            );
        }
    }

    public void removeProperty(String id, Object property) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "{0} removeProperty({1}, {2})", new Object[] {getClass(), id, property});
        }

        if (ElementUtils.isAllowedProperty(this, id, "L")) {
            ElementUtils.removePropertyValue(this, id, property);
        } else {
            throw new IllegalArgumentException(
                I18N.get("Errors")
                    .getString("unknown.property.{0}.of.{1}", id, toString())
            );
        }
    }

    public Object getProperty(String id) // getter
    {
        if (ElementUtils.isAllowedProperty(this, id, "")) {
            return ElementUtils.getPropertyValue((Object) this, id);
        } else {
            // A null result here can't be told apart from a property whose value is null.
            return null;
        }
    }

    @Override
    public String toString() {
        String result = getName();

        // Fallback for unnamed elements: use a text property if one exists, otherwise the simple
        // class name.
        if ((result == null) || "".equals(result.trim())) {
            // checke, ob das property text existiert
            String text = null;

            if (ElementUtils.isAllowedProperty(this, "text", "X")) {
                text = (String) getProperty("text");
            }

            if ((text == null) || "".equals(text.trim())) {
                result = getClass().getName();

                int posi = result.lastIndexOf(".");

                if (posi >= 0) {
                    result = result.substring(posi + 1);
                }
            } else {
                // Long texts are cut to 7 characters plus "...": "Hello World!" (12 characters)
                // becomes "Hello W...". Texts of 10 characters or fewer are kept whole.
                result = ((text.length() > 10) ? (text.substring(0, 7) + "...") : text);
            }
        }

        return result;
    }

    public String getName() {
        // Never returns null, so callers, and the old value passed on by setName, get "" instead.
        return (this.name == null) ? "" : this.name;
    }

    public void setName(String newname) {
        String oldname = getName();
        this.name = newname;
        handlePropertyChange("name", oldname, newname);
    }

    public ModelElement getParentElement() {
        return this.parent;
    }

    public void addElement(ModelElement node) {
        // Leaf default; container subclasses override it.
        throw new UnsupportedOperationException(
            "Not available: " + this.getClass().getName()
                + " is a leaf"
        );
    }

    public void removeElement(ModelElement node) {
        throw new UnsupportedOperationException(
            "Not available: " + this.getClass().getName()
                + " is a leaf"
        );
    }

    public List getElements() {
        return Collections.EMPTY_LIST;
    }

    public ModelElement getElementAt(int index) {
        throw new UnsupportedOperationException(
            "Not available: " + this.getClass().getName()
                + " is a leaf"
        );
    }

    public boolean containsElement(ModelElement elem) {
        // Walks up elem's parent chain. Returns true also when elem is this element itself, and
        // false for null.
        while ((elem != null) && (elem != this)) {
            elem = elem.getParentElement();
        }

        if (elem == this) {
            return true;
        }

        return false;
    }

    public int getElementCount() {
        return 0;
    }

    public int getElementIndex(ModelElement node) {
        return -1;
    }

    public Iterator getElementIterator() {
        return Collections.EMPTY_LIST.iterator();
    }

    public void removeElement() {
        // Detaching is left to the parent; without a parent nothing happens.
        if (getParentElement() != null) {
            getParentElement().removeElement(this);
        }
    }

    public void destroy() {
        ElementUtils.destroyElement(this);
    }

    /**
     * liefert eine 1:1 kopie
     *
     * @return
     */
    public ModelElement deepClone() {
        return ElementUtils.deepCopy(this);
    }

    /**
     * Parent wird gesetzt. Handle with care......
     *
     * @param parent
     */
    public void setParent(ModelElement parent) {
        // Fires no event and doesn't reset the cached storage, so storage taken from an earlier
        // parent stays in use.
        this.parent = parent;
    }

    /**
     * get ancestor of class
     *
     * @param clazz
     * @return
     */
    public ModelElement getAncestorByClass(Class clazz) {
        // This element itself is checked before climbing.
        if (clazz.isInstance(this)) {
            return this;
        }

        if (parent == null) {
            return null;
        }

        return parent.getAncestorByClass(clazz);
    }

    /**
     * Liefert das Projekt des Eltern-Elements oder null.
     */
    public Project getProject() {
        // Delegates up the tree, so a root returns null unless it overrides this method.
        return (parent == null) ? null : parent.getProject();
    }

    public void setTrace(ModelElement trace) {
        ModelElement oldValue = this.trace;
        this.trace = trace;
        handlePropertyChange("trace", oldValue, trace);
    }

    public ModelElement getTrace() {
        return trace;
    }

    public UndoEditFactory getStorage() {
        // The first lookup caches the parent's storage. A null result is looked up again on the
        // next call, because only a non-null value sticks.
        if ((storage == null) && (getParentElement() != null)) {
            storage = getParentElement().getStorage();
        }

        return storage;
    }

    public void setStorage(UndoEditFactory storage) {
        this.storage = storage;
    }
}
