package de.fenmedor.gui.swing;

/**
 * Tree node that the tree shows in bold while it is expanded (for an explorer node: while its
 * subsystem is open).
 */
public interface EmphasizedTreeNode {

	/**
	 * Expected to reflect the node's current state, since the bold display follows it.
	 */
	boolean isExpanded();
}
