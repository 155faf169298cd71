/*
 * Tree node whose hidden flag decides both its selection state and whether it accepts children.
 */
package de.fenmedor.gui.tools;

import de.fenmedor.gui.trees.SelectableTreeNode;

/**
 * Tree-node that uses 'hidden' as 'is selected'.
 * 
 */
public abstract class HideableTreeNode extends SelectableTreeNode {
	protected boolean hidden = false;

	public HideableTreeNode(Object obj) {
		super(obj);
		// Field initialisers have already run here, so the label is built while hidden is false.
		updateLabel();
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

	@Override
	public boolean getAllowsChildren() {
		return !isHidden();
	}

	@Override
	public boolean isSelected() {
		return isHidden();
	}
}
