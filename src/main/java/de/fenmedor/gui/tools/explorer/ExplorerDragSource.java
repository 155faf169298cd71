/*
 * Lets a drag start from the explorer tree. When a tree has at least one selected path, it exports
 * the same two fixed strings whatever is selected; otherwise it returns null. Dropping onto it and
 * finishing an export do nothing.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.gui.swing.StringTransferHandler;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class ExplorerDragSource extends StringTransferHandler {
	protected String[] getTransferStrings(JComponent c) {
		if (c instanceof JTree) {
			JTree tree = (JTree) c;
			TreePath[] selectionPaths = tree.getSelectionPaths();
			if (selectionPaths != null && selectionPaths.length > 0) {
				return new String[] { "MODEL", "dragStart" };
			}
		}
		return null;
	}

	protected void setImportedText(JComponent c, String text) {
	}

	protected void onExportDone(JComponent c, boolean exported) {
	}
}
