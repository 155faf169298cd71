/*
 * Shows a flat list of checkable items under a hidden root and keeps each item's check state in an
 * array shared with the caller. setElements or setFactors fills one child node per item. They keep
 * the item array and the caller's state array by reference, so index i of the states belongs to
 * item i. A mouse click toggles the node under the pointer, repaints it and its ancestors, and
 * writes the new state into the shared array. It then notifies each listener in listeners.
 * selectAll and deselectAll change every child that is not a disabled FlaggedTreeNode, in both the
 * nodes and the array.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.trees.SelectableTreeNode;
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

class FactorSelectionTree extends JTree {

    /**
     * Loaded once and set on every node built by setElements and setFactors.
     */
    public static final Icon ELEMENT_ICON = ResourceLoader.loadIcon("palo/element_n.png");

    /**
     * items and checkedStates are parallel: checkedStates[i] holds the state of items[i].
     * checkedStates is the caller's array, not a copy, so writes here show up in it.
     */
    private Object[] items;
    private boolean[] checkedStates;
    /**
     * A raw list holding ActionListener objects. Each one receives an ActionEvent whose source is
     * the clicked node, after every click that is not ignored.
     */
    private List listeners = new ArrayList();

    public FactorSelectionTree() {
        // The root is a SelectableTreeNode because setAllChecked casts the model root to that
        // type.
        super(new DefaultTreeModel(new SelectableTreeNode()));
        initTree();
    }

    private void initTree() {
        setRootVisible(false);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        putClientProperty("JTree.lineStyle", "Angled");
        setShowsRootHandles(true);
        setCellRenderer(new OlapTreeCellRenderer());
        addMouseListener(mouseListener);
    }

    private MouseListener mouseListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent event) {
            int x = event.getX();
            int y = event.getY();
            // A click outside any row gives row -1, for which getPathForRow yields no path, so the
            // click is ignored.
            int row = getRowForLocation(x, y);
            TreePath path = getPathForRow(row);
            if (path != null) {
                SelectableTreeNode node = (SelectableTreeNode) path.getLastPathComponent();
                if (node instanceof FlaggedTreeNode) {
                    FlaggedTreeNode factorNode = (FlaggedTreeNode) node;
                    // A FlaggedTreeNode that is not selectable ignores clicks, and no listener is told.
                    if (!factorNode.isEnabled()) {
                        return;
                    }
                }

                // A node that is not fully selected becomes checked, and a fully selected node
                // becomes unchecked.
                setNodeChecked(node, !node.isFullySelected());
                // The shared array is updated before the listeners run, so they already see the
                // new state.
                syncCheckedState(node);
                Iterator actions = listeners.iterator();
                while (actions.hasNext()) {
                    ActionListener action = (ActionListener) actions.next();
                    action.actionPerformed(new ActionEvent(node, 0, ""));
                }
            }
        }
    };

    /**
     * Sets the flag, then calls nodeChanged on the node and on each ancestor up to the root so the
     * view redraws all of them. Every node in the parent chain must be a SelectableTreeNode for
     * the cast.
     */
    private void setNodeChecked(SelectableTreeNode node, boolean allSelected) {
        node.setChecked(allSelected);
        DefaultTreeModel model = (DefaultTreeModel) this.getModel();
        SelectableTreeNode parent = node;
        while (parent != null) {
            model.nodeChanged(parent);
            parent = (SelectableTreeNode) parent.getParent();
        }
    }

    /**
     * Finds the item by identity (==) on the node's user object, not by equals, and updates only
     * the first match. If no item matches, the array is left unchanged.
     */
    private void syncCheckedState(SelectableTreeNode item) {
        for (int i = 0; i < items.length; i++) {
            if (item.getUserObject() == items[i]) {
                checkedStates[i] = item.isFullySelected();
                break;
            }

        }
    }

    /**
     * With null or empty elements it returns at once and keeps the previous nodes and arrays.
     * checkedStates must be at least as long as elements. The nodes are plain SelectableTreeNode
     * objects, so every one can be clicked and is changed by select or deselect all.
     */
    public void setElements(Element[] elements, boolean[] checkedStates) {
        if (elements == null || elements.length == 0) {
            return;
        }

        this.items = elements;
        this.checkedStates = checkedStates;
        DefaultTreeModel model = (DefaultTreeModel) this.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        root.removeAllChildren();

        for (int i = 0; i < elements.length; i++) {
            Element element = elements[i];
            SelectableTreeNode node = new SelectableTreeNode(element);
            node.setChecked(checkedStates[i]);
            node.setIcon(ELEMENT_ICON);
            node.setLabel(element.getName());
            root.add(node);
        }
        // The children of the root were replaced directly, so the model must announce a structure
        // change for the view to reload them.
        model.nodeStructureChanged(root);

    }

    /**
     * Works like setElements but builds FlaggedTreeNode objects whose enabled flag comes from
     * selectable[i]. Both boolean arrays must be at least factors.length long. Null or empty
     * factors leave the tree unchanged.
     */
    public void setFactors(Factor[] factors, boolean[] selectionStates, boolean[] selectable) {
        if (factors == null || factors.length == 0) {
            return;
        }

        this.items = factors;
        this.checkedStates = selectionStates;
        DefaultTreeModel model = (DefaultTreeModel) this.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        root.removeAllChildren();

        for (int i = 0; i < factors.length; i++) {
            Factor factor = factors[i];
            FlaggedTreeNode node = new FlaggedTreeNode(factor);
            node.setEnabled(selectable[i]);
            node.setChecked(selectionStates[i]);
            node.setIcon(ELEMENT_ICON);
            node.setLabel(factor.getName());
            root.add(node);
        }
        model.nodeStructureChanged(root);

    }

    public void selectAll() {
        DefaultTreeModel model = (DefaultTreeModel) this.getModel();
        setAllChecked(model, true);
    }

    public void deselectAll() {
        DefaultTreeModel model = (DefaultTreeModel) this.getModel();
        setAllChecked(model, false);
    }

    /**
     * Stops at the shorter of the state array and the child list. It skips disabled
     * FlaggedTreeNode children, both in the node and in the array. For example, with selectable
     * {true,false,true} and states {false,true,false}, selectAll gives {true,true,true} and
     * deselectAll gives {false,true,false}. Listeners are not notified. Only invalidate and
     * repaint run, with no model events.
     */
    private void setAllChecked(DefaultTreeModel model, boolean checkState) {
        if (checkedStates == null) {
            return;
        }
        SelectableTreeNode root = (SelectableTreeNode) model.getRoot();
        for (int i = 0; i < checkedStates.length && i < root.getChildCount(); i++) {
            SelectableTreeNode node = (SelectableTreeNode) root.getChildAt(i);
            if (!(node instanceof FlaggedTreeNode) || ((FlaggedTreeNode) node).isEnabled()) {
                checkedStates[i] = checkState;
                node.setChecked(checkState);
            }
        }
        invalidate();
        repaint();
    }

}
