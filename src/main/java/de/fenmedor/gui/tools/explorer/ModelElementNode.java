/*
 * Wraps a model element as an explorer tree node with its own label, icon, marking and colour, and
 * keeps counts of factors, subsystems and cockpits for its subtree. The constructor seeds the
 * counts from the node's own element. add raises the counts of this node and each ModelElementNode
 * ancestor for the new child's type, and remove(int) rebuilds counts from the children upward.
 * toString shows the factor and subsystem counts after subsystem names when statistics are enabled
 * in settings.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.ModelerSettings;
import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.swing.IconSource;
import de.fenmedor.gui.swing.Markable;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Subsystem;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class ModelElementNode extends ElementNode2 implements IconSource, Markable {
    /**
     * Includes the node's own element; Producer and Resource count as factors alongside Factor.
     */
    private int factorCount;
    private int subsystemCount;
    private int cockpitCount;
    private boolean marked;
    /**
     * Default colour; it is read and set through the Markable methods together with marked.
     */
    private Color color = Color.black;

    public static final Icon brokenIcon = ResourceLoader.loadIcon("brkp_obj.gif");
    public static final Icon memberIcon = ResourceLoader.loadIcon("palo/member.png");

    public ModelElementNode(Object o) {
        super(o);

        updateCounts(o);
    }

    /**
     * Sets only the node's own contribution: one factor for Factor, Producer or Resource, one
     * subsystem for Subsystem, and one cockpit for SimCockpit. Other element types change nothing
     * here.
     */
    private void updateCounts(Object o) {
        if (o instanceof Factor || o instanceof Producer || o instanceof Resource) {
            factorCount = 1;
            subsystemCount = 0;
        } else if (o instanceof Subsystem) {
            factorCount = 0;
            subsystemCount = 1;
        } else if (o instanceof SimCockpit) {
            cockpitCount = 1;
        }
    }

    public String toString() {
        Object userObject = getUserObject();

        if (userObject instanceof Factor) {
            Factor f = (Factor) userObject;
            // Swing labels render text that starts with <html> as HTML, so such names are quoted
            // to show them literally.
            return f.getName().startsWith("<html>") ?
                    "\"" + f.getName() + "\"" :
                    f.getName();
        }

        if (userObject instanceof Subsystem) {
            Subsystem ss = (Subsystem) userObject;
            if (ModelerSettings.isShowStatisticsData()) {
                // A subsystem node holding three factors and no nested subsystem shows "Sales
                // (3,1)", since its own subsystem counts too; the cockpit count is not shown.
                String counts = " (" + factorCount + "," + subsystemCount + ")";
                return ss.getName() + counts;
            } else {
                return ss.getName();
            }
        }

        if (userObject instanceof Scenario) {
            return I18N.get("GUI").getString("ModelElementNode.ScenarioName");
        }

        if (userObject instanceof SimCockpit) {
            return ((SimCockpit)userObject).getName();
        }

        return userObject.toString();
    }

    /**
     * Counts only the child's own element, not nodes already under the child. The walk starts at
     * this node, so it does not depend on super.add having set the child's parent.
     */
    public void add(MutableTreeNode child) {
        Object userObject = ((DefaultMutableTreeNode) child).getUserObject();

        if (userObject instanceof Factor || userObject instanceof Producer || userObject instanceof Resource) {
            addFactors(1);
        } else if (userObject instanceof Subsystem) {
            addSubsystems(1);
        } else if (userObject instanceof SimCockpit) {
            addCockpits(1);
        }

        super.add(child);
    }

    /**
     * The recursion stops at the first parent that is not a ModelElementNode, such as a plain root
     * node.
     */
    private void addFactors(int i) {
        factorCount += i;

        TreeNode parent = getParent();
        if (parent instanceof ModelElementNode) {
            ((ModelElementNode) parent).addFactors(i);
        }
    }
    private void addCockpits(int i) {
        cockpitCount += i;

        TreeNode parent = getParent();
        if (parent instanceof ModelElementNode) {
            ((ModelElementNode) parent).addCockpits(i);
        }
    }

    private void addSubsystems(int i) {
        subsystemCount += i;

        TreeNode parent = getParent();
        if (parent instanceof ModelElementNode) {
            ((ModelElementNode) parent).addSubsystems(i);
        }
    }

    public void remove(int childIndex) {
        super.remove(childIndex);
        refreshCountsUpward(this);
    }

    /**
     * Calls updateCounts for the node's own element, adds each direct child's three counts, then
     * repeats for each ModelElementNode ancestor. Every child must be a ModelElementNode, or the
     * cast fails.
     */
    private void refreshCountsUpward(ModelElementNode node) {
        Object userObject = node.getUserObject();
        node.updateCounts(userObject);

        final int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ModelElementNode child = (ModelElementNode) node.getChildAt(i);
            node.factorCount += child.factorCount;
            node.subsystemCount += child.subsystemCount;
            node.cockpitCount += child.cockpitCount;
        }

        TreeNode parent = node.getParent();
        if (parent instanceof ModelElementNode) {
            refreshCountsUpward((ModelElementNode)parent);
        }
    }

    public Icon getIcon(boolean expanded) {
        Object userObject = getUserObject();

        // The first matching check wins, so an element matching several types gets the earliest
        // icon in this order. A Factor that is not OLAP, and any type not matched, gets the broken
        // icon.
        if (userObject instanceof Subsystem || userObject instanceof Scenario) {
            return Icons.SUBSYSTEM;
        }
        if (userObject instanceof Producer) {
            return Icons.PRODUCER;
        }
        if (userObject instanceof Milestone) {
            return Icons.MILESTONE;
        }
        if (userObject instanceof NonlevelResource) {
            return Icons.NONLEVEL_RESOURCE;
        }
        if (userObject instanceof Resource) {
            return Icons.RESOURCE;
        }
        if (userObject instanceof SimCockpit) {
            return Icons.SIM_COCKPIT;
        }

        if (userObject instanceof Factor) {
            Factor f = (Factor) userObject;

            if (f.isOlap()) {
                return memberIcon;
            }
        }

        return brokenIcon;
    }

    /**
     * Two nodes are equal when their wrapped elements are equal, and hashCode follows the same
     * rule.
     */
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (this == o)
            return true;

        if (!(o instanceof ModelElementNode))
            return false;

        ModelElementNode n = (ModelElementNode) o;
        return getUserObject().equals(n.getUserObject());
    }

    public int hashCode() {
        return getUserObject().hashCode();
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked){
        this.marked = marked;
    }

    public void setColor(Color color){
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    public String getLabel() {
        return null;
    }
}
