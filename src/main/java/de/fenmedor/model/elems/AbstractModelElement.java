/*
 * Supplies shared model-element behaviour: a parent link, a name and trace, lazily created
 * incoming and outgoing lists, and a set of elements referring to this one. The child operations
 * have leaf defaults, which throw or report no children. Every change goes through
 * handlePropertyChange to an UndoStorage found by walking up the parent chain, so events and
 * listeners reach no one until the element sits under a node with storage. Generic property access
 * goes through ModelUtilities, steered by name and flag pairs from getPropertyNames.
 */
package de.fenmedor.model.elems;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoStorage;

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

public abstract class AbstractModelElement implements INodeSupport, Element2
{
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());

    /**
     * Pairs of property name and flag string; subclasses overlay their own pairs through
     * getPropertyNames. ModelUtilities.hasPropertyFlag reads the flags, and below "L" marks list
     * properties.
     */
    private final static String[] propertyNameSpecs =
	{
		"trace", "BIX",
		"name","BC" ,
		"storage", ""
	};

    protected Map propertyNameMap;

    protected Element2 trace = null;

    protected String name = "";

    
    /**
     * Created on the first add. As lists, incoming and outgoing keep duplicates, and remove takes
     * out the first equal entry.
     */
    private transient List incoming;

    private transient List outgoing;

    /**
     * A set, so adding the same element twice keeps one entry, though an event fires for each add.
     */
    private transient Set references;
    
    private transient UndoStorage storage = null;

    protected transient Element2 parent;
    
    public void addReference(Element2 c)
    {
	if (references == null)
	{
	    references = new HashSet();
	}

	references.add(c);
	handlePropertyChange("references", null, c);
    }

    /**
     * Fires its event whenever the set exists, even if c was not in it; removeIncoming and
     * removeOutgoing behave the same way.
     */
    public void removeReference(Element2 c)
    {
	if (references != null)
	{
	    references.remove(c);
	    handlePropertyChange("references", c, null);
	}
    }

    /**
     * Returns the live set, or an immutable empty set before the first add, so callers must not
     * modify the result.
     */
    public Collection getReferences()
    {
	return (references == null) ? Collections.EMPTY_SET : references;
    }

    /**
     * Moves this element from the old target's references to the new one's; this element itself
     * fires no event here.
     */
    protected void changeRef(Element2 oldRef, Element2 newRef)
    {
	if (oldRef != null)
	{
	    ((INodeSupport)oldRef).removeReference(this);
	}
	if (newRef != null)
	{
	    ((INodeSupport)newRef).addReference(this);
	}
    }

    public void addIncoming(Element2 c)
    {
	if (incoming == null)
	{
	    incoming = new ArrayList();
	}

	incoming.add(c);
	handlePropertyChange("incoming", null, c);
    }

    public void removeIncoming(Element2 c)
    {
	if (incoming != null)
	{
	    incoming.remove(c);
	    handlePropertyChange("incoming", c, null);
	}
    }

    public List getIncoming()
    {
	return (incoming == null) ? Collections.EMPTY_LIST : incoming;
    }

    public void addOutgoing(Element2 c)
    {
	if (outgoing == null)
	{
	    outgoing = new ArrayList();
	}

	outgoing.add(c);
	handlePropertyChange("outgoing", null, c);
    }

    public void removeOutgoing(Element2 c)
    {
	if (outgoing != null)
	{
	    outgoing.remove(c);
	    handlePropertyChange("outgoing", c, null);
	}
    }

    public List getOutgoing()
    {
	return (outgoing == null) ? Collections.EMPTY_LIST : outgoing;
    }


    
    /**
     * Without storage the change is dropped silently, for example on an element not yet attached
     * to a tree.
     */
    public void handlePropertyChange(String name, Object oldValue,
            Object newValue)
    {
	UndoStorage storage = getStorage();
	if (storage != null)
	{
	    storage.firePropertyChange(this, name, oldValue, newValue);
	}
    }

    /**
     * A listener added before storage is reachable is only logged at FINE and never registered, so
     * attach the element first.
     */
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
	UndoStorage storage = getStorage();
	if (storage != null)
	{
	    storage.addPropertyChangeListener(this, null, l);
	}
	else
	{
	    logger.log(
		    Level.FINE,
		    I18N.get("Errors").getString("AbstractModelElement.Listener.not.added_{0}"),
		    l.getClass().getName());
	}
    }

    public void removePropertyChangeListener(PropertyChangeListener l)
    {
	UndoStorage storage = getStorage();
	if (storage != null)
	{
	    storage.removePropertyChangeListener(this, l);
	}

    }

    public abstract void accept(ElementVisitor2 v);

    /**
     * The classes must be identical, so a subclass instance never matches an instance of its
     * parent class.
     */
    public boolean sameContents(Object o)
    {
	return (o == this)
	    || ((o != null) && (o.getClass() == this.getClass()) && ModelUtilities.sameProperties(this, (Element2)o));
    }

    public Map getPropertyNames()
    {
	if (propertyNameMap == null)
	{
	    propertyNameMap = new OverlayMap(null, propertyNameSpecs);
	}
	return propertyNameMap;
    }

    /**
     * Unknown names throw. A list property gets a copy of the given collection, or an immutable
     * empty list for null, so later changes to the caller's collection do not leak in; a value
     * that is not a collection fails with ClassCastException.
     */
    public void setProperty(String propertyName, Object value)
    {

	if (ModelUtilities.hasProperty(this, propertyName))
	{
	    if (ModelUtilities.hasPropertyFlag(this, propertyName, "L"))
	    {
		ModelUtilities.setProperty(this, propertyName,
			(value == null) ? Collections.EMPTY_LIST : new ArrayList((Collection) value));
	    }
	    else
	    {
		ModelUtilities.setProperty(this, propertyName, value);
	    }
	}
	else
	{
	    throw new IllegalArgumentException(I18N.get("Errors").getString(
		    "unknown.property.{0}.of.{1}", propertyName, toString()));
	}
    }

    public void addProperty(String propertyName, Object value)
    {
	if (logger.isLoggable(Level.FINEST))
	{
	    logger.log(Level.FINEST, "{0} addProperty({1}, {2})",
		    new Object[] { getClass(), propertyName, value });
	}

	// Only list properties take single additions; any other name throws, as in removeProperty.
	if (ModelUtilities.hasPropertyFlag(this, propertyName, "L"))
	{
	    ModelUtilities.addToProperty(this, propertyName, value);
	}
	else
	{
	    throw new IllegalArgumentException(I18N.get("Errors").getString(
		    "unknown.property.{0}.of.{1}", propertyName, toString()));
	}

    }

    public void removeProperty(String propertyName, Object value)
    {
	if (logger.isLoggable(Level.FINEST))
	{
	    logger.log(Level.FINEST, "{0} removeProperty({1}, {2})",
		    new Object[] { getClass(), propertyName, value });
	}
	if (ModelUtilities.hasPropertyFlag(this, propertyName, "L"))
	{
	    ModelUtilities.removeFromProperty(this, propertyName, value);
	}
	else
	{
	    throw new IllegalArgumentException(I18N.get("Errors").getString(
		    "unknown.property.{0}.of.{1}", propertyName, toString()));
	}

    }

    public Object getProperty(String key)
    {

	Object result = null;
	// Unknown names give null here rather than an exception.
	if (ModelUtilities.hasPropertyFlag(this, key, ""))
	{
	    result = ModelUtilities.getProperty(this, key);
	}
	return result;
    }

    /**
     * A blank name falls back to the "text" property (when its flags contain "X"), then to the
     * simple class name. Text over 10 characters is cut to 7 plus "...", so "Hello World!" shows
     * as "Hello W...". A class de.fenmedor.model.elems.Factor with no name or text shows as
     * "Factor".
     */
    public String toString()
    {
	String name = getName();

	if ((name == null) || ("".equals(name.trim())))
	{
	    String text = null;
	    if (ModelUtilities.hasPropertyFlag(this, "text", "X"))
	    {
		text = (String) getProperty("text");
	    }

	    if ((text == null) || ("".equals(text.trim())))
	    {
		String clazz = getClass().getName();
		int lastdot = clazz.lastIndexOf(".");
		if (lastdot >= 0)
		{
		    name = clazz.substring(lastdot + 1);
		}
		else
		{
		    name = clazz;
		}
	    }
	    else
	    {
		if (text.length() > 10)
		    text = text.substring(0, 7) + "...";

		name = text;
	    }
	}
	return name;
    }

    public String getName()
    {

	return (name == null) ? "" : name;

    }

    /**
     * The old value in the event is never null, since getName maps null to an empty string; the
     * new value is passed as given.
     */
    public void setName(String value)
    {
	String oldName = getName();
	this.name = value;
	handlePropertyChange("name", oldName, value);
    }

    public Element2 getParentElement()
    {
	return this.parent;
    }

    public void addElement(Element2 c)
    {
	throw new UnsupportedOperationException("Not available: " + this.getClass().getName() + " is a leaf");
    }

    public void removeElement(Element2 c)
    {
	throw new UnsupportedOperationException("Not available: " + this.getClass().getName() + " is a leaf");
    }

    public List getElements()
    {
	return Collections.EMPTY_LIST;
    }

    public Element2 getElementAt(int i)
    {
	throw new UnsupportedOperationException("Not available: " + this.getClass().getName() + " is a leaf");
    }

    public int getElementIndex(Element2 c)
    {
	return -1;
    }

    /**
     * Walks up from c through its parents, so the result is true when c is this element or any
     * descendant of it, even on a leaf.
     */
    public boolean containsElement(Element2 c)
    {
	while ((c != null) && (c != this))
	{
	    c = c.getParentElement();
	}
	return c == this;
    }


    public int getElementCount()
    {
	return 0;
    }

    public Iterator getElementIterator()
    {
	return Collections.EMPTY_LIST.iterator();
    }

    /**
     * Detaches through the parent's removeElement; on a root this does nothing.
     */
    public void removeElement()
    {
	if (getParentElement() != null)
	{
	    getParentElement().removeElement(this);
	}
    }

    public void destroy()
    {
	ModelUtilities.destroy(this);
    }

    public Element2 deepClone()
    {
	return ModelUtilities.cloneElement(this);
    }

    public void setParent(Element2 changed)
    {
	this.parent = changed;
    }

    /**
     * Checks this element itself before recursing up; returns null if no ancestor matches.
     */
    public Element2 getAncestorByClass(Class clazz)
    {
	if (clazz.isInstance(this))
	{
	    return this;
	}
	else
	{
	    if (this.parent == null)
	    {
		return null;
	    }
	    return this.parent.getAncestorByClass(clazz);
	}
    }
    
    /**
     * At a root that does not override this, the result is null.
     */
    public Project getProject()
    {
	    return (this.parent == null)? null : this.parent.getProject();
    }

    public void setTrace(Element2 element)
    {
	Element2 oldTrace = this.trace;
	this.trace = element;
        handlePropertyChange("trace", oldTrace, element);
    }

    public Element2 getTrace()
    {
        return trace;
    }
    
    /**
     * The first storage found up the chain is cached. setParent does not clear it, so a moved
     * element keeps the storage it found before unless setStorage replaces it.
     */
    public UndoStorage getStorage()
    {
	if ((storage == null) && (getParentElement() != null))
	{
	    storage = getParentElement().getStorage();
	}
	
	return storage;
    }

    public void setStorage(UndoStorage storage)
    {
	this.storage = storage;
    }

}
