package de.fenmedor.methods.editor;

import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;

/**
 *  A component that creates a box for an arrow.
 *  
 */
public interface ArrowBoxCreator {
	/**
	 *  Creates a box for the given arrow.
	 */
	Box createBoxForArrow(Arrow arrow, boolean inNestedDiagram);

}
