package de.fenmedor.methods.graph;

import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Subsystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Node of a causal tree over model elements.
 */
public class TreeNode2 {

    /** Number of nodes created with the full constructor since the last reset. */
    public static int nodeCount = 0;

    /**
     * Per-instance logger; node creation is traced at FINE.
     */
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());

    private List children;
    private TreeNode2 parent;

    private Element2 element;
    private int direction;
    private double cachedValue = Double.NaN;
    private Interaction interaction;
    private List loops;
    /**
     * -1 for nodes made by the short constructors.
     */
    private final int treeDepth;

    /**
     * Creates a root node.
     * 
     * @param element
     */
    public TreeNode2(Element2 element) {
        this(element, 0);
    }

    /**
     * Creates a root node.
     * 
     * @param element
     */
    public TreeNode2(Element2 element, int direction) {
        children = new ArrayList();
        this.element = element;
        this.direction = direction;
        treeDepth = -1;
    }

    /**
     * Self-explanatory.
     * 
     * @param element
     * @param direction
     * @param treeDepth
     * @param interaction
     */
    public TreeNode2(Element2 element, int direction, int treeDepth,
        Interaction interaction) {
        // Only this constructor counts nodes and creates the loops list; for the other
        // constructors getLoops returns null and addLoop fails.
        nodeCount++;
        loops = new ArrayList();
        children = new ArrayList();
        this.element = element;
        this.direction = direction;
        this.treeDepth = treeDepth;
        this.interaction = interaction;
        logger.log(Level.FINE, "-------instancecount = " + nodeCount);
        logger.log(Level.FINE, "Treedepth = " + treeDepth
                + ", " + element);
    }

    public boolean isRoot() {
        return parent == null;
    }

    /**
     * Returns the direction of the tree (2: input, 1: output).
     * 
     * @return
     */
    public int getDirection() {
        return direction;
    }

    public Element2 getElement() {
        return element;
    }

    public void addChild(TreeNode2 newNode) {
        children.add(newNode);
        newNode.setParent(this);
    }

    public Iterator childIterator() {
        return children.iterator();
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public void setParent(TreeNode2 newParent) {
        parent = newParent;
    }
    
    public TreeNode2 getParent() {
        return parent;
    }
    
    /**
     * Returns the child of the root on this node's path, not the root itself; the root returns
     * itself.
     */
    public TreeNode2 getRoot() {
    	TreeNode2 parent = this.getParent();
    	TreeNode2 node = this;
    	while (parent != null && !parent.isRoot()) {
    		node = parent;
    		parent = parent.getParent();
    	}
    	return(node);
    }

    /**
     * Checks if the given model element can be found in this tree node or
     * among its descendants.
     * 
     * @param element
     * @return
     */
    public boolean containsElement(Element2 element) {
        if (this.element == element)
            return true;
        for (Iterator it = children.iterator(); it.hasNext();) {
            TreeNode2 next = (TreeNode2) it.next();
            if (next.containsElement(element))
                return true;
        }
        return false;
    }

    /**
     * Walks up to the root to detect a matching element. Unless prune is set,
     * an element with the same ref also matches.
     * 
     * @param edge
     * @param prune
     * @return
     */
    public boolean containsElementOnPath(Element2 edge, boolean prune) {
        if (element == edge)
            return true;
        // Compares refs by identity; two elements without a ref (both null) also count as a match.
        if ((!prune && (element.getProperty("ref") == edge.getProperty("ref"))))
            return true;

        if (parent == null)
            return false;

        if (parent.containsElementOnPath(edge, prune))
            return true;

        return false;
    }

    public int getDepth() {
        return treeDepth;
    }

    /**
     * This is the depth at the deepest leaf.
     * 
     * @return
     */
    public int getMaxDepth() {
        if (children.isEmpty()) {
            return treeDepth;
        }

        // Children at depth -1 leave the maximum at -1.
        int curmaxdepth = -1;

        for (Iterator it = children.iterator(); it.hasNext();) {
            TreeNode2 next = (TreeNode2) it.next();

            int childdepth = next.getMaxDepth();
            if (childdepth > curmaxdepth) {
                curmaxdepth = childdepth;
            }
        }

        return curmaxdepth;
    }
    
    public Interaction getInteraction() {
        return interaction;
    }

    /**
     * Returns the static impact (percent) of this node's interaction, NaN if there is none.
     * Subsystem nodes delegate to their parent.
     */
    public double getRelativeImpact() {
        if (isSubsystemNode() && parent != null) {
            return parent.getRelativeImpact();
        }
        if (interaction != null) {
            return interaction.getStaticImpact();
        }
        return Double.NaN;
    }

    /**
     * Returns the static delay impact of this node's interaction, NaN if there
     * is none. Subsystem nodes delegate to their parent.
     * @return
     */
    public double getImpact() {
        if (isSubsystemNode() && parent != null) {
            // A subsystem root has no parent and falls through to its own interaction.
            return parent.getImpact();
        }

        if (interaction != null) {
            double impact = interaction.getStaticDelayImpact();
            logger.fine("Tree.getImpact(): " + this + ", " + impact);
            return impact;
        } else {
            return Double.NaN;
        }
    }

    /**
     * Returns the value carried from the root (100.0) down to this node,
     * scaled by the impact and polarity of each interaction on the way.
     * @return
     */
    public double getCumulativeValue() {
        // NaN marks "not computed"; a value that works out to NaN is computed again each call.
        if (!Double.isNaN(cachedValue))
            return cachedValue;
        // The root carries 100. Example: parent 100, impact 40, negative polarity gives
        // 100/100*40*-1 = -40.
        cachedValue = 100.0d;
        // subsystems are distributors, no effect - they redistribute the value
        // we transported in
        if (isSubsystemNode() && parent != null) {
            cachedValue = parent.getCumulativeValue();
        } else if (parent != null) {

            // A non-subsystem child always has an interaction from the full constructor; a null
            // one here would fail.
            int negate = (interaction.getPolarity() < 0) ? -1 : 1;

            cachedValue = parent.getCumulativeValue() / 100.0d * interaction.getStaticDelayImpact() * negate;
        }

        return cachedValue;
    }

    /**
     * True if the element is a {@link Subsystem Subsystem} or a
     * {@link Box Box} showing a subsystem.
     * @return
     */
    private boolean isSubsystemNode() {
        return element instanceof Subsystem
                || (element instanceof Box && ((Box) element)
                        .isSubsystem());
    }

    public String toPathString() {
        if (this.element != null) {
            StringBuffer result = new StringBuffer(element.getName());
            TreeNode2 parent = this.getParent();

            while (parent != null) {
                result.append(" --> " + parent.element.getName());
                parent = parent.getParent();
            }

            return result.toString();
        }
        // Without an element the default Object string is used.
        return super.toString();
    }

    /**
     * In java.lang.Object this is defined in terms of the identical reference. Not here.
     * @param other
     * @return
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        // Equality relies on toString, which is not overridden, so this behaves like identity;
        // hashCode is not overridden either.
        return toString().equals(other.toString());
    }

    public List getLoops() {
        return loops;
    }

    public void addLoop(TreeLoop treeLoop) {
        loops.add(treeLoop);
    }

}
