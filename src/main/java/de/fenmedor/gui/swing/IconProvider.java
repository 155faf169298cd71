/*
 * Nodes that supply their own icon; DecisiveTree passes the expanded flag.
 */
package de.fenmedor.gui.swing;

import javax.swing.Icon;

public interface IconProvider {
	public Icon getIcon(boolean symbolizeSubElements);
}
