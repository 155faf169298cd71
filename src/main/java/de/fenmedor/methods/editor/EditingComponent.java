package de.fenmedor.methods.editor;

import de.fenmedor.model.elems.Box;

/**
 * Editing of the ghost boxes of a box class.
 */
public interface EditingComponent {

	/**
	 * Joins the boxes of the box's class into its principal box and returns that box.
	 */
	public Box mergeGhostBoxes(Box box);
}
