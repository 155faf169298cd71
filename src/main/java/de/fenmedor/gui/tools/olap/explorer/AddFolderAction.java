/*
 * Lets the user create a named folder node under the folder chosen in the explorer tree, or under
 * the favorites node when no single folder is chosen. updateSelection records the target folder
 * and sets the enabled state. actionPerformed asks for a name, adds the node, notifies the tree
 * model and expands the parent so the new folder shows.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.i18n.I18N;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class AddFolderAction extends DecisiveAction {

	//==================================================================
	// Fields
	//==================================================================

	private FolderNode folder;

	private ExplorerTreeState treeView;

	//==================================================================
	// Constructor
	//==================================================================

	/**
	 * Constructor.
	 *
	 * @param treeView
	 */
	public AddFolderAction(final ExplorerTreeState treeView) {
		super("OlapExplorerTool.addFolder");
		this.treeView = treeView;
	}

	//==================================================================
	// Instance Methods
	//==================================================================

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		// Once this is set to the favorites node, it stays set until the next updateSelection
		// clears it.
		if (folder == null) {
			folder = treeView.getFavoritesNode();
		}
		final String folderName = JOptionPane.showInputDialog(I18N.get("GUI").getString("AddFolderAction.newFolder"));
		// Cancelling the dialog gives null, so nothing is added.
		if(folderName != null) {
			final FolderNode newFolder = new FolderNode(folderName);
			folder.add(newFolder);
			// The model must be told about the new child before the path is expanded, so that the
			// tree rebuilds its rows and shows the new folder.
			treeView.getModel().nodeStructureChanged(folder);
			final TreeNode[] path = treeView.getModel().getPathToRoot(folder);
			final TreePath tp = new TreePath(path);
			treeView.getTree().expandPath(tp);
		}
	}

	public void updateSelection(final TreePath[] selected) {
		folder = null;
		if (selected == null || selected.length == 0) {
			setEnabled(true);
		} else if (selected.length == 1) {
			final Object o = selected[0].getLastPathComponent();
			if (o instanceof FolderNode) {
					folder = (FolderNode) o;
					setEnabled(true);
			} else {
				setEnabled(false);
			}
		} else {
			setEnabled(false);
		}
	}

}
