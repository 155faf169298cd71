/*
 * Defines the common contract for model elements. They form a parent-and-children tree with index
 * access, and each has a name, property-change listeners, an undo storage, visitor dispatch, deep
 * cloning and destruction. Each element can also have a trace element, plus collections of
 * incoming, outgoing and referencing elements.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoStorage;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Iterator;

public interface Element2 extends PropertyHolder {

    public void accept(ElementVisitor2 visitor);

    public void setStorage(UndoStorage storage);

    public UndoStorage getStorage();


    public void addPropertyChangeListener(PropertyChangeListener l);

    public void removePropertyChangeListener(PropertyChangeListener l);

    public Element2 deepClone();

    public void destroy();

    public Element2 getParentElement();

    public void setParent(Element2 parent);

    /**
     * XYSeries uses this to reach an enclosing Model, Scenario or Factor, and it checks the result
     * for null before using it.
     */
    public Element2 getAncestorByClass(Class ancestorclass);

    public Project getProject();
 
    public void addElement(Element2 element);
 
    public void removeElement(Element2 element);

    public void removeElement();

    public Element2 getElementAt(int index);

    public int getElementIndex(Element2 element);

    public boolean containsElement(Element2 element);

    public int getElementCount();

    public Iterator getElementIterator();

    public String getName();

    public void setName(String name);
    
    public void setTrace(Element2 element);

    public Element2 getTrace();

    public Collection getIncoming();
   
    public Collection getOutgoing();

    public Collection getReferences();

    public boolean sameContents(Object o);

}
