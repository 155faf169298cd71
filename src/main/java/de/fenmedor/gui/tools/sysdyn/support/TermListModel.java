package de.fenmedor.gui.tools.sysdyn.support;

import de.fenmedor.methods.term.support.Term;
import de.fenmedor.methods.term.support.TermDescriptorFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;

/**
 * A list model for the available terms. It is initialized with the first group of terms
 * from the registry. We set and exchange groups if needed.
 * 
 * Only the visible terms of the current group are displayed.
 * 
 * 
 */
class TermListModel extends DefaultListModel{
	private TermDescriptorFactory registry;
	private String currentGroup;
	private List visibleTerms;
	final TermBrowser browser;
	
	public TermListModel(TermBrowser browser, TermDescriptorFactory registry) {
		super();
		this.browser = browser;
		this.registry = registry;
		visibleTerms = new ArrayList();
		String[] groups = registry.getCategories();
		setGroup(groups[0]);
	}
	
	/**
	 * Request that only terms in the given group be contained in the list. we publish all descriptors here that
	 * are considered visible.
	 * 
	 * @param group name of the group
	 */
	public void setGroup(String group) {
		this.currentGroup = group; 
		visibleTerms.clear();
		List descrs = registry.getDescriptorsInCategory(currentGroup);
		for (Iterator i = descrs.iterator(); i.hasNext();) {
			Term d = (Term) i.next();
			if(d.isFormulaFunction()) {
				visibleTerms.add(d);
			}
		}
		fireContentsChanged(this, 0, getSize());
	}

	/**
	 * 
	 * @see javax.swing.ListModel#getSize()
	 */
	@Override
	public int getSize() {
		return visibleTerms.size();
	}

	/**
	 * 
	 * @see javax.swing.ListModel#getElementAt(int)
	 */
	@Override
	public Object getElementAt(int index) {
		if(index < visibleTerms.size()) {
			Term d = (Term) visibleTerms.get(index);
			// return the formula id
			return d.getSignature();
		} else return null;
	}
	
	/**
	 * Raises an exception for an index that is out of range, so callers check it first.
	 */
	public Term getTermAt(int index) {
		return (Term) visibleTerms.get(index);
	}
}
