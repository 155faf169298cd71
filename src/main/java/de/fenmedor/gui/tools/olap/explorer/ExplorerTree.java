/*
 * Shows a flat list of Palo elements or factors under a hidden root as tri-state check nodes, and
 * keeps one boolean flag per entry in step with the checks. setElements or setFactors replaces the
 * children and stores the caller's element and flag arrays by reference. Later clicks and
 * expandAll/collapseAll therefore write straight into that same flag array. A mouse click toggles
 * the clicked node and writes its new state into the matching flag. It then sends an ActionEvent
 * with the node as source to each listener in the list.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.Resources;
import de.fenmedor.gui.trees.TriStateTreeNode;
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

class ExplorerTree extends JTree
{
    public static final Icon elementIcon = Resources.getIcon("palo/element_n.png");
    /**
     * Parallel arrays: flags[i] holds the checked state of the i-th root child, which wraps
     * elements[i].
     */
    private Object[] elements;
    private boolean[] flags;
    private List listeners = new ArrayList();

    public ExplorerTree()
    {
        super(new DefaultTreeModel(new TriStateTreeNode()));
        init();
    }

    private void init()
    {
        setRootVisible(false);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        putClientProperty("JTree.lineStyle", "Angled");
        setShowsRootHandles(true);
        setCellRenderer(new ExplorerTreeCellRenderer());
        addMouseListener(clickListener);
    }

    /**
     * Besides setting the check, fires nodeChanged on the node and on every ancestor up to the
     * root, so parents whose drawn state depends on their children repaint too.
     */
    private void setNodeExpanded(TriStateTreeNode node, boolean checked)
    {
        node.setChecked(checked);
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        TriStateTreeNode n = node;
        while(n != null)
        {
            model.nodeChanged(n);
            n = (TriStateTreeNode) n.getParent();
        }
    }

    /**
     * Matches by identity on the user object, so a node whose object is not in the elements array
     * changes no flag.
     */
    private void syncExpandedState(TriStateTreeNode node)
    {
        for(int i = 0; i < elements.length; i++)
        {
            if(node.getUserObject() == elements[i])
            {
                flags[i] = node.isFullySelected();
                break;
            }
        }
    }

    public void setElements(Element[] elements, boolean[] flags)
    {
        // Null or empty input leaves the existing nodes and arrays untouched. flags must be at
        // least as long as elements, or the loop throws.
        if(elements == null || elements.length == 0) return;
        this.elements = elements;
        this.flags = flags;
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        root.removeAllChildren();
        for (int i = 0; i < elements.length; i++)
        {
            Element element = (Element) elements[i];
            TriStateTreeNode node = new TriStateTreeNode(element);
            node.setChecked(flags[i]);
            node.setIcon(elementIcon);
            node.setLabel(element.getName());
            root.add(node);
        }
        // nodeStructureChanged makes the view rebuild the rows below the root after the children
        // were replaced.
        model.nodeStructureChanged(root);
    }

    public void setFactors(Factor[] elements, boolean[] flags, boolean[] leaf)
    {
        if(elements == null || elements.length == 0) return;
        this.elements = elements;
        this.flags = flags;
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        root.removeAllChildren();
        for (int i = 0; i < elements.length; i++)
        {
            Factor element = (Factor) elements[i];
            FactorTreeNode node = new FactorTreeNode(element);
            // Checkability comes from leaf[i]; clicks and setAllNodes skip factor nodes that are
            // not checkable.
            node.setCheckable(leaf[i]);
            node.setChecked(flags[i]);
            node.setIcon(elementIcon);
            node.setLabel(element.getName());
            root.add(node);
        }
        model.nodeStructureChanged(root);
    }

    public void expandAll()
    {
        setAllNodes((DefaultTreeModel) getModel(), true);
    }

    public void collapseAll()
    {
        setAllNodes((DefaultTreeModel) getModel(), false);
    }

    /**
     * Walks flags by index and takes the root child at the same index, so it relies on the
     * children still matching the last arrays set. Plain element nodes always count; factor nodes
     * count only when checkable. For example, with three factors and leaf {true,false,true},
     * expandAll sets flags[0] and flags[2] to true and leaves flags[1] as it was.
     */
    private void setAllNodes(DefaultTreeModel model, boolean checked)
    {
        // Stays null until setElements or setFactors has run with non-empty input.
        if(flags == null)
        {
            return;
        }

        TriStateTreeNode root = (TriStateTreeNode) model.getRoot();
        for(int i = 0; i < flags.length; i++)
        {
            TriStateTreeNode node = (TriStateTreeNode) root.getChildAt(i);
            boolean isElementLeaf = !(node instanceof FactorTreeNode) || ((FactorTreeNode)node).isCheckable();

            if(isElementLeaf)
            {
                flags[i] = checked;
                node.setChecked(checked);
            }
        }
        // No model events are fired here; only invalidate and repaint are called on the tree.
        invalidate();
        repaint();
    }

    private MouseListener clickListener = new MouseAdapter()
    {
        public void mouseClicked(MouseEvent evt)
        {
            int x = evt.getX();
            int y = evt.getY();
            // Off any row, getRowForLocation gives -1 and getPathForRow then gives null, so clicks
            // on empty space do nothing.
            int row = getRowForLocation(x, y);
            TreePath path = getPathForRow(row);
            if(path != null)
            {
                TriStateTreeNode atom = (TriStateTreeNode) path.getLastPathComponent();

                if(atom instanceof FactorTreeNode)
                {
                    if(!((FactorTreeNode)atom).isCheckable()) return;
                }

                // Toggles the node: a fully selected node is cleared, and any other state becomes
                // checked.
                setNodeExpanded(atom, !atom.isFullySelected());
                syncExpandedState(atom);
                Iterator i = listeners.iterator();
                while (i.hasNext())
                {
                    ActionListener listener = (ActionListener) i.next();
                    listener.actionPerformed(new ActionEvent(atom, 0, ""));
                }
            }
        }
    };
}
