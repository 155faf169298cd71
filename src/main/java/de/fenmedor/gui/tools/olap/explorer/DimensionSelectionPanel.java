/*
 * Two-list chooser that moves dimension entries between an available tree and a selected tree,
 * with buttons to add, remove and reorder them. setDimensions fills both trees from lists. The
 * button listeners move nodes between the two roots and reorder the selected root, and
 * getSelectedItems reads the selected root's children back in order. Each entry is a
 * DimensionTreeNode whose icon is switched to show which side it is on. Selecting in one tree
 * clears the other, so the buttons act on only one side at a time.
 */
package de.fenmedor.gui.tools.olap.explorer;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.DecisiveButton;
import de.fenmedor.gui.swing.AppLabel;
import de.fenmedor.gui.swing.BoxTree;
import de.fenmedor.gui.swing.TooltipIcon;
import de.fenmedor.i18n.I18N;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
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

public class DimensionSelectionPanel extends JPanel {

	//==================================================================
	// Fields
	//==================================================================

	private JLabel dimensionsLabel = new AppLabel();

	/**
	 * Both trees start with a null-root model. setDimensions must run before the buttons or
	 * getSelectedItems are used, since they read the root's children.
	 */
	private BoxTree availableTree = new BoxTree(new DefaultTreeModel(null));

	private JScrollPane availableScroll = new JScrollPane(availableTree);

	private JLabel selectedLabel = new AppLabel();

	private JTree selectedTree = new BoxTree(new DefaultTreeModel(null));

	private JScrollPane selectedScroll = new JScrollPane(selectedTree);

	private JButton addButton = new DecisiveButton();

	private JButton removeButton = new DecisiveButton();

	private JButton moveUpButton = new DecisiveButton();

	private JButton moveDownButton = new DecisiveButton();

	/**
	 * Icons set on nodes when they land in the available or the selected tree; the add and remove
	 * listeners swap them.
	 */
	private Icon availableIcon = ResourceLoader.loadIcon("palo/dimension_on.gif");

	private Icon selectedIcon = ResourceLoader.loadIcon("clock.gif");

	//==================================================================
	// Constructors
	//==================================================================

	public DimensionSelectionPanel() {
		initComponents();
		addListeners();
	}

	//==================================================================
	// Instance Methods
	//==================================================================

	public void setDimensions(final List availableDimensions, final List selectedDimensions) {
		populateTree(availableTree, availableDimensions, availableIcon);
		populateTree(selectedTree, selectedDimensions, selectedIcon);
	}

	/**
	 * Builds a fresh hidden root with one node per item, in list order, and replaces the tree's
	 * model, which drops any earlier nodes. An empty list gives a root with no children.
	 */
	private void populateTree(final JTree tree, final List items, final Icon icon) {
		final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		for (Object o : items) {
			final DimensionTreeNode child = new DimensionTreeNode(o);
			child.setIcon(icon);
			root.add(child);
		}
		tree.setModel(new DefaultTreeModel(root));
	}

	/**
	 * Returns the user objects of the selected tree's children in their displayed order, so moving
	 * entries up or down changes the order of the result.
	 */
	public List getSelectedItems() {
		final DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((DefaultTreeModel) selectedTree.getModel()).getRoot();
		final List items = new ArrayList();
		for (int i = 0; i < root.getChildCount(); i++) {
			final DimensionTreeNode e = (DimensionTreeNode) root.getChildAt(i);
			items.add(e.getUserObject());
		}
		return items;
	}

	private void initComponents() {
		addButton.setIcon(ResourceLoader.loadIcon("Forward.gif"));
		removeButton.setIcon(ResourceLoader.loadIcon("Backward.gif"));
		moveUpButton.setIcon(ResourceLoader.loadIcon("search_prev.gif"));
		moveDownButton.setIcon(ResourceLoader.loadIcon("search_next.gif"));
		// All four buttons start disabled; the selection listeners enable them.
		moveUpButton.setEnabled(false);
		addButton.setEnabled(false);
		removeButton.setEnabled(false);
		moveDownButton.setEnabled(false);

		dimensionsLabel.setText(I18N.get("GUI").getString("Olap.Dimensions"));
		selectedLabel.setText(I18N.get("GUI").getString("Olap.SelectedDimensions"));

		configureTree(availableTree);
		configureTree(selectedTree);
		// The selected tree allows only contiguous selections, which the move up and move down
		// code relies on to shift a block as one unit.
		availableTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		selectedTree.getSelectionModel().setSelectionMode(TreeSelectionModel.CONTIGUOUS_TREE_SELECTION);

		// Columns 1 and 5 hold the trees and column 3 holds the buttons. Both scroll panes span
		// rows 3 to 15, and the buttons sit in rows 6, 8, 10 and 12 between them.
		final FormLayout layout = new FormLayout("104dlu, 5dlu, pref, 5dlu, 104dlu",
			"10dlu,2dlu,14dlu,1dlu,2dlu,13dlu,2dlu,13dlu,2dlu,13dlu,2dlu,13dlu,2dlu,1dlu,14dlu, 10dlu");
		final CellConstraints cc = new CellConstraints();
		final PanelBuilder builder = new PanelBuilder(layout);
		builder.add(dimensionsLabel, cc.xy(1, 1));
		builder.add(availableScroll, cc.xywh(1, 3, 1, 13));
		builder.add(selectedLabel, cc.xy(5, 1));
		builder.add(selectedScroll, cc.xywh(5, 3, 1, 13));
		builder.add(moveUpButton, cc.xy(3, 6));
		builder.add(addButton, cc.xy(3, 8));
		builder.add(removeButton, cc.xy(3, 10));
		builder.add(moveDownButton, cc.xy(3, 12));
		add(builder.getPanel());
	}

	private void configureTree(final JTree tree) {
		tree.setFont(GuiUtilities.getDefaultFont());
		tree.setShowsRootHandles(true);
		tree.putClientProperty("JTree.lineStyle", "None");
		// The root is hidden so its children appear as a flat list.
		tree.setRootVisible(false);
	}

	private void addListeners() {
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final int[] selectionRows = availableTree.getSelectionRows();
				if (selectionRows == null || selectionRows.length == 0) {
					return;
				}
				// Sorting puts the rows in display order, so the nodes are appended in the order
				// they were shown.
				Arrays.sort(selectionRows);
				final DefaultTreeModel availableModel = (DefaultTreeModel) availableTree.getModel();
				final DefaultTreeModel selectedModel = (DefaultTreeModel) selectedTree.getModel();
				final DefaultMutableTreeNode availableRoot = (DefaultMutableTreeNode) availableModel.getRoot();
				final DefaultMutableTreeNode selectedRoot = (DefaultMutableTreeNode) selectedModel.getRoot();
				final int oldChildren = selectedRoot.getChildCount();
				// Each add moves the node, because DefaultMutableTreeNode removes a child from its
				// old parent when it is added elsewhere. The rows still point at the original
				// nodes because no model event is fired until after the loop.
				for (final int row : selectionRows) {
					final DefaultMutableTreeNode n = (DefaultMutableTreeNode) availableTree.getPathForRow(row).getLastPathComponent();
					((DimensionTreeNode) n).setIcon(selectedIcon);
					selectedRoot.add(n);
				}
				// Both models are notified so that each tree rebuilds its rows after the move.
				selectedModel.nodeStructureChanged(selectedRoot);
				availableModel.nodeStructureChanged(availableRoot);
				// If the available side is now empty, the nodes just appended are selected. For
				// example, with 2 entries already on the selected side and 2 added, rows 2 to 3
				// are selected.
				if (availableRoot.getChildCount() == 0) {
					selectedTree.setSelectionInterval(oldChildren, oldChildren + selectionRows.length - 1);
				} else {
					// Otherwise a row near the last moved one is selected. For example, moving
					// rows 1 and 3 out of 5 leaves 3 entries, so min(3 - 2 + 1, 2) selects row 2.
					final int offset = selectionRows[selectionRows.length - 1];
					final int row = Math.min(offset - selectionRows.length + 1, availableRoot.getChildCount() - 1);
					availableTree.setSelectionRow(row);
				}
			}
		});

		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final int[] selectionRows = selectedTree.getSelectionRows();
				if (selectionRows == null || selectionRows.length == 0) {
					return;
				}
				Arrays.sort(selectionRows);
				final DefaultTreeModel availableModel = (DefaultTreeModel) availableTree.getModel();
				final DefaultTreeModel selectedModel = (DefaultTreeModel) selectedTree.getModel();
				final DefaultMutableTreeNode availableRoot = (DefaultMutableTreeNode) availableModel.getRoot();
				final DefaultMutableTreeNode selectedRoot = (DefaultMutableTreeNode) selectedModel.getRoot();
				// Mirror of the add listener: nodes go back to the available root with the
				// available icon and are appended after the oldChildren existing entries.
				final int oldChildren = availableRoot.getChildCount();
				for (final int row : selectionRows) {
					final DefaultMutableTreeNode n = (DefaultMutableTreeNode) selectedTree.getPathForRow(row).getLastPathComponent();
					((DimensionTreeNode) n).setIcon(availableIcon);
					availableRoot.add(n);
				}
				selectedModel.nodeStructureChanged(selectedRoot);
				availableModel.nodeStructureChanged(availableRoot);
				if (selectedRoot.getChildCount() == 0) {
					availableTree.setSelectionInterval(oldChildren, oldChildren + selectionRows.length - 1);
				} else {
					final int offset = selectionRows[selectionRows.length - 1];
					final int row = Math.min(offset - selectionRows.length + 1, selectedRoot.getChildCount() - 1);
					selectedTree.setSelectionRow(row);
				}
			}
		});

		moveUpButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final int[] selectionRows = selectedTree.getSelectionRows();
				if (selectionRows == null || selectionRows.length == 0) {
					return;
				}
				Arrays.sort(selectionRows);
				final DefaultTreeModel model = (DefaultTreeModel) selectedTree.getModel();
				final DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
				final int actualRow = selectionRows[0];
				// The block already starts at the top, so there is no predecessor to swap with.
				if (actualRow == 0) {
					return;
				}
				// Moves the single node above the block to just below it. For rows 2 to 3, the
				// node at 1 is removed, the block shifts to rows 1 to 2, the node is reinserted at
				// 2 + 2 - 1 = 3, and rows 1 to 2 are selected again.
				final TreeNode pred = root.getChildAt(actualRow - 1);
				root.remove(actualRow - 1);
				root.insert((MutableTreeNode) pred, actualRow + selectionRows.length - 1);
				model.nodeStructureChanged(root);
				selectedTree.setSelectionInterval(actualRow - 1, actualRow + selectionRows.length - 2);
			}
		});

		moveDownButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final int[] selectionRows = selectedTree.getSelectionRows();
				if (selectionRows == null || selectionRows.length == 0) {
					return;
				}
				Arrays.sort(selectionRows);
				final DefaultTreeModel model = (DefaultTreeModel) selectedTree.getModel();
				final DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
				final int actualRow = selectionRows[0];
				final int actualEndRow = selectionRows[selectionRows.length - 1];
				// The block already ends at the last child, so nothing lies below it.
				if (actualEndRow >= root.getChildCount() - 1) {
					return;
				}
				// Moves the node below the block to just above it. For rows 1 to 2, the node at 3
				// is reinserted at 1, and rows 2 to 3 are selected again.
				final TreeNode succ = root.getChildAt(actualEndRow + 1);
				root.remove(actualEndRow + 1);
				root.insert((MutableTreeNode) succ, actualRow);
				model.nodeStructureChanged(root);
				selectedTree.setSelectionInterval(actualRow + 1, actualEndRow + 1);
			}
		});

		availableTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(final TreeSelectionEvent e) {
				final TreePath[] selection = availableTree.getSelectionPaths();
				final boolean selected = selection != null && selection.length > 0;
				// The add button is enabled whenever anything is selected in the available tree.
				addButton.setEnabled(selected);
				if (selected) {
					// Clearing the other tree fires its listener, which disables remove but
					// returns before it reaches the move buttons, so they are disabled here.
					selectedTree.clearSelection();
					moveUpButton.setEnabled(false);
					moveDownButton.setEnabled(false);
				}
			}
		});

		selectedTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(final TreeSelectionEvent e) {
				final int[] selectionRows = selectedTree.getSelectionRows();
				final boolean selected = selectionRows != null && selectionRows.length > 0;
				removeButton.setEnabled(selected);
				if (!selected) {
					return;
				}
				Arrays.sort(selectionRows);
				final DefaultTreeModel model = (DefaultTreeModel) selectedTree.getModel();
				final DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
				final int childCount = root.getChildCount();
				final int actualRow = selectionRows[0];
				final int actualEndRow = selectionRows[selectionRows.length - 1];
				// Move up needs a row above the block, and move down needs a row below it.
				moveUpButton.setEnabled(actualRow > 0);
				moveDownButton.setEnabled(actualEndRow < childCount - 1);
				if (selected) {
					availableTree.clearSelection();
				}
			}
		});

	}

	/**
	 * Tree node that shows a fixed label and a settable icon. The label is taken once at
	 * construction: from getName for a NamedEntity, otherwise from toString, or "<null>" for null.
	 */
	private static class DimensionTreeNode extends DefaultMutableTreeNode implements TooltipIcon {
		private String label;

		private Icon icon;

		public DimensionTreeNode(final Object userObject) {
			super(userObject);
			updateLabel(userObject);
		}

		/* (non-Javadoc)
		 * @see de.fenmedor.gui.swing.TooltipIcon#getIcon(boolean)
		 */
		public Icon getIcon(final boolean forceLarge) {
			// The same icon is returned whatever the value of forceLarge.
			return icon;
		}

		public void setIcon(final Icon icon) {
			this.icon = icon;
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.DefaultMutableTreeNode#toString()
		 */
		@Override
		public String toString() {
			return label;
		}

		private void updateLabel(final Object userObject) {
			if (userObject instanceof NamedEntity) {
				final NamedEntity ne = (NamedEntity) userObject;
				label = ne.getName();
			} else {
				label = userObject == null ? "<null>" : userObject.toString();
			}
		}

		/* (non-Javadoc)
		 * @see de.fenmedor.gui.swing.TooltipIcon#getTooltipText()
		 */
		public String getTooltipText() {
			// These nodes give no tooltip text.
			return null;
		}

	}
}
