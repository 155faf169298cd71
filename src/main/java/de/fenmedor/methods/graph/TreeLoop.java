/*
 * Records the nodes of one loop in a tree, in the order they are added, and derives facts about
 * the loop from them. The start element is the from side of the first interaction that is added.
 * Polarity is the product of the signs of all interactions. The indirect flag and the lowest value
 * are only stored here and are set from outside. toLoopString prints the loop closed back on its
 * first element.
 */
package de.fenmedor.methods.graph;

import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TreeLoop {

    private static final Level LOG_LEVEL = Level.FINE;

    private Logger logger = Logger.getLogger(getClass().getPackage().getName());

    private List nodes;

    private boolean indirect = false;
    private Element2 startFactor = null;
    /**
     * Stays 1 until setLowestValue is called.
     */
    private double lowestValue = 1;

    public TreeLoop() {
        nodes = new ArrayList();
    }

    public void addNode(TreeNode2 tn) {
        nodes.add(tn);
        // Only the first node that has an interaction sets the start element; nodes added later
        // never change it.
        if (startFactor == null) {
            Interaction ia = tn.getInteraction();
            if (ia != null) {
                startFactor = ia.getFrom();
                logger.log(LOG_LEVEL, "We found start factor "
                        + startFactor);
            }
        }
    }

    public List getNodes() {
        return nodes;
    }

    public boolean containsFactor(Factor factor) {
        List nodes = getNodes();
        for (int i = 0; i < nodes.size(); i++) {
            TreeNode2 curNode = (TreeNode2) nodes.get(i);
            // A null factor never matches, and a node matches when its element equals the factor.
            if (factor != null && factor.equals(curNode.getElement()))
                return true;
        }
        return false;
    }

    public Element2 getStartElement() {
        return startFactor;
    }
    
    public void setIndirect(boolean indirect) {
        this.indirect = indirect;
    }

    public boolean isIndirect() {
        return indirect;
    }

    // Negative xor negative = positive
    // Negative xor positive = negative
    // Positive xor positive = positive

    public int getPolarity() {

        boolean polarity = false;
        logger.log(LOG_LEVEL, "--------------------------");
        for (int i = 0; i < nodes.size(); i++) {
            TreeNode2 node = (TreeNode2) nodes.get(i);
            Interaction ia = node.getInteraction();
            logger.log(LOG_LEVEL, "ia = " + ia);
            if (ia != null) {
            	// XOR over isNegative: an odd number of negative interactions gives -1 and an even
            	// number gives 1; for example, two negatives give 1. Nodes without an interaction
            	// are skipped.
            	polarity ^= ia.isNegative();
                logger.log(LOG_LEVEL, "isNegative = " + polarity);
            }
        }

        return (polarity ? -1 : 1);
    }

    public double getLowestIndirectValue() {
        logger.fine("TreeLoop.getLowestIndirectLoopVal: nextTreeLoop = " + this + ", "
                + lowestValue);
        return lowestValue;
    }
    
    public void setLowestValue(double value) {
        lowestValue = value;
    }

    public String toLoopString() {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < nodes.size(); i++) {
            TreeNode2 node = (TreeNode2) nodes.get(i);
            Element2 fact = node.getElement();
            result.append(fact.getName());
            result.append("->");
        }
        // The first name is repeated to close the loop: nodes A and B give "A->B->A", and an empty
        // loop gives "".
        if (nodes.size() >= 1)
            result.append(((TreeNode2) nodes.get(0)).getElement().getName());
        return result.toString();
    }

}
