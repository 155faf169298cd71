/*
 * Check-box tree that shows either Palo elements or factors as flat children of a hidden root,
 * keeping a caller-supplied boolean array in step with the check marks. setElements and setFactors
 * replace the children and store the item and state arrays without copying them. A mouse click
 * toggles a node, writes its new state into the array slot of the same item, and notifies
 * listeners with the node as the event source. checkAll and uncheckAll set both the array and the
 * nodes, skipping factor nodes that are not selectable.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.Resources;
import de.fenmedor.gui.trees.CheckableNode;
import de.fenmedor.model.elems.Factor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.palo.api.Element;

/**
 * Tree component for the OLAP explorer.
 */
class OlapExplorerTree extends JTree {
    public static final Icon elementIcon = Resources.getIcon("palo/element_n.png");

    private Object[] items;
    private boolean[] checkedStates;
    /**
     * Holds ActionListener objects. mouseClicked casts each entry to ActionListener and calls it
     * after a toggle.
     */
    private List listeners = new ArrayList();

    private MouseListener mouseListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent event) {
            int x = event.getX();
            int y = event.getY();
            // Clicks below the last row give row -1, and getPathForRow then returns null, so they
            // are ignored.
            int row = getRowForLocation(x, y);
            TreePath path = getPathForRow(row);
            if (path != null) {
                CheckableNode node = (CheckableNode) path.getLastPathComponent();
                if (node instanceof FactorNode && !((FactorNode) node).isSelectable()) {
                    return;
                }

                // The node and the array are updated before listeners run, so listeners already
                // see the new state.
                setNodeChecked(node, !node.isChecked());
                syncChecked(node);
                for (Iterator it = listeners.iterator(); it.hasNext(); ) {
                    ActionListener l = (ActionListener) it.next();
                    l.actionPerformed(new ActionEvent(node, 0, ""));
                }
            }
        }
    };

    public OlapExplorerTree() {
        super(new DefaultTreeModel(new CheckableNode()));
        setupTree();
    }


    private void setupTree() {
        setRootVisible(false);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        putClientProperty("JTree.lineStyle", "Angled");
        setShowsRootHandles(true);
        setCellRenderer(new ItemCellRenderer());
        addMouseListener(mouseListener);
    }


    private void setNodeChecked(CheckableNode node, boolean checked) {
        node.setChecked(checked);
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        // nodeChanged is sent for the node and each ancestor up to the root, so parent rows
        // repaint as well.
        while (node != null) {
            model.nodeChanged(node);
            node = (CheckableNode) node.getParent();
        }
    }


    private void syncChecked(CheckableNode node) {
        // The item is matched by identity (==) and the first match wins. This relies on
        // setElements or setFactors having stored items and checkedStates.
        for (int i = 0; i < items.length; i++) {
            if (node.getUserObject() == items[i]) {
                checkedStates[i] = node.isChecked();
                return;
            }
        }
    }


    public void setElements(Element[] elements, boolean[] checked) {
        // Null or empty input keeps the previous children and arrays. checked must be at least as
        // long as elements, and because it is stored, later clicks write into the caller's array.
        if (elements == null || elements.length == 0)
            return;

        this.items = elements;
        this.checkedStates = checked;
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        root.removeAllChildren();
        for (int i = 0; i < elements.length; i++) {
            Element item = elements[i];
            CheckableNode node = new CheckableNode(item);
            node.setChecked(checked[i]);
            node.setIcon(elementIcon);
            node.setLabel(item.getName());
            root.add(node);
        }
        model.nodeStructureChanged(root);
    }


    /**
     * checked and writable must each be at least as long as items.
     */
    public void setFactors(Factor[] items, boolean[] checked, boolean[] writable) {
        if (items == null || items.length == 0)
            return;

        this.items = items;
        this.checkedStates = checked;
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        root.removeAllChildren();
        for (int i = 0; i < items.length; i++) {
            Factor item = items[i];
            FactorNode node = new FactorNode(item);
            node.setWritable(writable[i]);
            node.setChecked(checked[i]);
            node.setIcon(elementIcon);
            node.setLabel(item.getName());
            root.add(node);
        }
        model.nodeStructureChanged(root);
    }


    public void checkAll() {
        setAllChecked((DefaultTreeModel) getModel(), true);
    }


    public void uncheckAll() {
        setAllChecked((DefaultTreeModel) getModel(), false);
    }


    private void setAllChecked(DefaultTreeModel model, boolean value) {
        // checkedStates is null until elements or factors have been set.
        if (checkedStates == null) {
            return;
        }

        CheckableNode root = (CheckableNode) model.getRoot();

        // Child i is assumed to match checkedStates[i], as built by setElements and setFactors.
        // Nodes that are not FactorNode are always changed.
        for (int i = 0; i < checkedStates.length; i++) {
            CheckableNode node = (CheckableNode) root.getChildAt(i);
            if (!(node instanceof FactorNode) || ((FactorNode) node).isSelectable()) {
                checkedStates[i] = value;
                node.setChecked(value);
            }
        }

        invalidate();
        repaint();
    }
}
