/*
 * Shows a two-pane panel where the left tree lists the dimensions given to setDimensions. Picking
 * one fills the right-hand FactorSelectionTree with the elements and selected flags of the
 * matching DimensionSelection. setDimensions has to run before the user can pick anything, because
 * the selection listener searches the items array it stores. Dimensions that the given
 * CubeSelection contains get the clock icon and all others get the plain dimension icon. Each tree
 * node wraps its Dimension and shows the dimension's name as its label.
 */
package de.fenmedor.gui.tools.olap.explorer;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.AppLabel;
import de.fenmedor.gui.swing.BoxTree;
import de.fenmedor.gui.swing.TooltipIcon;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.info.CubeSelection;
import de.fenmedor.ResourceLoader;

import java.awt.Panel;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.palo.api.Dimension;
import org.palo.api.NamedEntity;

class DimensionExplorerPanel extends Panel {
	

	/**
	 * Both icons are loaded once per class and shared by every node of every panel.
	 */
	private static final Icon dimensionIcon = ResourceLoader.loadIcon("palo/dimension_on.gif");
	private static final Icon clockIcon = ResourceLoader.loadIcon("clock.gif");
	
	private BoxTree tree;
	private FactorSelectionTree elementList;
	/**
	 * Set by setDimensions and searched by the selection listener to map a picked node back to its
	 * element list.
	 */
	private DimensionTreePanel.DimensionSelection[] items;
	
	/**
	 * buildLayout must come first because it creates the tree that addSelectionListener registers
	 * on.
	 */
	public DimensionExplorerPanel() {
		buildLayout();
		addSelectionListener();
	}
	
	private void addSelectionListener() {
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				TreePath[] paths = tree.getSelectionPaths();
				// The tree allows single selection only, so paths holds at most one entry. A null
				// or empty selection leaves the element list as it was.
				boolean selected = paths != null && paths.length > 0;
				if (selected) {
					TreePath treePath = paths[0];
					IconTreeNode iconNode = (IconTreeNode)treePath.getLastPathComponent();
					Dimension dim = (Dimension)iconNode.getUserObject();
					for (DimensionTreePanel.DimensionSelection item: items) {
						// The match is by identity, so the node's user object must be the very
						// Dimension instance held in items. With no match the element list stays
						// unchanged.
						if (item.dimension == dim) {
							elementList.setElements(item.elements, item.selected);
							return;
						}
					}
				}
			}
		});
	}
	
	private void buildLayout() {
		
		AppLabel dimensionsLabel = new AppLabel(I18N.get("GUI").getString("Olap.Dimensions"));
		AppLabel defaultsLabel = new AppLabel(I18N.get("GUI").getString("Olap.DefaultElements"));
		// Starts with a null-root model, which shows nothing until setDimensions installs a real
		// one.
		tree = new BoxTree(new DefaultTreeModel(null));
		elementList = new FactorSelectionTree();
		tree.setFont(GuiUtilities.getDefaultFont());
		tree.setShowsRootHandles(true);
		tree.putClientProperty("JTree.lineStyle", "None");
		// The root is only an unlabeled holder, so it is hidden and each dimension appears as a
		// top-level row.
		tree.setRootVisible(false);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		elementList.setFont(GuiUtilities.getDefaultFont());

		// The columns are the left tree, a gap, a middle column, another gap and the right list.
		// Each list is 104 dialog units wide and spans rows 3 through 15 of the 16 rows.
		FormLayout layout = new FormLayout(
				"104dlu, 5dlu, pref, 5dlu, 104dlu",
				"10dlu,2dlu,14dlu,1dlu,2dlu,13dlu,2dlu,13dlu,2dlu,13dlu,2dlu,13dlu,2dlu,1dlu,14dlu, 10dlu");
		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(layout);
		builder.add(dimensionsLabel, cc.xy (1, 1));
		builder.add(new JScrollPane(tree), cc.xywh(1, 3, 1, 13));
		builder.add(defaultsLabel, cc.xy (5, 1));
		builder.add(new JScrollPane(elementList), cc.xywh(5, 3, 1, 13));
		// The blank label only gives the otherwise empty middle column its preferred width.
		builder.add(new JLabel("                "), cc.xy(3,12));
		add(builder.getPanel());
	}
	
	

	public void setDimensions(DimensionTreePanel.DimensionSelection[] items, CubeSelection selection) {
		this.items = items;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		for (DimensionTreePanel.DimensionSelection item: items) {
			IconTreeNode node = new IconTreeNode(item.dimension);
			// Example: with items for dimensions A and B and a selection that contains only B, A
			// gets the dimension icon and B the clock icon.
			if (selection.containsDimension(item.dimension)) {
				node.setIcon(clockIcon);
			} else {
				node.setIcon(dimensionIcon);
			}
			root.add(node);
		}
		DefaultTreeModel model = new DefaultTreeModel(root);

		// Installing a new model clears the tree selection. The listener then sees no paths and
		// leaves the element list untouched until the user picks again.
		tree.setModel(model);
	}
	
	/**
	 * Tree node that holds a settable icon and a label fixed from its user object at construction.
	 */
	private static class IconTreeNode extends DefaultMutableTreeNode implements TooltipIcon {
		
		private String label;
		private Icon icon;
		
		
		public IconTreeNode(Object userObject) {
			super(userObject);
			setLabel(userObject);
		}
		
		
		/**
		 * Returns the same icon whether or not the node is selected, and null until setIcon is
		 * called.
		 */
		@Override
		public Icon getIcon(boolean selected) {
			return icon;
		}
		
		public void setIcon(Icon icon) {
			this.icon = icon;
		}

		@Override
		public String toString() {
			return label;
		}

		public String getTooltipText() {
			return null;
		}
		
		/**
		 * Runs only from the constructor, so a later setUserObject does not change the label.
		 * Named entities show their name, null shows <null>, and anything else shows its toString.
		 */
		private void setLabel(Object userObject) {

			if (userObject instanceof NamedEntity) {
				this.label = ((NamedEntity) userObject).getName();
			} else if (userObject == null) {
				this.label = "<null>";
			} else {
				this.label = userObject.toString();
			}
		}
	}
}
