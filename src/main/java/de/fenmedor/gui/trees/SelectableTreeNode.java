package de.fenmedor.gui.trees;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimSeries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * A <code>TreeNode</code> with a selection state:
 * <ul>
 * <li> unselected (state 0),
 * <li> entirely selected (state 1) or
 * <li> partly selected (state 2).
 * </ul>
 * A parent whose children are not all selected is partly selected.
 * Additionally, the <code>SelectableTreeNode</code> offers a list of {@link #getSelectedNodes() getSelectedNodes}.
 */
public class SelectableTreeNode extends DefaultMutableTreeNode {

    /** The selection state of this node. */
    private int state;
    /** Propagation policy of state change to subordinate nodes. */
    private int propagation;
    /** Retains the label  of an node. */
    private String label;
    /** Selection flag of this node. */
    private boolean selected;
    /** Whether the children are sorted by label. */
    private boolean selectable = true;
    /** Retain icons for expanded nodes (open icon) and collapsed nodes (closed icon) */
    private Icon[] icons;

    /** Orders nodes by their labels, ignoring case. */
    protected static Comparator labelComparator = new Comparator() {
        // Labels are compared with toString(), so a null label throws here.
        public int compare(Object o1, Object o2) {
            return o1.toString().compareToIgnoreCase(o2.toString());
        }

        @Override
        public boolean equals(Object o2) {
            // Never equal to another comparator, not even itself.
            return false;
        }
    };

    /** Construct a new selectable tree node.
     * @param userObject The object to put in the tree node
     * @param label The label to put in the tree node
     * @param icon The open icon (if null no icon is used)
     * @param icon2 The closed icon (if null no icon is used)
     * @param allowsChildren Specifies if this node is a leaf (false) or a node (true)
     * @param selectable The initial selection flag
     * @param type The initial state (0 unselected, 1 selected, 2 partly selected)
     */
    public SelectableTreeNode(
                    Object userObject, String label, Icon icon, Icon icon2, boolean allowsChildren, boolean selectable, int type) {
        super(userObject, allowsChildren);
        this.state = type;
        this.label = label;
        this.icons = new Icon[2];
        this.icons[0] = icon; // open icon
        this.icons[1] = icon2; // closed icon
        this.selected = selectable;
        // Every node starts with full propagation, so a state change reaches the whole subtree.
        setPropagation(1);
    }

    /** Construct a new selectable tree node.
     * @param userObject The object to put in the tree node
     * @param label The label to put in the tree node
     * @param icon The open icon (if null no icon is used)
     * @param icon2 The closed icon (if null no icon is used)
     * @param allowsChildren Specifies if this node may have children (true)
     * @param type The initial state (0 unselected, 1 selected, 2 partly selected)
     */
    public SelectableTreeNode(Object userObject, String label, Icon icon, Icon icon2, boolean allowsChildren, int type) {
        // Sorting is on only when the node allows no children.
        this(userObject, label, icon, icon2, allowsChildren, !allowsChildren, type);
    }

    /** Construct a new selectable tree node.
     * @param userObject The object to put in the tree node
     * @param label The label to put in the tree node
     * @param icon The icon to put in the tree node (if null no icon is used)
     * @param allowsChildren Specifies if this node may have children (true)
     * @param selected Specifies if this node is unselected (false) or selected (true)
     */
    public SelectableTreeNode(Object userObject, String label, Icon icon, boolean allowsChildren, boolean selected) {
        this(userObject, label, icon, icon, allowsChildren, selected ? 1 : 0);
    }

    /** Construct a new selectable tree node.
     * @param userObject The object to put in the tree node
     * @param allowsChildren Specifies if this node may have children (true)
     * @param selected Specifies if this node is unselected (false) or selected (true)
     */
    public SelectableTreeNode(Object userObject, boolean allowsChildren, boolean selected) {
        this(userObject, userObject.toString(), null, allowsChildren, selected);
    }

    /** Construct a new selectable tree node.
     * @param userObject The object to put in the tree node
     * @param allowsChildren Specifies if this node may have children (true)
     */
    public SelectableTreeNode(Object userObject, boolean allowsChildren) {
        this(userObject, allowsChildren, false);
    }

    /** Construct a new selectable tree node which allows children.
     * @param userObject The object to put in the tree node
     */
    public SelectableTreeNode(Object userObject) {
        this(userObject, true, false);
    }

    /** Construct a new selectable tree node with an empty user object which allows children.
     */
    public SelectableTreeNode() {
        this(new Object());
    }

    /**
     * Specifies how a state change is propagated. With 1 (the default) the new state is applied
     * to the entire subtree; the parents are updated in any case.
     * @param propagation The propagation policy
     */
    public void setPropagation(int propagation) {
        this.propagation = propagation;
    }

    /** Get the state of this node.
     * @return The state of this node: 0 unselected, 1 selected, 2 partly selected.
     */
    public int getState() {
        return state;
    }

    /**
     * Check if this node is fully selected (i.e. not partially selected).
     * @return true if this is entirely  selected, false otherwise.
     */
    public boolean isFullySelected() {
        return state == 1;
    }

    /**
     * Set the state of this node to selected or unselected.
     * @param state true for selected, false for unselected
     * @see #setPropagation(int)
     */
    public void setChecked(boolean state) {
        setState(state ? 1 : 0);
    }

    /**
     * @param selectable whether the children are kept sorted by their labels
     * @see #isSorted()
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /** Set the selection flag.
     * @param b True or false
     */
    public void setSelected(boolean b) {
        selected = b;
    }

    /**
     * @return The selection flag
     */
    public boolean isSelected() {
        return selected;
    }

    /** The string representation of this object. This is the method used by the renderer.
     * @return The label of this node.
     */
    @Override
    public String toString() {
        return label;
    }

    /**
     * Return the open or closed icon.
     * @param open true or false
     * @return Icon
     */
    public Icon getIcon(boolean open) {
        // Index 0 is the open icon, index 1 the closed one.
        return icons[open ? 0 : 1];
    }

    /**
     * @param label The new label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @param icon The new icon
     */
    public void setIcon(Icon icon) {
        this.icons[0] = icon;
        this.icons[1] = icon;
    }

    /**
     * Recomputes the states of this subtree from its children.
     */
    public void updateRecursive() {
        // Children are updated first, because updateState reads their states.
        if (children != null) {
            // rebuild every state of the single nodes
            for (SelectableTreeNode cur: (Vector<SelectableTreeNode>)(Vector)children) {
                cur.updateRecursive();
            }
            updateState();
        }
    }

    /**
     * Get the list of the selected nodes.
     * @return The list
     */
    public List getSelectedNodes() {
        List retValue = new ArrayList();
        // The selection flag, not the state, decides; a flagged node stands for its whole subtree.
        if (isSelected()) {
            retValue.add(this);
        } else {
            // A leaf reports its nearest flagged ancestor, so a node can be listed more than once.
            if (children == null) {
                SelectableTreeNode parent = (SelectableTreeNode) getParent();
                while (parent != null) {
                    if (parent.isSelected()) {
                    	retValue.add(parent);
                        break;
                    }
                    parent = (SelectableTreeNode) parent.getParent();
                }
            } else {
                for (SelectableTreeNode cur: (Vector<SelectableTreeNode>)(Vector)children) {
                	retValue.addAll(cur.getSelectedNodes());
                }
            }
        }
        return retValue;
    }

    /**
     * Sets the state of this node, propagates it and updates the parents.
     * @param state The new state of this node
     */
    private void setState(int state) {
        this.state = state;

        // Any propagation value other than 1 leaves the children unchanged.
        if (propagation == 1)
            applyState(this, state);
        // Parents are recomputed up to the root, whatever the propagation.
        updateParents(this);
    }

    /** Propagate the state of a subtree up to its root.
     * @param node Root node of the subtree
     */
    private void updateParents(SelectableTreeNode node) {
        SelectableTreeNode parent = (SelectableTreeNode) node.getParent();
        if (parent != null) {
            parent.updateState();
            updateParents(parent);
        }
    }

    /** Apply a new state to an entire subtree.
     * @param node Root node of the subtree
     * @param state The new state of the nodes
     */
    private void applyState(SelectableTreeNode node, int state) {
        if (node.children == null)
            return;
        for (SelectableTreeNode cur: (Vector<SelectableTreeNode>)(Vector)node.children) {
            // Fields are set directly, so children do not recompute their parents each time.
            cur.state = state;
            applyState(cur, state);
        }
    }

    /** Updates the state of a (parent) node based on the stats of its children.*/
    private void updateState() {
        if (children != null) {
            Iterator i = children.iterator();
            int childrenCount = children.size();
            int fullySelectedChildrenCount = 0;
            while (i.hasNext()) {
                SelectableTreeNode next = (SelectableTreeNode) i.next();
                // Any partly selected child makes the parent partly selected at once.
                if (next.state == 2) {
                    state = 2;
                    return;
                }
                if (next.isFullySelected())
                    fullySelectedChildrenCount++;
            }

            // 0 fully selected gives 0, some gives 2, all gives 1; a node with an empty children
            // list ends with state 1.
            if (fullySelectedChildrenCount == 0)
                state = 0;
            else if (fullySelectedChildrenCount < childrenCount)
                state = 2;
            else // fullySelectedChildrenCount == childrenCount
                state = 1;
        }
    }

    /**
     * Recalculates the label of this node from its user object.
     */
    protected void updateLabel() {
        // Messages
        HashMap messages = new HashMap();
        messages.put(Producer.class, I18N.get("Glossary").getString("Producer"));
        messages.put(Resource.class, I18N.get("Glossary").getString("Resource"));
        messages.put(Milestone.class, I18N.get("Glossary").getString("Milestone"));
        messages.put(NonlevelResource.class, I18N.get("Glossary").getString("NonlevelResource"));
        // compute new Label
        Object userObject = this.getUserObject();
        String newLabel = null;

        if (userObject instanceof String) {
            newLabel = (String) userObject;
        } else if (userObject instanceof Producer || userObject instanceof Resource ||
                userObject instanceof NonlevelResource || userObject instanceof Milestone) {
            // in this case we add the element's name to the header
            String label = ((Element2) userObject).getName();
            // A label such as "Producer:Name"; a subclass of these types finds no map entry and
            // gives "null:Name".
            newLabel = (String) messages.get(userObject.getClass()) + ":" + label;
        } else if (userObject instanceof Curve && ((Curve) userObject).getRef() instanceof SimSeries) {
            newLabel = ((SimSeries) ((Curve) userObject).getRef()).getNameForDisplay();
        } else if (userObject instanceof Factor) {
            newLabel = ((Factor) userObject).getNameForDisplay();
        } else if (userObject instanceof Scenario) {
            newLabel = I18N.get("GUI").getString("SelectableTreeNode.scenarioName");
        } else if (userObject instanceof Element2) {
            newLabel = ((Element2) userObject).getName();
        } else {
            // Any other object uses toString(); a null user object throws here.
            newLabel = userObject.toString();
        }
        this.setLabel(newLabel);
    }

    /**
     * Inserts the child and sorts the children by label if sorting is enabled.
     * @param child the <code>MutableTreeNode</code> to insert under this node
     * @param index the index at which to insert the child
     */
    @Override
    public void insert(MutableTreeNode child, int index) {
        super.insert(child, index);
        if (this.isSorted()) {
            // Sorting after the insert moves the child, so the given index holds only when sorting
            // is off.
            Collections.sort(this.children, labelComparator);
        }
    }

    /** Whether the children are sorted by their labels.
     */
    public boolean isSorted() {
        // The sort flag is the field named selectable.
        return selectable;
    }

}
