/*
 * Shows a two-tree chooser: the left tree lists the available items, and the right tree lists the
 * chosen ones in order, both as flat children of a hidden root. setTreeContents fills both trees.
 * Forward and backward move the selected nodes between the trees, up and down shift a contiguous
 * block within the right tree, and getSelectedDimensions then reads the right tree's order. Each
 * move reuses the same node objects and swaps their icon to mark which side they are on. Selection
 * listeners keep at most one tree selected at a time and enable only the buttons that fit that
 * selection.
 */
package de.fenmedor.gui.tools.olap.explorer;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.Resources;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.DecisiveButton;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.DecisiveTree;
import de.fenmedor.gui.swing.IconProvider;
import de.fenmedor.i18n.I18N;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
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
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.palo.api.NamedEntity;

/**
 * This panel contains a component that lets the user select a 
 * number of entities from a list and order them.
 */
@SuppressWarnings("unchecked")
public class DimensionSelectorPanel extends JPanel {
    private JLabel dimensionsLabel = new DecisiveLabel();
    private JLabel selectedLabel = new DecisiveLabel();
    
    /**
     * Starts with a model whose root is null, and getSelectedDimensions casts and reads that root,
     * so setTreeContents has to run first.
     */
    private DecisiveTree dimensionTree = new DecisiveTree (
	    new DefaultTreeModel (null));
    
    private JScrollPane dimensionScroll = new JScrollPane (dimensionTree);
    
    private JTree selectedTree = new DecisiveTree (new DefaultTreeModel (null));
    private JScrollPane selectedScroll =  new JScrollPane (selectedTree);
    
    private JButton forwardButton  = new DecisiveButton ();
    private JButton backwardButton = new DecisiveButton ();
    private JButton upButton = new DecisiveButton ();
    private JButton downButton = new DecisiveButton ();
    
    /**
     * The icons also mark the side: nodes in the left tree carry dimensionIcon and nodes in the
     * right tree carry clockIcon.
     */
    private Icon dimensionIcon = Resources.getIcon ("palo/dimension_on.gif");
    private Icon clockIcon = Resources.getIcon ("clock.gif");
    
    public DimensionSelectorPanel () {
	super();
	initComponents ();
	addListeners ();
    }

    /**
     * Replaces both models outright, so earlier moves and selections are dropped, and an item
     * present in both lists gets two separate nodes.
     */
    public void setTreeContents (List dimensions, List selected) {
	populateTree (dimensionTree, dimensions, dimensionIcon);
	populateTree (selectedTree, selected, clockIcon);
    }

    /**
     * Each item becomes one direct child of a fresh, invisible root, so tree row i is child i of
     * that root.
     */
    private void populateTree (JTree tree, List items, Icon icon) {
	DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode ();
	for (Object o : items) {
	    SelectableNode spn = new SelectableNode (o);
	    spn.setIcon (icon);
	    rootNode.add (spn);
	}
	tree.setModel (new DefaultTreeModel (rootNode));
    }

    /**
     * The order is the right tree's child order as arranged by forward, up and down, and the list
     * is empty when nothing has been chosen.
     */
    public List getSelectedDimensions () {
	DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) 
	    ((DefaultTreeModel) selectedTree.getModel ()).getRoot ();
	List result = new ArrayList ();
	for (int i = 0; i < rootNode.getChildCount (); i++ ) {
	    result.add (((SelectableNode) rootNode.getChildAt (i)).getUserObject ());
	}
	return result;
    }

    private void initComponents() {
	// icons
	forwardButton.setIcon( Resources.getIcon("Forward.gif"));
	backwardButton.setIcon(Resources.getIcon("Backward.gif"));
	upButton.setIcon(      Resources.getIcon("search_prev.gif"));
	downButton.setIcon(    Resources.getIcon("search_next.gif"));
	// enable/disable buttons
	upButton.setEnabled(false);
	forwardButton.setEnabled(false);
	backwardButton.setEnabled(false);
	downButton.setEnabled(false);
	// texts
	dimensionsLabel.setText(I18N.get("GUI").getString("Olap.Dimensions"));
	selectedLabel.setText(  I18N.get("GUI").getString("Olap.SelectedDimensions"));
	// font of the trees
	configureTree(dimensionTree);
	configureTree (selectedTree);
	// The left tree allows any set of rows to be moved, while the right tree is contiguous because
	// up and down treat its selection as one block from its first to its last row.
	dimensionTree.getSelectionModel ().setSelectionMode 
	    (DefaultTreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
	selectedTree.getSelectionModel ().setSelectionMode 
	    (DefaultTreeSelectionModel.CONTIGUOUS_TREE_SELECTION);
	// layout
	FormLayout layout = new FormLayout(
		"104dlu, 5dlu, pref, 5dlu, 104dlu", 
		"10dlu,2dlu,14dlu,1dlu," +
		"2dlu,13dlu,2dlu,13dlu,2dlu,13dlu,2dlu,13dlu," +
		"2dlu,1dlu,14dlu, 10dlu");
	CellConstraints cc = new CellConstraints();
	PanelBuilder    pb = new PanelBuilder(layout);
	pb.add(dimensionsLabel,  cc.xy(  1, 1));
	pb.add(dimensionScroll,  cc.xywh(1, 3,  1, 13));
	pb.add(selectedLabel,    cc.xy(  5, 1));
	pb.add(selectedScroll,   cc.xywh(5, 3,  1, 13));
	pb.add(upButton,         cc.xy(  3, 6));
	pb.add(forwardButton,    cc.xy(  3, 8));
	pb.add(backwardButton,   cc.xy(  3, 10));
	pb.add(downButton,       cc.xy(  3, 12));
	// finish
	add(pb.getPanel());
    }
    
    private void configureTree (JTree tree) {
	tree.setFont (GuiUtilities.getDefaultFont ());
	tree.setShowsRootHandles (true);
	tree.putClientProperty ("JTree.lineStyle", "None");
	tree.setRootVisible (false);
    }
    
    private void addListeners () {
	forwardButton.addActionListener (new ActionListener () {
	    public void actionPerformed (ActionEvent e) {
		int[] selectedRows = dimensionTree.getSelectionRows ();
		if ((selectedRows == null) || (selectedRows.length == 0)) {
		    return;
		}
		// Sorting makes the last entry the bottom moved row, which the reselection step below
		// relies on.
		Arrays.sort (selectedRows);
		DefaultTreeModel dimensionsModel = (DefaultTreeModel) dimensionTree.getModel ();
		DefaultTreeModel selectedModel = (DefaultTreeModel) selectedTree.getModel ();
		DefaultMutableTreeNode dimensionsRoot = (DefaultMutableTreeNode) dimensionsModel.getRoot ();
		DefaultMutableTreeNode selectedRoot = (DefaultMutableTreeNode) selectedModel.getRoot ();
		int oldCount = selectedRoot.getChildCount ();
		for (int row: selectedRows) {
		    SelectableNode dimNode = (SelectableNode) dimensionTree.getPathForRow (row).getLastPathComponent ();
		    dimNode.setIcon (clockIcon);
		    // add detaches the node from the left root, so one call moves it, and the nodes land
		    // at the end of the right list in top-to-bottom order.
		    selectedRoot.add (dimNode);
		}
		// Both models are notified once, after all the moves, so each view rebuilds its rows from
		// the new children.
		selectedModel.nodeStructureChanged (selectedRoot);
		dimensionsModel.nodeStructureChanged (dimensionsRoot);
		// When the left tree is empty, the moved block is selected in the right tree; for example,
		// 2 existing nodes plus 3 moved ones selects rows 2 to 4.
		if (dimensionsRoot.getChildCount () == 0) {
		    selectedTree.setSelectionInterval (oldCount, oldCount + selectedRows.length - 1);
		} else {
		    // Otherwise the row after the last moved one is selected, and since every moved row
		    // lies above it, it shifts up by their count. For example, moving rows 1 and 3 of 5
		    // gives 3 - 2 + 1 = 2, which is the old row 4. Math.min clamps to the last remaining
		    // row when the bottom row itself was moved.
		    int lastSelectedRow = selectedRows [selectedRows.length - 1] - selectedRows.length;
		    dimensionTree.setSelectionRow (Math.min (lastSelectedRow + 1, dimensionsRoot.getChildCount () - 1));
		}
	    }
	});
	
	backwardButton.addActionListener (new ActionListener () {
	    public void actionPerformed (ActionEvent e) {
		int[] selectedRows = selectedTree.getSelectionRows ();
		if ((selectedRows == null) || (selectedRows.length == 0)) {
		    return;
		}
		Arrays.sort (selectedRows);
		DefaultTreeModel dimensionsModel = (DefaultTreeModel) dimensionTree.getModel ();
		DefaultTreeModel selectedModel = (DefaultTreeModel) selectedTree.getModel ();
		DefaultMutableTreeNode dimensionsRoot = (DefaultMutableTreeNode) dimensionsModel.getRoot ();
		DefaultMutableTreeNode selectedRoot = (DefaultMutableTreeNode) selectedModel.getRoot ();
		// This mirrors forward, but returned nodes are appended at the end of the left list rather
		// than put back in their earlier place.
		int oldCount = dimensionsRoot.getChildCount ();
		for (int row: selectedRows) {
		    SelectableNode dimNode = (SelectableNode) selectedTree.getPathForRow (row).getLastPathComponent ();
		    dimNode.setIcon (dimensionIcon);
		    dimensionsRoot.add (dimNode);
		}
		selectedModel.nodeStructureChanged (selectedRoot);
		dimensionsModel.nodeStructureChanged (dimensionsRoot);
		if (selectedRoot.getChildCount () == 0) {
		    dimensionTree.setSelectionInterval (oldCount, oldCount + selectedRows.length - 1);
		} else {
		    int lastSelectedRow = selectedRows [selectedRows.length - 1] - selectedRows.length;
		    selectedTree.setSelectionRow (Math.min (lastSelectedRow + 1, selectedRoot.getChildCount () - 1));
		}
	    }
	});
	
	upButton.addActionListener (new ActionListener () {
	    public void actionPerformed (ActionEvent e) {
		int[] selectedRows = selectedTree.getSelectionRows ();
		if ((selectedRows == null) || (selectedRows.length == 0)) {
		    return;
		}
		Arrays.sort (selectedRows);
		DefaultTreeModel selectedModel = (DefaultTreeModel) selectedTree.getModel ();
		DefaultMutableTreeNode selectedRoot = (DefaultMutableTreeNode) selectedModel.getRoot ();
		int topRow = selectedRows [0];
		// A block that already starts at row 0 cannot move up.
		if (topRow == 0) {
		    return;
		}
		// Moves the one node above the block to just below it instead of moving the block. Once
		// that node is removed, the block spans topRow-1 to topRow+n-2, so inserting at topRow+n-1
		// puts it right after the block. For example, with a block in rows 2 and 3, row 1 is
		// removed and reinserted at 3, and rows 1 and 2 are reselected.
		TreeNode aboverNode = selectedRoot.getChildAt (topRow - 1);
		selectedRoot.remove (topRow - 1);
		selectedRoot.insert ((MutableTreeNode)aboverNode, topRow + selectedRows.length - 1);
		selectedModel.nodeStructureChanged (selectedRoot);
		selectedTree.setSelectionInterval (topRow - 1, topRow + selectedRows.length - 2);
	    }
	});
	
	downButton.addActionListener (new ActionListener () {
	    public void actionPerformed (ActionEvent e) {
		int[] selectedRows = selectedTree.getSelectionRows ();
		if ((selectedRows == null) || (selectedRows.length == 0)) {
		    return;
		}
		Arrays.sort (selectedRows);
		DefaultTreeModel selectedModel = (DefaultTreeModel) selectedTree.getModel ();
		DefaultMutableTreeNode selectedRoot = (DefaultMutableTreeNode) selectedModel.getRoot ();
		int topRow = selectedRows [0];
		int bottomRow = selectedRows [selectedRows.length - 1];
		// A block that already ends at the last child cannot move down.
		if (bottomRow >= selectedRoot.getChildCount () - 1) {
		    return;
		}
		// The node below the block is reinserted above it at topRow, which pushes the block down
		// by one; for example, with a block in rows 1 and 2 of 4, row 3 goes to 1 and rows 2 and 3
		// are reselected.
		TreeNode underNode = selectedRoot.getChildAt (bottomRow + 1);
		selectedRoot.remove (bottomRow + 1);
		selectedRoot.insert ((MutableTreeNode)underNode, topRow);
		selectedModel.nodeStructureChanged (selectedRoot);
		selectedTree.setSelectionInterval (topRow + 1, bottomRow + 1);
	    }
	});
	
	dimensionTree.addTreeSelectionListener (new TreeSelectionListener () {
	    public void valueChanged (TreeSelectionEvent e) {
		TreePath [] paths = dimensionTree.getSelectionPaths ();
		// Clearing the right selection fires its listener, which disables backward but returns
		// before it reaches up and down, so those two are disabled here.
		boolean forward = ((paths != null) && (paths.length > 0));
		forwardButton.setEnabled (forward);
		if (forward) {
		    selectedTree.clearSelection ();
		    upButton.setEnabled (false);
		    downButton.setEnabled (false);
		}
	    }
	});
	
	selectedTree.addTreeSelectionListener (new TreeSelectionListener () {
	    public void valueChanged (TreeSelectionEvent e) {
		// This also runs when the left listener clears this tree, and in that case it only
		// disables backward.
		int[] selectedRows = selectedTree.getSelectionRows ();
		boolean backward = ((selectedRows != null) && (selectedRows.length > 0));
		backwardButton.setEnabled (backward);
		if (!backward) return;
		Arrays.sort (selectedRows);
		DefaultTreeModel selectedModel = (DefaultTreeModel) selectedTree.getModel ();
		DefaultMutableTreeNode selectedRoot = (DefaultMutableTreeNode) selectedModel.getRoot ();
		int childCount = selectedRoot.getChildCount ();
		int topRow = selectedRows [0];
		int bottomRow = selectedRows [selectedRows.length - 1];
		// Up needs a row above the block, and down needs one below it.
		upButton.setEnabled (topRow > 0);
		downButton.setEnabled (bottomRow < childCount - 1);
		if (backward) {
		    // Clearing the left tree fires its listener, which then disables forward.
		    dimensionTree.clearSelection ();
		}
	    }
	});
	
	dimensionTree.addMouseListener (new MouseAdapter () {});
	
	selectedTree.addMouseListener (new MouseAdapter () {});
    }
    
    
    /**
     * A tree node that holds one item and the icon shown for it, with its label fixed at
     * construction.
     */
    private static class SelectableNode extends DefaultMutableTreeNode 
					implements IconProvider {
	private String label;
	private Icon icon;
	
	public SelectableNode (Object userObject) {
	    super (userObject);
	    updateLabel (userObject);
	}

	public Icon getIcon (boolean expanded) {
	    return icon;
	}

	public void setIcon (Icon icon) {
	    this.icon = icon;
	}
	
	/**
	 * JTree shows nodes through toString, so this label is the text displayed.
	 */
	@Override
	public String toString () {
	    return label;
	}
	
	/**
	 * NamedEntity items show their name, other items their toString, and a null item shows
	 * "<null>".
	 */
	private void updateLabel (Object o) {
	    if (o instanceof NamedEntity) {
		label = ((NamedEntity) o).getName ();
	    } else {
		label = (o==null) ? "<null>" : o.toString ();
	    }
	}
	
    }
    
    
}
