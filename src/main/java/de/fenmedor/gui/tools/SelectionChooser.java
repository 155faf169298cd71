package de.fenmedor.gui.tools;

/**
 * Something offering a choice whose current selection can be set and read.
 */
public interface SelectionChooser {

	/**
	 * Which object types count as a selection is up to each implementation.
	 */
	void setSelection(Object selection);

	Object getSelection();
}
