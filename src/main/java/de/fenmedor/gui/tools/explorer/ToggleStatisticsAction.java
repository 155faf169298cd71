/*
 * Flips the show-statistics setting and makes the tree redraw every node, because node labels
 * include counts only while the setting is on.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class ToggleStatisticsAction extends BaseAction {
	private JTree	tree;

	public ToggleStatisticsAction(JTree tree) {
		super("ToggleShowStatisticsDataAction.action", ModelerSettings
				.isShowStatisticsData());
		this.tree = tree;
	}

	public void actionPerformed(ActionEvent ev) {
		ModelerSettings.setShowStatisticsData(!ModelerSettings
				.isShowStatisticsData());

		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

		refreshNodes(model, (DefaultMutableTreeNode) model.getRoot());

		super.actionPerformed(ev);
	}

	/**
	 * Visits depth-first, each parent before its children; nodeChanged lets the tree re-measure
	 * each node, whose label width changes with the counts. Every node must be a
	 * DefaultMutableTreeNode.
	 */
	private void refreshNodes(DefaultTreeModel model, DefaultMutableTreeNode node) {
		model.nodeChanged(node);

		final int childCount = node.getChildCount();
		for (int i = 0; i < childCount; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
			refreshNodes(model, child);
		}
	}
}
