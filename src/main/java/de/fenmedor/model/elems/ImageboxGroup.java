/*
 * Model element grouping references to other elements in an ordered list whose last entry counts
 * as the top. Every reference is cast to INodeSupport and told addReference or removeReference as
 * it enters or leaves the list. Each change reports copies of the old and new list through
 * handlePropertyChange. When the last reference is removed, the group takes itself out of its
 * parent.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageboxGroup extends AbstractModelElement {
	private static final String[] propertyAliases={"refs","BCILX"};

	private List refs;

	public ImageboxGroup() {
		refs = new ArrayList();
	}
	
	public void accept(ElementVisitor2 visitor) {
		visitor.visitImageboxGroup(this);
	}
	
	public Map getPropertyNames() {
		if (propertyNameMap==null) {
			propertyNameMap = new OverlayMap(super.getPropertyNames(),propertyAliases);
		}
		return propertyNameMap;
	}

	public List getRefs() {
		return this.refs;
	}
	/**
	 * sets the list of control object references called as "refs"
	 */
	public void setRefs(List newRefs) {
		List oldRefs = new ArrayList(this.refs);
		Iterator iter = this.refs.iterator();
		while(iter.hasNext()) {
			INodeSupport imagebox = (INodeSupport) iter.next();
			imagebox.removeReference(this);
		}
		// A null argument clears the existing list in place instead of replacing it.
		if (newRefs!=null) {
			this.refs = new ArrayList(newRefs);
		} else {
			this.refs.clear();
		}
		iter = this.refs.iterator();
		INodeSupport imagebox;
		while(iter.hasNext()) {
			imagebox = (INodeSupport) iter.next();
			imagebox.addReference(this);
		}
		handlePropertyChange("refs",oldRefs,new ArrayList(this.refs));
	}

	/**
	 * add an element to the list of control object references called as "refs"
	 */
	public void addRefs(Element2 ref) {
		new ArrayList();
		List oldRefs = new ArrayList(this.refs);
		this.refs.add(ref);
		if (ref != null) {
			((INodeSupport)ref).addReference(this);
		}
		handlePropertyChange("refs",oldRefs,new ArrayList(this.refs));
	}
	
	/**
	 * Moves the reference to the end of the list, so [A, B, C] with B becomes [A, C, B]. An absent
	 * reference leaves the list unchanged, but the change event still fires.
	 */
	public void moveRefToTop(Element2 ref) {
		List oldRefs = new ArrayList(this.refs);
		if (this.refs.indexOf(ref)>=0) {
			this.refs.remove(ref);
			this.refs.add(ref);
		}
		handlePropertyChange("refs",oldRefs,new ArrayList(this.refs));
	}

	/**
	 * remove an element from the list of control object references called as "refs"
	 */
	public void removeRefs(Element2 ref) {
		List oldRefs = new ArrayList(this.refs);
		this.refs.remove(ref);
		if (ref != null) {
			((INodeSupport)ref).removeReference(this);
		}
		handlePropertyChange("refs",oldRefs,new ArrayList(this.refs));
		// With no references left, the group removes itself from its parent's element list; a
		// group without a parent stays as it is.
		if (this.refs.isEmpty()) {
			Element2 parent = this.getParentElement();
			if (parent!=null) {
				parent.removeElement(this);
			}
		}
	}
	
}
