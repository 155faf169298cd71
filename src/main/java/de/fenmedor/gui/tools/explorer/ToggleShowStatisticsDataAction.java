/*
 * Toggles the global show-statistics setting and then marks every node of the explorer tree as
 * changed, so that their rendering is redone with the new setting.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.AppSettings;
import de.fenmedor.actions.ToggleAction;

import java.awt.event.ActionEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class ToggleShowStatisticsDataAction extends ToggleAction {
	private JTree tree;

	public ToggleShowStatisticsDataAction(JTree tree) {
		// The initial toggle state is read from the setting, so the action starts in sync with it.
		super("ToggleShowStatisticsDataAction.action", AppSettings.isShowStatisticsData());
		this.tree = tree;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The setting is flipped before the nodes are refreshed, so redrawing sees the new value.
		AppSettings.setShowStatisticsData(!AppSettings.isShowStatisticsData());
		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		refreshNodes(model, (DefaultMutableTreeNode) model.getRoot());
		super.actionPerformed(e);
	}

	/**
	 * Refresh all nodes in the tree, so that evaluations are updated.
	 */
	private void refreshNodes(DefaultTreeModel model, DefaultMutableTreeNode node) {
		// Pre-order recursion calls nodeChanged once per node. For example, a root with two
		// children, each having one child, gives five calls.
		model.nodeChanged(node);
		int childCount = node.getChildCount();
		for (int i = 0; i < childCount; i++) {
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) node.getChildAt(i);
			refreshNodes(model, childNode);
		}
	}
}
