package de.fenmedor.gui.tools;

import de.fenmedor.gui.trees.SelectableTreeNode;

/**
 * A node of a tool's chooser tree that can be checked.
 */
public abstract class ToolNode extends SelectableTreeNode {

	public ToolNode(Object userObject) {
		super(userObject);
	}

	public boolean isChecked() {
		return isSelected();
	}
}
