/*
 * Shows the database's dimensions in a single-selection tree on the left and, for the selected
 * one, its elements with their selection flags in a FactorSelectionTree on the right.
 * setDimensions keeps the passed selection states, builds one icon node per dimension and selects
 * the first row. The selection listener maps the chosen node back to its state by dimension
 * identity and hands that state's elements and flags to the element tree. setDimensions must run
 * before a user selection is possible, because the listener reads dimensionStates without a null
 * check.
 */
package de.fenmedor.gui.tools.olap.explorer;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.Resources;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.DecisiveTree;
import de.fenmedor.gui.swing.IconProvider;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.info.OlapInfo;

import java.awt.Panel;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.palo.api.Dimension;
import org.palo.api.NamedEntity;

class DefaultElementsPanel extends Panel {

  /**
   * Left tree; its nodes are DimensionTreeNode instances whose user objects are the Dimension
   * objects from dimensionStates.
   */
  private DecisiveTree dimensionTree;
  private FactorSelectionTree elementList;
  /**
   * States last passed to setDimensions, in the caller's order; the listener searches them
   * linearly on each selection change.
   */
  private DimensionTreePanel.DimensionSelection[] dimensionStates;
  private final static Icon DIMENSION_ICON = Resources.getIcon("palo/dimension_on.gif");
  private final static Icon TIME_ICON = Resources.getIcon("clock.gif");


  public DefaultElementsPanel() {
    super();
    // Components must exist before the listener is attached, since attachSelectionListener
    // dereferences dimensionTree.
    initComponents();
    attachSelectionListener();
  }

  private void attachSelectionListener() {
    dimensionTree.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        TreePath[] paths = dimensionTree.getSelectionPaths();
        // When the selection is cleared, paths is null and the element list keeps showing the
        // previous dimension's elements.
        boolean enableElements = paths != null && paths.length > 0;
        if (enableElements) {
          // Only the first path is used; SINGLE_TREE_SELECTION set in initComponents means there
          // is at most one.
          DimensionTreeNode node = (DimensionTreeNode) paths[0].getLastPathComponent();
          Dimension dim = (Dimension) node.getUserObject();
          for (int i = 0; i < dimensionStates.length; i++) {
            DimensionTreePanel.DimensionSelection state = dimensionStates[i];
            // Reference comparison works because each node was built from the very state.dimension
            // object it is compared with; if no state matches, the element list is left unchanged.
            if (state.dimension == dim) {
              // Passes the state's own arrays, not copies.
              elementList.setElements(state.elements, state.selected);
              break;
            }
          }
        }
      }
    });
  }

  private void initComponents() {
    DecisiveLabel dimensionsLabel = new DecisiveLabel(I18N.get("GUI").getString("Olap.Dimensions"));
    DecisiveLabel defaultElementsLabel = new DecisiveLabel(I18N.get("GUI").getString("Olap.DefaultElements"));
    // Starts with an empty model, so nothing can be selected and the listener cannot fire before
    // setDimensions.
    dimensionTree = new DecisiveTree(new DefaultTreeModel(null));
    elementList = new FactorSelectionTree();
    dimensionTree.setFont(GuiUtilities.getDefaultFont());
    dimensionTree.setShowsRootHandles(true);
    dimensionTree.putClientProperty("JTree.lineStyle", "None");
    dimensionTree.setRootVisible(false);
    dimensionTree.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);
    elementList.setFont(GuiUtilities.getDefaultFont());

    // Columns: left tree, gap, a pref-sized middle column, gap, right tree; both scroll panes span
    // rows 3 to 15.
    FormLayout formLayout = new FormLayout(
        "104dlu, 5dlu, pref, 5dlu, 104dlu",
        "10dlu,2dlu,14dlu,1dlu,2dlu,13dlu,2dlu,13dlu,2dlu,13dlu,2dlu,13dlu,2dlu,1dlu,14dlu, 10dlu");

    CellConstraints cc = new CellConstraints();
    PanelBuilder builder = new PanelBuilder(formLayout);
    builder.add(dimensionsLabel, cc.xy(1, 1));
    builder.add(new JScrollPane(dimensionTree), cc.xywh(1, 3, 1, 13));
    builder.add(defaultElementsLabel, cc.xy(5, 1));
    builder.add(new JScrollPane(elementList), cc.xywh(5, 3, 1, 13));

    // Blank label occupies the pref middle column so the two trees are kept apart by the width of
    // its spaces.
    builder.add(new JLabel("                "), cc.xy(3, 12));

    add(builder.getPanel());
  }

  /**
   * Sets the dimensions of the selected database; time dimensions get the clock icon.
   */
  public void setDimensions(DimensionTreePanel.DimensionSelection[] dimensions, OlapInfo info) {
    // The array is kept by reference; the listener later reads the same state objects.
    dimensionStates = dimensions;

    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    for (int i = 0; i < dimensions.length; i++) {
      DimensionTreePanel.DimensionSelection state = dimensions[i];
      DimensionTreeNode node = new DimensionTreeNode(state.dimension);
      // The icon depends only on whether info contains the dimension; every node receives one of
      // the two icons.
      if (info.containsDimension(state.dimension)) {
        node.setIcon(TIME_ICON);
      } else {
        node.setIcon(DIMENSION_ICON);
      }
      root.add(node);
    }

    // Replacing the whole model discards the previous nodes and any prior selection.
    DefaultTreeModel treeModel = new DefaultTreeModel(root);
    dimensionTree.setModel(treeModel);
    // Show the first dimension of the new states so the element list no longer edits the old ones.
    dimensionTree.setSelectionRow(0);
  }

  /**
   * A tree node for a dimension.
   */
  private static class DimensionTreeNode extends DefaultMutableTreeNode implements IconProvider {
    /**
     * Fixed at construction from the user object; toString returns it, which is what the tree
     * shows as the node text.
     */
    private String label;
    private Icon icon;

    public DimensionTreeNode(Object userObject) {
      super(userObject);
      initLabel(userObject);
    }

    /**
     * The selected flag is ignored; the same icon is returned in both states.
     */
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

    private void initLabel(Object obj) {
      // Named entities show their name; other objects show toString, and a null user object shows
      // the literal "<null>".
      if (obj instanceof NamedEntity) {
        NamedEntity entity = (NamedEntity) obj;
        label = entity.getName();
      } else {
        label = obj == null ? "<null>" : obj.toString();
      }
    }
  }
}
