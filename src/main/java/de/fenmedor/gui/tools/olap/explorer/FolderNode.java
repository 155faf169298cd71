/*
 * Explorer tree node labelled by its string; the folder flag decides both whether the node reports
 * itself as root and which of two icons it shows.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ResourceLoader;

import javax.swing.Icon;

public class FolderNode extends ExplorerTreeNode {

	private final boolean folder;

	public FolderNode(String userObject, boolean folder) {
		super(userObject, null, null);
		this.folder = folder;
	}

	public FolderNode(String userObject) {
		super(userObject, null, null);
		this.folder = false;
	}

	@Override
	public boolean isRoot() {
		// The single-argument constructor sets the flag to false, so such nodes never report
		// themselves as root.
		return folder;
	}

	@Override
	public Icon getIcon(boolean expanded) {
		return folder ? ResourceLoader.loadIcon("favorite.gif") : ResourceLoader.loadIcon("ssas/folder.png");
	}

	@Override
	public String toString() {
		return (String) getUserObject();
	}

}
