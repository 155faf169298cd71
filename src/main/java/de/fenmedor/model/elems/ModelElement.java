/*
 * Declares the contract for elements of a model tree: each has a name, properties inherited from
 * PropertyContainer, a parent and indexed child elements. It also covers visitor dispatch, an
 * UndoService for storage, property change listeners, cloning and a trace link to another element.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ElementVisitor;
import de.fenmedor.undo.UndoService;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Iterator;

/**
 * All elements defined in this model should implement this interface.
 */
public interface ModelElement extends PropertyContainer {
    public void accept(ElementVisitor v);

    public void setStorage(UndoService storage);

    public UndoService getStorage();

    public void addPropertyChangeListener(PropertyChangeListener listener);

    public void removePropertyChangeListener(PropertyChangeListener listener);

    public ModelElement deepClone();

    public void destroy();

    public ModelElement getParentElement();

    public void setParent(ModelElement e);

    /**
     * Takes a Class rather than an instance, so callers ask for an enclosing element by its type.
     */
    public ModelElement getAncestorByClass(Class clazz);

    public Project getProject();

    public void addElement(ModelElement obj);

    /**
     * Two removal overloads exist; the one with no argument takes no child to remove.
     */
    public void removeElement(ModelElement element);

    public void removeElement();

    /**
     * getElementAt and getElementIndex share one index space over the children counted by
     * getElementCount.
     */
    public ModelElement getElementAt(int i);

    public int getElementIndex(ModelElement el);

    public boolean containsElement(ModelElement obj);

    public int getElementCount();

    public Iterator getElementIterator();

    public String getName();

    public void setName(String name);

    public void setTrace(ModelElement trace);

    public ModelElement getTrace();

    public Collection getIncoming();

    public Collection getOutgoing();

    public Collection getReferences();

    /**
     * Takes a plain Object, so callers may pass something that is not a ModelElement.
     */
    public boolean sameContents(Object other);
}
