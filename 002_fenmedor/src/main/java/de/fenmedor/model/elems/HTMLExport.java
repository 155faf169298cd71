/*
 * Model element holding an ordered list of references to other model elements plus a stylesheet
 * name. References change through setRefs, addRefs or removeRefs. Each of these tells the affected
 * elements through addReference or removeReference, then reports copies of the old and new list
 * through handlePropertyChange. setRefs also drops references that belong to a different Project
 * than this element.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.PropertyNameMap;
import de.fenmedor.model.visitors.ModelVisitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HTMLExport extends AbstractModelElement {
	/**
	 * Alternating pairs of property name and flag string, merged with the inherited property names
	 * by getPropertyNames.
	 */
	private static final String[] propertyAliases={"refs","BCILX","stylesheetName","CX"};

	private List refs = new ArrayList();
	private String stylesheetName = "";
    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
    public void accept(ModelVisitor visitor) {
		visitor.visit(this);
	}

	public String getStylesheetName() {
		return this.stylesheetName;
	}

	public void setStylesheetName(String stylesheetname) {
		this.stylesheetName = stylesheetname;
	}

	public Map getPropertyNames() {
		// Built on the first call and cached in the inherited propertyNameMap field, so later
		// calls return the same map.
		if (propertyNameMap==null) {
			propertyNameMap = new PropertyNameMap(super.getPropertyNames(),propertyAliases);
		}
		return propertyNameMap;
	}

	public List getRefs() {
		return this.refs;
	}

	/**
	 * Order matters here: old refs get removeReference before the list is replaced, new refs get
	 * addReference afterwards, and one change event then carries copies of both lists.
	 */
	public void setRefs(List newRefs) {
        // first drop all elements of other projects from new refs
        Project myProject = (Project) getAncestorByClass(Project.class);
        // Filtering runs only when this element has a Project ancestor and a list is given;
        // otherwise every entry is kept.
        if (myProject != null && newRefs != null) {
            // create a copy
            List refsCopy = new ArrayList(newRefs);
            for (int i = 0; i < refsCopy.size(); i++) {
                Object inList = refsCopy.get(i);
                if (inList instanceof ModelElement) {
                    ModelElement modelElementInlist = (ModelElement) inList;
                    boolean removeIt = modelElementInlist.getAncestorByClass(Project.class) != myProject;
                    if (removeIt) {
                        // remove it inside the original list
                        newRefs.remove(modelElementInlist);
                    }
                }
            }
        }

		List oldRefs = new ArrayList(refs);
		// inform all of the old refs
		Iterator iter = refs.iterator();
		while(iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof INodeSupport) {
				((INodeSupport)obj).removeReference(this);
			}
		}
		if (newRefs!=null) {
			this.refs = new ArrayList(newRefs);
		} else {
			this.refs = new ArrayList();
		}
		// inform all of the new refs
		iter = refs.iterator();
		while(iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof INodeSupport) {
				((INodeSupport)obj).addReference(this);
			}
		}
		handlePropertyChange("refs",oldRefs,new ArrayList(this.refs));
	}

	public void addRefs(ModelElement element) {
		List oldRefs = new ArrayList(refs);
		this.refs.add(element);

		// A null element is still appended to the list, but no element is notified.
		if (element != null) {
			// inform new element
			((INodeSupport)element).addReference(this);
		}
		handlePropertyChange("refs",oldRefs,new ArrayList(this.refs));
	}

	public void removeRefs(ModelElement element) {
		List oldRefs = new ArrayList(refs);
		this.refs.remove(element);

		if (element != null) {
			// inform removed element
			((INodeSupport)element).removeReference(this);
		}
		handlePropertyChange("refs",oldRefs,new ArrayList(this.refs));
	}

    public String toString() {
        StringBuffer res = new StringBuffer("HTMLExport:");
        res.append("refs = ");
        for (int i = 0; i < refs.size(); i++) {
            Object refObject = refs.get(i);
            // Only ModelElement entries are printed, as class name and element name; anything else
            // is logged at INFO and left out of the text.
            if (refObject instanceof ModelElement) {
                ModelElement refModelElement = (ModelElement) refObject;
                res.append(refModelElement.getClass().getName());
                res.append(":");
                res.append(refModelElement.getName());
                if (i != refs.size() - 1) {
                    res.append(", ");
                }
            } else {
                logger.log(Level.INFO, "HTMLExport, found: " + refObject + " of class " + refObject.getClass().getName());
            }
        }
        return res.toString();
    }
}
