/*
 * Closes the OLAP connections held by the selected tree nodes and removes those nodes after the
 * user confirms. The owner passes each tree selection to setSelectedPaths, which enables the
 * action only when every selected node holds a Connection. actionPerformed then works from those
 * stored paths.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapUtils;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.palo.api.Connection;

public class DeleteDatabaseAction extends AbstractDecisiveAction
{
	private static final String deleteMessage = I18N.get("GUI").getString("DeleteDatabaseAction.Text");
		
	private static final String deleteTitle = I18N.get("GUI").getString("DeleteDatabaseAction.Title");
	
	private TreePath[] selectedPaths;
	private JTree tree;
	private Olap olap;
	
	public DeleteDatabaseAction(Olap olap, JTree tree)
	{
		super("OlapExplorerTool.deleteDatabase");
		this.tree = tree;
		this.olap = olap;
	}
		
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (selectedPaths == null || selectedPaths.length == 0)
		{
			return;
		}
			
		// Any answer but Yes, including closing the dialog, cancels.
		if (0 != JOptionPane.showConfirmDialog(
			null,
			deleteMessage,
			deleteTitle,
			JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE))
		{
			return;
		}
		
		// An exception stops the loop at that node; nodes handled before it stay closed and
		// removed.
		try
		{
			for (int i = 0; i < selectedPaths.length; i++)
			{
				OlapTreeNode node = (OlapTreeNode) selectedPaths[i]
					.getLastPathComponent();
				Object obj = node.getUserObject();
				if (obj instanceof Connection)
				{
					Connection conn = (Connection)obj;
					olap.getConnectionRegistry().closeConnection(conn);
					((DefaultMutableTreeNode)node.getParent()).remove(node);
				}
			}
		}
		catch (Exception ex)
		{
			OlapUtils.showError(ex);
		}
		
		((DefaultTreeModel)tree.getModel()).nodeStructureChanged((TreeNode)tree.getModel().getRoot());
		// Like the tree update above it, clearing the cache runs outside the try, so it also
		// happens after a failed close.
		olap.clearCache();
	}
	
	/**
	 * Set the selected Paths from TreeSelection Event
	 * @param paths
	 */
	public void setSelectedPaths(TreePath[] paths)
	{
		selectedPaths = paths;
		updateEnabled();
	}
	
	/**
	 * An empty or missing selection, or any node without a Connection, disables the action.
	 */
	private void updateEnabled()
	{
		if (selectedPaths == null || selectedPaths.length == 0)
		{
			this.setEnabled(false);
			return;
		}
		for (int i = 0; i < selectedPaths.length; i++)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectedPaths[i].getLastPathComponent();
			if (!(node.getUserObject() instanceof Connection))
			{
				this.setEnabled(false);
				return;
			}
		}
		this.setEnabled(true);
	}
}
