/*
 * Shows a cube's dimensions as a flat list of nodes under a hidden root on the left. For the
 * dimension picked there, the right side shows its elements with their checked state. showElements
 * stores the DimensionSelection array and rebuilds the tree model. The selection listener then
 * finds the picked node's Dimension in that same array and hands its element and flag arrays to
 * the right-hand FactorSelectionTree. Until showElements runs, the tree has no root, so nothing
 * can be selected.
 */
package de.fenmedor.gui.tools.olap.explorer;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.DecisiveTree;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.IconSource;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.info.CubeInfo;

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
import org.palo.api.Element;
import org.palo.api.NamedEntity;

/**
 * Panel with left tree of cube dimensions and right list of associated elements.
 * The dimension elements contain info whether the element is checked as default.
 */
class DimensionTreePanel extends Panel {
  /**
   * Dimensions that the CubeInfo reports as contained get clockIcon, and all others get
   * dimensionIcon. Both icons are loaded once and shared by every panel.
   */
  private static final Icon dimensionIcon = ResourceLoader.loadIcon("palo/dimension_on.gif");
  private static final Icon clockIcon = ResourceLoader.loadIcon("clock.gif");
  private DecisiveTree tree;
  private FactorSelectionTree list;
  /**
   * Holds the last array passed to showElements. The selection listener searches it, so it must be
   * set before the tree gets nodes, which is the order showElements uses.
   */
  private DimensionSelection[] elements;

  public DimensionTreePanel() {
    buildLayout();
    addSelectionListener();
  }

  private void addSelectionListener() {
    tree.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent event) {
        TreePath[] paths = tree.getSelectionPaths();
        // A deselection leaves no path, and the right-hand list then keeps showing the previous
        // dimension.
        if (paths == null || paths.length <= 0) {
          return;
        }
        // Single selection mode makes paths[0] the only path, and every child of the root is a
        // DimensionNode built in showElements.
        DimensionNode node = (DimensionNode) paths[0].getLastPathComponent();
        Dimension dim = (Dimension) node.getUserObject();
        for (DimensionSelection element : elements) {
          // The identity match works because each node's user object is the very Dimension taken
          // from this array. A dimension that is not found leaves the list unchanged.
          if (element.dimension == dim) {
            list.setElements(element.elements, element.selected);
            break;
          }
        }
      }
    });
  }

  private void buildLayout() {
    DecisiveLabel titleTree = new DecisiveLabel(I18N.get("GUI").getString("Olap.Dimensions"));
    DecisiveLabel titleList = new DecisiveLabel(I18N.get("GUI").getString("Olap.DefaultElements"));
    // With a null root the tree is empty until showElements installs a model.
    tree = new DecisiveTree(new DefaultTreeModel(null));
    list = new FactorSelectionTree();
    tree.setFont(GuiUtilities.getDefaultFont());
    tree.setShowsRootHandles(true);
    tree.putClientProperty("JTree.lineStyle", "None");
    tree.setRootVisible(false);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    list.setFont(GuiUtilities.getDefaultFont());
    // There are five columns: the tree sits in column 1, the list in column 5, and column 3
    // between them takes its pref width from the blank label added below. Tree and list each span
    // the 13 rows 3 to 15.
    FormLayout layout = new FormLayout("104dlu, 5dlu, pref, 5dlu, 104dlu",
            "10dlu,2dlu,14dlu,1dlu,2dlu,13dlu,2dlu,13dlu,2dlu,13dlu,2dlu,13dlu,2dlu,1dlu,14dlu, 10dlu");
    CellConstraints cc = new CellConstraints();
    PanelBuilder builder = new PanelBuilder(layout);
    builder.add(titleTree, cc.xy(1, 1));
    builder.add(new JScrollPane(tree), cc.xywh(1, 3, 1, 13));
    builder.add(titleList, cc.xy(5, 1));
    builder.add(new JScrollPane(list), cc.xywh(5, 3, 1, 13));
    // The spaces give column 3 its preferred width, which keeps the two lists apart.
    builder.add(new JLabel("                "), cc.xy(3, 12));
    this.add(builder.getPanel());
  }

  public void showElements(DimensionSelection[] dimEntries, CubeInfo cubeInfo) {
    this.elements = dimEntries;
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();

    // There is one DimensionNode per entry, in the order of dimEntries, and all of them are direct
    // children of the root.
    for (DimensionSelection element : dimEntries) {
      DimensionNode node = new DimensionNode(element.dimension);
      if (cubeInfo.containsDimension(element.dimension)) {
        node.setIcon(clockIcon);
      } else {
        node.setIcon(dimensionIcon);
      }
      root.add(node);
    }

    // A new model per call replaces the whole tree and drops any selection.
    DefaultTreeModel model = new DefaultTreeModel(root);
    tree.setModel(model);
  }

  /**
   * A dimension, its elements and which of them are chosen; selected is parallel to elements.
   */
  static class DimensionSelection {
    Dimension dimension;
    Element[] elements;
    boolean[] selected;
  }

  /**
   * Tree node carrying a dimension and its own icon, with its text taken once from the user
   * object.
   */
  private static class DimensionNode
          extends DefaultMutableTreeNode
          implements IconSource {
    private String label;
    private Icon icon;

    public DimensionNode(Object o) {
      super(o);
      initLabel(o);
    }

    /**
     * The same icon is returned for leaf and non-leaf nodes, and it is null until setIcon is
     * called.
     */
    public Icon getIcon(boolean leaf) {
      return icon;
    }

    public void setIcon(Icon icon) {
      this.icon = icon;
    }

    public String toString() {
      return label;
    }

    /**
     * NamedEntity objects show their name, null shows <null>, and anything else shows its
     * toString. The label is fixed here, so a later rename does not change what toString returns.
     */
    private void initLabel(Object o) {
      if (o instanceof NamedEntity) {
        label = ((NamedEntity) o).getName();
      } else {
        label = o == null ? "<null>" : o.toString();
      }
    }

    public String getLabel() {
      return null;
    }
  }
}
