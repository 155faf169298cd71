/*
 * Removes Palo connections chosen in the OLAP explorer tree from the connection manager and
 * detaches their nodes from the tree, after the user confirms. The owner first calls
 * setSelectedPaths with the current tree selection. That call stores the paths and enables the
 * action only when every selected node holds a Connection. actionPerformed then works on those
 * stored paths and announces one structure change from the root.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.actions.BaseDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.Olap;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.palo.api.Connection;

/**
 * Delete an imported OLAP database from the list of databases.
 */
public class DeleteDatabaseAction extends BaseDecisiveAction {
    private static final String deleteMessage = I18N.get("GUI").getString("DeleteDatabaseAction.Text");
    private static final String deleteTitle = I18N.get("GUI").getString("DeleteDatabaseAction.Title");

    private TreePath[] selectedPaths;
    private JTree tree;
    private Olap olap;


    public DeleteDatabaseAction(Olap olap, JTree tree) {
        super("OlapExplorerTool.deleteDatabase");
        this.tree = tree;
        this.olap = olap;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // No selection has been pushed yet, or it is empty. showConfirmDialog returns 0
        // (OK_OPTION) only for OK, so Cancel or closing the dialog also stops here.
        if (selectedPaths == null || selectedPaths.length == 0)
            return;

        //
        // Ask for confirmation.
        //

        if (JOptionPane.showConfirmDialog(null, deleteMessage, deleteTitle,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != 0)
            return;

        //
        // Delete all selected databases.
        //

        for (TreePath path : selectedPaths) {
            ExplorerNode node = (ExplorerNode) path.getLastPathComponent();
            Object o = node.getUserObject();
            // Nodes whose user object is not a Connection are skipped. For a connection, the
            // manager entry is removed before the node is cut from its parent, which must be a
            // DefaultMutableTreeNode.
            if (o instanceof Connection) {
                Connection con = (Connection) o;
                olap.getConnectionManager().removeConnection(con);
                ((DefaultMutableTreeNode) node.getParent()).remove(node);
            }
        }

        // A single nodeStructureChanged on the root, after the loop, makes the view reload once
        // for all removals instead of once per node.
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        model.nodeStructureChanged((TreeNode) tree.getModel().getRoot());
    }


    public void setSelectedPaths(TreePath[] paths) {
        selectedPaths = paths;
        updateEnabled();
    }


    /**
     * The action is enabled only when the array is non-null and every last path component carries
     * a Connection. An empty array passes the loop and enables the action, but actionPerformed
     * returns at once for it.
     */
    private void updateEnabled() {
        //
        // Nothing is selected.
        //

        if (selectedPaths == null) {
            setEnabled(false);
            return;
        }

        //
        // Test that all selected paths have a Connection object as user object.
        //

        for (TreePath path : selectedPaths) {
            ExplorerNode en = (ExplorerNode) path.getLastPathComponent();
            Object o = en.getUserObject();
            if (!(o instanceof Connection)) {
                setEnabled(false);
                return;
            }
        }

        setEnabled(true);
    }
}
