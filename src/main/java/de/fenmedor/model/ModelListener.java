package de.fenmedor.model;

import de.fenmedor.model.elems.Element2;

/**
 * Listener for changes of the model elements shown in a view; the subsystem and cockpit
 * listeners add the structural changes.
 */
public interface ModelListener {

	/**
	 * Called with the element that changed.
	 */
	void elementChanged(Element2 element);
}
