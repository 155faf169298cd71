/*
 * Provides a two-list chooser for moving OLAP dimensions between an "available" tree and an
 * ordered "selected" tree. setDimensions builds both trees from plain lists, and
 * getSelectedDimensions reads back the selected tree's user objects in display order. Four buttons
 * move nodes between the trees and reorder the selected one. Two selection listeners keep the
 * button states consistent and make the two trees' selections mutually exclusive. Each tree has an
 * invisible root with one flat level of DimensionNode children, so a row index equals a child
 * index throughout.
 */
package de.fenmedor.gui.tools.olap.explorer;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.DecisiveTree;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.IconSource;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.i18n.I18N;
import de.fenmedor.ResourceLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.palo.api.NamedEntity;

public class OlapExplorerPanel extends JPanel {

    private JLabel availableLabel = new DecisiveLabel();
    /**
     * The model starts with a null root, so both trees are empty until setDimensions installs real
     * roots.
     */
    private DecisiveTree availableTree = new DecisiveTree(new DefaultTreeModel(null));
    private JScrollPane availableScroll = new JScrollPane(availableTree);

    private JLabel selectedLabel = new DecisiveLabel();
    private JTree selectedTree = new DecisiveTree(new DefaultTreeModel(null));
    private JScrollPane selectedScroll = new JScrollPane(selectedTree);


    private JButton addButton = new StyledButton();
    private JButton removeButton = new StyledButton();
    private JButton moveUpButton = new StyledButton();
    private JButton moveDownButton = new StyledButton();

    /**
     * The icon marks a node's current list: dimensionIcon for available, clockIcon for selected.
     * The button handlers swap it whenever a node changes side.
     */
    private Icon dimensionIcon = ResourceLoader.loadIcon("palo/dimension_on.gif");
    private Icon clockIcon = ResourceLoader.loadIcon("clock.gif");

    public OlapExplorerPanel() {
        buildLayout();
        addListeners();
    }

    /**
     * Replaces both tree models outright, so any earlier nodes, ordering and selection are
     * discarded.
     */
    public void setDimensions(List dimensions, List selectedDimensions) {
        fillTree(availableTree, dimensions, dimensionIcon);
        fillTree(selectedTree, selectedDimensions, clockIcon);
    }

    /**
     * Each item becomes one DimensionNode under a fresh invisible root. A new DefaultTreeModel is
     * installed instead of mutating the old one, so the tree is fully rebuilt.
     */
    private void fillTree(JTree tree, List data, Icon icon) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        for (Iterator iterator = data.iterator(); iterator.hasNext();) {
            Object o = iterator.next();
            DimensionNode node = new DimensionNode(o);
            node.setIcon(icon);
            root.add(node);
        }

        tree.setModel(new DefaultTreeModel(root));
    }

    /**
     * Returns the user objects in the selected tree's current child order, which reflects any move
     * up/down reordering. setDimensions must have run first so that the model has a root to read.
     */
    public List getSelectedDimensions() {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((DefaultTreeModel) selectedTree.getModel()).getRoot();
        List ret = new ArrayList();
        for (int i = 0; i < root.getChildCount(); i++) {
            ret.add(((DimensionNode) root.getChildAt(i)).getUserObject());
        }
        return ret;
    }

    private void buildLayout() {
        addButton.setIcon(ResourceLoader.loadIcon("Forward.gif"));
        removeButton.setIcon(ResourceLoader.loadIcon("Backward.gif"));
        moveUpButton.setIcon(ResourceLoader.loadIcon("search_prev.gif"));
        moveDownButton.setIcon(ResourceLoader.loadIcon("search_next.gif"));
        // All four buttons start disabled. Only the selection listeners turn them on, once rows
        // are selected.
        moveUpButton.setEnabled(false);
        addButton.setEnabled(false);
        removeButton.setEnabled(false);
        moveDownButton.setEnabled(false);

        availableLabel.setText(I18N.get("GUI").getString("Olap.Dimensions"));
        selectedLabel.setText(I18N.get("GUI").getString("Olap.SelectedDimensions"));

        configureTree(availableTree);
        configureTree(selectedTree);

        // The available list allows any set of rows. The selected list is restricted to one
        // contiguous block, which the move up/down handlers rely on when shifting a single
        // neighbour across the block.
        availableTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        selectedTree.getSelectionModel().setSelectionMode(TreeSelectionModel.CONTIGUOUS_TREE_SELECTION);

        // There are five columns: left tree, gap, button column, gap, right tree. In the rows,
        // each tree spans rows 3 to 15, and the four buttons sit in rows 6, 8, 10 and 12 between
        // them.
        FormLayout layout = new FormLayout("104dlu, 5dlu, pref, 5dlu, 104dlu",
                "10dlu,2dlu,14dlu,1dlu,2dlu,13dlu,2dlu,13dlu,2dlu,13dlu,2dlu,13dlu,2dlu,1dlu,14dlu, 10dlu");

        CellConstraints cc = new CellConstraints();
        PanelBuilder pb = new PanelBuilder(layout);

        pb.add(availableLabel, cc.xy(1, 1));
        pb.add(availableScroll, cc.xywh(1, 3, 1, 13));
        pb.add(selectedLabel, cc.xy(5, 1));
        pb.add(selectedScroll, cc.xywh(5, 3, 1, 13));

        pb.add(moveUpButton, cc.xy(3, 6));
        pb.add(addButton, cc.xy(3, 8));
        pb.add(removeButton, cc.xy(3, 10));
        pb.add(moveDownButton, cc.xy(3, 12));

        add(pb.getPanel());
    }

    private void configureTree(JTree jTree) {
        jTree.setFont(GuiUtilities.getDefaultFont());
        jTree.setShowsRootHandles(true);
        // Removes connecting lines, which suits a single flat level under a hidden root.
        jTree.putClientProperty("JTree.lineStyle", "None");
        jTree.setRootVisible(false);
    }

    private void addListeners() {
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Rows are sorted ascending so that the first and last moved rows can be used for
                // the follow-up selection below.
                int[] selected = availableTree.getSelectionRows();
                if (selected == null || selected.length == 0) return;
                Arrays.sort(selected);
                DefaultTreeModel sourceModel = (DefaultTreeModel) availableTree.getModel();
                DefaultTreeModel targetModel = (DefaultTreeModel) selectedTree.getModel();
                DefaultMutableTreeNode sourceRoot = (DefaultMutableTreeNode) sourceModel.getRoot();
                DefaultMutableTreeNode targetRoot = (DefaultMutableTreeNode) targetModel.getRoot();
                int rowCount = targetRoot.getChildCount();
                // Adding a DefaultMutableTreeNode to a new parent detaches it from its old one, so
                // nodes are moved rather than copied. The models are only notified after the loop,
                // so getPathForRow still maps each row to the node originally shown there.
                for (int i : selected) {
                    DimensionNode node = (DimensionNode) availableTree.getPathForRow(i).getLastPathComponent();
                    node.setIcon(clockIcon);
                    targetRoot.add(node);
                }
                // Both structures changed, so both trees must be told to rebuild their rows.
                targetModel.nodeStructureChanged(targetRoot);
                sourceModel.nodeStructureChanged(sourceRoot);
                // If the available list is now empty, the newly appended block in the selected
                // tree is selected: rows rowCount to rowCount+n-1.
                if (sourceRoot.getChildCount() == 0) {
                    selectedTree.setSelectionInterval(rowCount, rowCount + selected.length - 1);
                } else {
                    // Otherwise the row after the moved block is selected. Example: rows {1,3}
                    // moved out of 5 leaves 3 rows; index = 3-2 = 1, so row min(2,2) = 2 is
                    // selected, which is the former row 4. The min clamps to the last remaining
                    // row.
                    int index = (selected[selected.length - 1] - selected.length);
                    availableTree.setSelectionRow(Math.min((index + 1), sourceRoot.getChildCount() - 1));
                }
            }
        });

        // Mirrors the add handler in the opposite direction. Removed nodes are appended at the end
        // of the available list rather than returned to their former position.
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] selected = selectedTree.getSelectionRows();
                if (selected == null || selected.length == 0) return;
                Arrays.sort(selected);
                DefaultTreeModel sourceModel = (DefaultTreeModel) availableTree.getModel();
                DefaultTreeModel targetModel = (DefaultTreeModel) selectedTree.getModel();
                DefaultMutableTreeNode sourceRoot = (DefaultMutableTreeNode) sourceModel.getRoot();
                DefaultMutableTreeNode targetRoot = (DefaultMutableTreeNode) targetModel.getRoot();
                int rowCount = sourceRoot.getChildCount();
                for (int i : selected) {
                    DimensionNode node = (DimensionNode) selectedTree.getPathForRow(i).getLastPathComponent();
                    node.setIcon(dimensionIcon);
                    sourceRoot.add(node);
                }
                targetModel.nodeStructureChanged(targetRoot);
                sourceModel.nodeStructureChanged(sourceRoot);
                if (targetRoot.getChildCount() == 0) {
                    availableTree.setSelectionInterval(rowCount, rowCount + selected.length - 1);
                } else {
                    int index = (selected[selected.length - 1] - selected.length);
                    selectedTree.setSelectionRow(Math.min((index + 1), targetRoot.getChildCount() - 1));
                }
            }
        });

        moveUpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] selected = selectedTree.getSelectionRows();
                if (selected == null || selected.length == 0) return;
                Arrays.sort(selected);
                DefaultTreeModel model = (DefaultTreeModel) selectedTree.getModel();
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
                // Because selection is contiguous, the block is rows first to first+n-1. Nothing
                // moves when it already starts at row 0.
                int first = selected[0];
                if (first == 0) return;
                // Rather than shifting every selected node, the single row above the block is
                // moved to just below it. After removal the block occupies first-1 to first+n-2,
                // so inserting at first+n-1 places the row after it. Example: block 2..3 means row
                // 1 is removed and reinserted at 3, and the block becomes 1..2.
                TreeNode node = root.getChildAt(first - 1);
                root.remove(first - 1);
                root.insert((MutableTreeNode) node, first + selected.length - 1);
                model.nodeStructureChanged(root);
                selectedTree.setSelectionInterval(first - 1, first + selected.length - 2);
            }
        });

        moveDownButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] selected = selectedTree.getSelectionRows();
                if (selected == null || selected.length == 0) return;
                Arrays.sort(selected);
                DefaultTreeModel model = (DefaultTreeModel) selectedTree.getModel();
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
                int first = selected[0];
                int last = selected[selected.length - 1];
                // There is nothing to do when the block already ends at the last row.
                if (last >= root.getChildCount() - 1) return;
                // The row below the block is moved in front of it. Example: block 1..2 of 4 rows
                // means row 3 is removed and inserted at 1, and the block becomes 2..3.
                TreeNode node = root.getChildAt(last + 1);
                root.remove(last + 1);
                root.insert((MutableTreeNode) node, first);
                model.nodeStructureChanged(root);
                selectedTree.setSelectionInterval(first + 1, last + 1);
            }
        });

        // Selecting anything in the available tree clears the selected tree. Clearing it fires
        // that tree's listener, which then disables the remove button.
        availableTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                TreePath[] paths = availableTree.getSelectionPaths();
                // getSelectionPaths returns null when nothing is selected, hence the null check.
                boolean enabled = paths != null && paths.length > 0;
                addButton.setEnabled(enabled);
                if (enabled) {
                    selectedTree.clearSelection();
                    moveUpButton.setEnabled(false);
                    moveDownButton.setEnabled(false);
                }
            }
        });

        // Enables remove for any selection. Move up/down are enabled only when the block is not
        // already at the top or bottom. Clearing the available tree's selection here in turn
        // disables the add button.
        selectedTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                int[] selected = selectedTree.getSelectionRows();
                boolean enabled = selected != null && selected.length > 0;
                removeButton.setEnabled(enabled);
                if (!enabled) return;
                Arrays.sort(selected);
                DefaultTreeModel model = (DefaultTreeModel) selectedTree.getModel();
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
                int count = root.getChildCount();
                int first = selected[0];
                int last = selected[selected.length - 1];
                moveUpButton.setEnabled(first > 0);
                moveDownButton.setEnabled(last < count - 1);
                if (enabled) {
                    availableTree.clearSelection();
                }
            }
        });
    }

    /**
     * Tree node that carries a dimension object. It caches a display label and an icon chosen by
     * the panel.
     */
    private static class DimensionNode extends DefaultMutableTreeNode implements IconSource {
        private String label;
        private Icon icon;

        public DimensionNode(Object userObject) {
            super(userObject);
            // The label is computed once at construction, so later changes to the user object's
            // name are not reflected.
            updateLabel(userObject);
        }

        /**
         * The same icon is returned regardless of the leaf flag.
         */
        public Icon getIcon(boolean leaf) {
            return icon;
        }

        public void setIcon(Icon icon) {
            this.icon = icon;
        }

        public String getLabel() {
            return null;
        }

        /**
         * Returns the cached label as the node's text.
         */
        public String toString() {
            return label;
        }

        private void updateLabel(Object userObject) {
            // NamedEntity objects show their name. Anything else uses toString, and null shows
            // "<null>".
            if (userObject instanceof NamedEntity) {
                label = ((NamedEntity) userObject).getName();
            } else {
                label = userObject == null ? "<null>" : userObject.toString();
            }
        }
    }
}
