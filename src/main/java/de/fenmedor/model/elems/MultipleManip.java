/*
 * Keeps a list of referenced elements and keeps both sides of each link in step: each change first
 * unregisters or registers this object with the affected INodeSupport elements, then fires a
 * "refs" property change carrying copies of the old and new list. Property names come from the
 * parent's map overlaid with this class's own defaults, built on first request. Removing the last
 * reference also calls removeElement on the parent element, if there is one.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ElementVisitor2;

import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class MultipleManip extends InputManip {
	
	private List refs=new ArrayList();
	private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

	
	/** Property names and default values */
	private static final String[] propertyDefaults = new String[] {
	    "name", "BCX",
	    "refs", "BCILX", 
	    "type", "BCX",
	    "xpos", "BCX",
	    "ypos", "BCX",
	    "width", "BCX",
	    "height", "BCX",
	    "description", "BCX",
	    "style", "BX", 
	    "color", "B",
	    "fontstyle", "BX",
	    "fontcolor", "B",
	    "min", "",
	    "max", ""
	};
	/* (non-Javadoc)
	 * @see de.fenmedor.model.elems.Element2#accept(de.fenmedor.model.visitors.ElementVisitor)
	 */
	@Override
	public void accept(ElementVisitor2 visitor) {
		visitor.visitInputManip(this);
	}
	
	@Override
	public Map getPropertyNames() {
	    // The overlay map is built once and cached, so later calls return the same instance.
	    if (propertyNameMap == null) {
	        propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyDefaults);
	    }
	    return propertyNameMap;
	}
	
	public List getRefs() {
	    return refs;
	}
	
	public void setRefs(List value) {
	    INodeSupport ref;
	    
	    // The old list is copied before any change so the event reports the real previous contents
	    // rather than the live list.
	    List old=new ArrayList(refs);
	    // Every old element is unlinked before the new ones are linked, so an element found in
	    // both lists ends up linked once more, not twice.
	    for (Iterator iter = refs.iterator(); iter.hasNext();) {
	        ref = (INodeSupport) iter.next();
	        ref.removeReference(this);
	    }
	    // A null argument empties the list instead of storing null.
	    if (value == null) {
	        refs.clear();
	    }
	    else {
	        // Copying means later edits to the caller's list do not change refs.
	        refs = new ArrayList(value);
	    }
	    for (Iterator iter = refs.iterator(); iter.hasNext();) {
	        ref = (INodeSupport) iter.next();
	        ref.addReference(this);
	    }
	    handlePropertyChange("refs", old, new ArrayList(refs));
	}

	public void addRefs(Element2 element) {
	    List old=new ArrayList();
	    old=new ArrayList(refs);
	    refs.add(element);
	    if (element != null) {
	        ((INodeSupport) element).addReference(this);
	    }
	    handlePropertyChange("refs", old, new ArrayList(refs));
	}

	public void removeRefs(Element2 element) {
	    List old=new ArrayList(refs);
	    refs.remove(element);
	    if (element != null) {
	        ((INodeSupport) element).removeReference(this);
	    }
	    handlePropertyChange("refs", old, new ArrayList(refs));
	    // An empty list after removal, e.g. removing the only reference, triggers the parent's
	    // removeElement.
	    if (refs.isEmpty()) {
	        Element2 parent=getParentElement();
	        if (parent != null) {
	            parent.removeElement();            
	        }
	    }
	}

}
