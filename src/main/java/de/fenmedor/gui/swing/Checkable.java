package de.fenmedor.gui.swing;

/**
 * Implemented by components whose contents can be checked for validity.
 */
public interface Checkable {
	/**
	 * Returns whether this component's contents are valid.
	 */
	public boolean isContentValid();
}
