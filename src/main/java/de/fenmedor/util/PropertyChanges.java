package de.fenmedor.util;

import java.beans.PropertyChangeEvent;

/**
 * Holds only static tests on PropertyChangeEvent names, so the constructor is private and no
 * instances exist.
 */
public final class PropertyChanges {

	private PropertyChanges() {}

	/**
	 * Determine if the given event describes an element being added to a tree.
	 * 
	 * @param e
	 *            change event describing a property of a tree element
	 * @return whether the change represents an element being added to a tree
	 */
	public static boolean isParentAdded(PropertyChangeEvent e) {
		// A null old parent means the element had no parent before, so it has just been attached.
		// An event with both values null matches this test and isParentRemoved.
		return "parentElement".equals(e.getPropertyName())
				&& e.getOldValue() == null;
	}
	
	/**
	 * Determine if the given event describes an element being removed from a
	 * tree.
	 * 
	 * @param e
	 *            change event describing a property of a tree element
	 * @return whether the change represents an element being removed from a tree
	 */
	public static boolean isParentRemoved(PropertyChangeEvent e) {
		return "parentElement".equals(e.getPropertyName())
				&& e.getNewValue() == null;
	}
	
	/**
	 * Determine if the given event describes an element changing position within
	 * or between trees.
	 * 
	 * @param e
	 *            change event describing a property of a tree element
	 * @return whether the change represents an element changing position within
	 *         or between trees
	 */
	public static boolean isParentChanged(PropertyChangeEvent e) {
		// This is also true for every add and remove, because those use the same "parentElement"
		// name.
		return "parentElement".equals(e.getPropertyName())
        || "parentIndex".equals(e.getPropertyName());
	}
	
	/** Whether the change adds, removes or moves an element: a change of the element tree. */
	public static boolean isStructuralChange(PropertyChangeEvent e) {
		return isParentChanged(e);
	}

	/** Whether the change sets an interaction's impact value. */
	public static boolean isValueChange(PropertyChangeEvent e) {
		return "staticImpact".equals(e.getPropertyName());
	}

	/** Whether the change moves an edge's end to another node. */
	public static boolean isLinkChange(PropertyChangeEvent e) {
		return "from".equals(e.getPropertyName()) || "to".equals(e.getPropertyName());
	}

	/**
	 * Determine if the given event describes an element changing position within
	 * a single tree.
	 * 
	 * @param e
	 *            change event describing a property of a tree element
	 * @return whether the change represents an element changing position within
	 *         a single tree.
	 */
	public static boolean isParentIndexChanged(PropertyChangeEvent e) {
		return "parentIndex".equals(e.getPropertyName());
	}

	/**
	 * Determine if the given event describes an unspecified property change.
	 * 
	 * @param e
	 *            property change event describing a property of this object
	 * @return whether this change event describes an unnamed change.
	 */

	public static boolean isUnnamedChange(PropertyChangeEvent e) {
		// By the JavaBeans convention, a null name means any or all properties may have changed.
		return e.getPropertyName() == null;
	}

}
