package de.fenmedor.methods.graph;

import de.fenmedor.model.elems.Factor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Impacts on a factor from the factors that reach it.
 */
public final class GraphUtil {

	private GraphUtil() {
	}

	/**
	 * Maps every factor of the cause tree of factor to the value it carries to factor (100 at the
	 * factor itself, scaled by impact and polarity along the way); where a factor is reached on
	 * several ways, the strongest counts.
	 */
	public static Map getImpacts(Factor factor) {
		// The keys are the tree nodes' elements and the values are Doubles.
		Map impacts = new HashMap();
		collect(GraphUtilities.buildFactorGraph(factor, 2), impacts);
		return impacts;
	}

	private static void collect(TreeNode2 node, Map impacts) {
		for (Iterator it = node.childIterator(); it.hasNext();) {
			TreeNode2 child = (TreeNode2) it.next();
			double value = child.getCumulativeValue();
			Double known = (Double) impacts.get(child.getElement());
			// Magnitude decides, so a later -80 replaces a known 50, while a later 30 leaves it in
			// place.
			if (known == null || Math.abs(value) > Math.abs(known.doubleValue())) {
				impacts.put(child.getElement(), Double.valueOf(value));
			}
			// Recursing after recording reaches every depth of the tree.
			collect(child, impacts);
		}
	}
}
