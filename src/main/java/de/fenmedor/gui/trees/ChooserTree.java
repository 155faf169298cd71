package de.fenmedor.gui.trees;

import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.model.elems.Factor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree of {@link SelectableTreeNode}s with a check box in every row and an optional header
 * above it. A click on a row checks or unchecks the node with its whole subtree; the parents then
 * show whether they are checked fully or in part. The selection is the list of checked leaf nodes.
 */
public class ChooserTree extends JPanel {

    private final JLabel header;
    private final JTree tree;
    private final DefaultTreeModel treeModel;

    private final MouseAdapter checkListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent event) {
            TreePath path = tree.getPathForLocation(event.getX(), event.getY());
            // Clicks outside any row, or on nodes without a check box, are ignored.
            if (path == null || !(path.getLastPathComponent() instanceof SelectableTreeNode)) {
                return;
            }
            SelectableTreeNode node = (SelectableTreeNode) path.getLastPathComponent();
            // A node that is checked only in part becomes fully checked; only a fully checked node
            // is unchecked.
            node.setChecked(!node.isFullySelected());
            treeModel.nodeChanged(node);
            // The whole tree is repainted because the subtree and the parents may have changed
            // state as well.
            tree.repaint();
        }
    };

    public ChooserTree(TreeNode root) {
        this(null, root);
    }

    public ChooserTree(String headerText, TreeNode root) {
        super(new BorderLayout());
        treeModel = new DefaultTreeModel(root);
        tree = new JTree(treeModel);
        tree.setCellRenderer(new TreeNodeRenderer());
        tree.setShowsRootHandles(true);
        tree.addMouseListener(checkListener);
        if (headerText != null) {
            header = new DecisiveLabel(headerText);
            header.setFont(header.getFont().deriveFont(Font.BOLD));
            add(header, BorderLayout.NORTH);
        } else {
            header = null;
        }
        add(new JScrollPane(tree), BorderLayout.CENTER);
        expandAll();
    }

    private void expandAll() {
        // The row count is re-read on each pass, so rows revealed by expanding are expanded too
        // and the whole tree opens.
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // called by the JPanel constructor before the tree exists
        if (tree != null) {
            tree.setFont(font);
        }
    }

    /**
     * Shows a new tree.
     */
    public void setAbstraction(Object root) {
        treeModel.setRoot((TreeNode) root);
        expandAll();
    }

    public DefaultTreeModel getTreeModel() {
        return treeModel;
    }

    public JComponent getView() {
        return this;
    }

    public JComponent getViewComponent() {
        return this;
    }

    public JComponent getTreeComponent() {
        return this;
    }

    public JComponent asComponent() {
        return this;
    }

    /**
     * @return the checked leaf nodes, in tree order
     */
    public Object getSelection() {
        // Only leaves are collected; the state of the parents is not part of the selection.
        List result = new ArrayList();
        for (SelectableTreeNode node : nodes()) {
            if (node.isLeaf() && node.isFullySelected()) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * @return the user objects of the checked leaf nodes
     */
    public List getSelectedObjects() {
        List result = new ArrayList();
        for (Object node : (List) getSelection()) {
            result.add(((SelectableTreeNode) node).getUserObject());
        }
        return result;
    }

    /**
     * @return the checked factors
     */
    public List getCheckedFactors() {
        List result = new ArrayList();
        for (Object object : getSelectedObjects()) {
            if (object instanceof Factor) {
                result.add(object);
            }
        }
        return result;
    }

    /**
     * Checks exactly the leaves whose user object is in the selection; it may hold nodes or the
     * user objects themselves.
     */
    public void setSelection(Object selection) {
        List wanted = new ArrayList();
        // The argument must be a List. Matching uses equals on the user objects, and every leaf
        // not listed is unchecked.
        for (Object item : (List) selection) {
            wanted.add(item instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) item).getUserObject() : item);
        }
        for (SelectableTreeNode node : nodes()) {
            if (node.isLeaf()) {
                node.setChecked(wanted.contains(node.getUserObject()));
            }
        }
        tree.repaint();
    }

    public void setAllSelected(boolean selected) {
        Object root = treeModel.getRoot();
        // A root without a check box leaves all nodes unchanged.
        if (root instanceof SelectableTreeNode) {
            ((SelectableTreeNode) root).setChecked(selected);
        }
        tree.repaint();
    }

    /**
     * Redraws the tree after its nodes changed.
     */
    public void update(Object sender) {
        tree.treeDidChange();
        expandAll();
    }

    /**
     * Only the click listener is removed; the tree and its model stay as they are.
     */
    public void dispose() {
        tree.removeMouseListener(checkListener);
    }

    private List<SelectableTreeNode> nodes() {
        List<SelectableTreeNode> result = new ArrayList<SelectableTreeNode>();
        Object root = treeModel.getRoot();
        // A root that is not a DefaultMutableTreeNode gives an empty list. Nodes come in preorder,
        // which is the tree order of getSelection.
        if (root instanceof DefaultMutableTreeNode) {
            Enumeration e = ((DefaultMutableTreeNode) root).preorderEnumeration();
            while (e.hasMoreElements()) {
                Object node = e.nextElement();
                if (node instanceof SelectableTreeNode) {
                    result.add((SelectableTreeNode) node);
                }
            }
        }
        return result;
    }
}
