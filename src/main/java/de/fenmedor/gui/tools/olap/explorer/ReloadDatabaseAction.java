/*
 * Rebuilds the tree nodes of the selected OLAP connections while a wait dialog shows.
 * setSelectedPaths stores the selection and enables the action only when every selected node holds
 * a Connection. actionPerformed repopulates each such node and tells the tree model that its
 * structure changed.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.OlapUtils;

import java.awt.event.ActionEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.palo.api.Connection;

public class ReloadDatabaseAction extends AbstractDecisiveAction
{
	private JTree tree;
	private TreePath[] selectedPaths;

	public ReloadDatabaseAction(JTree tree)
	{
		super("OlapExplorerTool.reloadDatabase");
		this.tree = tree;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (selectedPaths == null || selectedPaths.length == 0)
		{
			return;
		}
		WaitDialogThread dlg = new WaitDialogThread(I18N.get("GUI").getString("ReloadDatabaseAction.message"));
		// Starts before any work; the finally block destroys it whether the reload succeeds or
		// fails.
		dlg.start();
		
		try
		{
			// A failing node ends the loop, so nodes after it are not reloaded, and the error is
			// shown.
			for (int i=0;i<selectedPaths.length;++i)
			{
				OlapTreeNode node = (OlapTreeNode) selectedPaths[i].getLastPathComponent();
				if (node.getUserObject() instanceof Connection)
				{
					node.populate(true);
					((DefaultTreeModel)tree.getModel()).nodeStructureChanged(node);
				}
			}
		}
		catch (Exception ex)
		{
			OlapUtils.showError(ex);
		}
		finally
		{
			dlg.destroy();
		}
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
	 * Disables the action for an empty or missing selection or for any node without a Connection.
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
