/*
 * A tri-state tree node whose selectable flag, false until set, drives both overrides: a
 * selectable node always reports itself selected and allows no children.
 */
package de.fenmedor.gui.tools.chart.choosing;

import de.fenmedor.gui.trees.TriStateTreeNode;

class CurveTreeNode extends TriStateTreeNode {
	private boolean selectable = false;

	public CurveTreeNode(final Object userObject) {
		super(userObject);
		updateLabel();
	}

	public void setSelectable(final boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isSelectable() {
		return selectable;
	}

	@Override
	public boolean getAllowsChildren() {
		// Non-selectable nodes act as group nodes that may hold children.
		return !isSelectable();
	}

	@Override
	public boolean isSelected() {
		return isSelectable();
	}
}
