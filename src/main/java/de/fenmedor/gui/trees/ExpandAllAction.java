/*
 * Expands every node below a set of tree paths, or below the model root when none are set. The
 * walk runs as a ProgressTask inside a ProgressDialog that shows localized texts.
 */
package de.fenmedor.gui.trees;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.swing.ProgressDialog;
import de.fenmedor.gui.swing.ProgressTask;
import de.fenmedor.i18n.I18N;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ExpandAllAction extends AbstractDecisiveAction {
	private JTree tree;
    private TreePath[] paths;

	public ExpandAllAction(JTree tree, String key) {
		super(key);
		this.tree = tree;
	}

    @Override
    public void actionPerformed(ActionEvent e) {
        // A null or empty array is replaced by the root path and stored in the field, so later
        // runs keep using that root until setPaths supplies other paths.
        if(paths == null || paths.length == 0) {
            paths = new TreePath[] {new TreePath(tree.getModel().getRoot())};
        }
        ProgressTask pTask = new ProgressTask() {
            public void run() {
                for (TreePath path: paths) {
                	expandRecursively(path);
                }
            }
        };
        ProgressDialog dialog = new ProgressDialog(JOptionPane.getRootFrame(),
                I18N.get("GUI").getString("CollapseAllAction.Progressing"),
                I18N.get("GUI").getString("ExpandAllAction.ExpandingAllNodes"));
        dialog.setTask(pTask);
        dialog.execute();
    }

    /**
     * Depth first: the path is expanded before its children are visited. Each tree node must be a
     * TreeNode or the cast fails. Calling expandPath on a leaf has no effect.
     */
    private void expandRecursively ( TreePath parent ) {
        if(parent == null) return;
        tree.expandPath(parent);
        TreeNode node = (TreeNode)parent.getLastPathComponent();
        for ( int i=0; i< node.getChildCount(); i++ ) {
            expandRecursively(parent.pathByAddingChild(node.getChildAt(i)));
        }
    }

    /**
     * @param paths paths to expand; the root is used if none are given
     */
    public void setPaths(TreePath[] paths) {
        this.paths = paths;
    }
}
