/*
 * Collapses a JTree's expanded nodes from a Swing action, running the work as a task inside a
 * progress dialog. actionPerformed picks the start paths: those given through setPaths or, by
 * default, every child of the root. It expands each start path into a list of its children's paths
 * followed by the path itself. The task then runs collapseSubtree over that list in order, which
 * closes every expanded descendant from the bottom up before closing the path itself.
 */
package de.fenmedor.gui.trees;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.swing.ProgressDialog;
import de.fenmedor.gui.swing.ProgressTask;
import de.fenmedor.i18n.I18N;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class CollapseAllAction extends AbstractDecisiveAction
{
    private static final String progressTitle = I18N.get("GUI").getString("CollapseAllAction.Progressing");
    private static final String collapsingMessage = I18N.get("GUI").getString("CollapseAllAction.CollpasingAllNodes");
    private JTree tree;
    /**
     * Start paths for collapsing; null or empty means all children of the root. Once this is
     * filled with that default, it stays set for later calls.
     */
    private TreePath[] paths;

    public CollapseAllAction(JTree tree, String actionTitle)
    {
        super(actionTitle);
        this.tree = tree;
    }

    public void actionPerformed(ActionEvent e)
    {
        // determines the paths which will be collapsed
        if ((paths == null) || (paths.length == 0))
        {
            // setting of paths was skipped -> use all paths
            DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
            // Nodes must be DefaultMutableTreeNode or the casts fail. A root with no children
            // yields an empty array, and nothing is collapsed.
            paths = new TreePath[rootNode.getChildCount()];
            for (int i = 0; i < paths.length; i++)
            {
                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) rootNode.getChildAt(i);
                paths[i] = new TreePath(childNode.getPath());
            }
        }
        // Example: start paths A and B, where A has children a1 and a2, give [A/a1, A/a2, A, ...],
        // so children are handled before their parent.
        List collapsingList = new ArrayList();
        // first collapse all child nodes
        for (int j = 0; j < paths.length; j++)
        {
            TreePath currentPath = paths[j];
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) currentPath.getLastPathComponent();
            for (int i = 0; i < node.getChildCount(); i++)
            {
                collapsingList.add(currentPath.pathByAddingChild(node.getChildAt(i)));
            }
            collapsingList.add(currentPath);
        }
        final TreePath[] pathsToCollapse = (TreePath[]) collapsingList.toArray(new TreePath[0]);
        final ProgressTask t = new ProgressTask()
        {
            public void run()
            {
                for (int i = 0; i < pathsToCollapse.length; i++)
                {
                    TreePath currentPath = pathsToCollapse[i];
                    collapseSubtree(currentPath);
                }
            }
        };
        ProgressDialog dialog = new ProgressDialog(JOptionPane.getRootFrame(), progressTitle, collapsingMessage);
        dialog.setTask(t);
        dialog.start();
    }

    private void collapseSubtree(TreePath path)
    {
        // JTree returns null when the path is not expanded, and then nothing is collapsed, not
        // even the path.
        Enumeration enumeration = this.tree.getExpandedDescendants(path);
        if (enumeration != null)
        {
            while (enumeration.hasMoreElements())
            {
                // In order to collapse all child and child-child paths not visible --> 
                // start at the lowest expanded node and collapse up to the passed path
                TreePath expandedPath = (TreePath) enumeration.nextElement();
                // Each expanded descendant is walked upward, collapsing every path between it and
                // the passed path. The passed path itself is closed once afterwards.
                while ((expandedPath != null) && (!expandedPath.equals(path)))
                {
                    this.tree.collapsePath(expandedPath);
                    expandedPath = expandedPath.getParentPath();
                }
            }
            this.tree.collapsePath(path);
        }
    }

    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
    }
}
