package de.fenmedor.methods.graph;

import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Subsystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Graph node to visualize interaction tree.
 * 
 * @see GraphService
 */
public class GraphNode {

	private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	private GraphNode parent;
	private List children;
	private Element2 element;
	private int kind;
	private int distance;
	/**
	 * NaN marks the impact as not yet computed; getImpact caches its result here.
	 */
	private double impact = Double.NaN;
	private Interaction interaction;

	/**
	 * Create new default node that represent the graph root.
	 * 
	 * @param element
	 *            the root element
	 */
	public GraphNode(Element2 element) {
		this(element, 0);
	}

	/**
	 * Create new node that represent the graph root. A distance of 0 is
	 * implied.
	 * 
	 * @param element
	 *            the root element
	 * @param kind
	 *            the kind of tree
	 */
	public GraphNode(Element2 element, int kind) {
		this.children = new ArrayList();
		this.element = element;
		this.kind = kind;
	}

	/**
	 * Create new node for a leaf on the graph.
	 * 
	 * @param element
	 *            the leaf element
	 * @param kind
	 *            the kind of tree
	 * @param distance
	 *            the level away from root
	 * @param interaction
	 *            the interaction that connects to the parent
	 */
	public GraphNode(Element2 element, int kind, int distance,
			Interaction interaction) {
		this.children = new ArrayList();
		this.element = element;
		this.kind = kind;
		this.distance = distance;
		this.interaction = interaction;
	}

	/**
	 * Kind of tree.
	 * 
	 * @return the tree kind
	 */
	public int getKind() {
		return kind;
	}

	/**
	 * Get element for this node.
	 * 
	 * @return the element
	 */
	public Element2 getElement() {
		return element;
	}

	/**
	 * Add new child to this graph.
	 * 
	 * @param node
	 *            the new node
	 */
	public void addChild(GraphNode node) {
		children.add(node);
		node.setParent(this);
	}

	/**
	 * Iterate children nodes.
	 * 
	 * @return the nodes children iterator
	 */
	public Iterator iterateChildren() {
		return children.iterator();
	}

	/**
	 * Set parent graph node for this node.
	 * 
	 * @param parent
	 *            the parent of this node
	 */
	public void setParent(GraphNode parent) {
		this.parent = parent;
	}

	/**
	 * Get this nodes parent graph node.
	 * 
	 * @return the nodes parent
	 */
	public GraphNode getParent() {
		return parent;
	}

	/**
	 * True if element is part of this graph's tree.
	 * 
	 * @param element
	 *            to search
	 * @return the element in {@link #element} or any {@link #children}
	 */
	public boolean containsElement(Element2 element) {
		if (this.element == element)
			return true;

		Iterator i = children.iterator();
		while (i.hasNext()) {
			GraphNode child = (GraphNode) i.next();
			if (child.containsElement(element))
				return true;
		}
		return false;
	}

	/**
	 * True if element is part of this parent graph.
	 * 
	 * @param element
	 *            to search
	 * @return {@link #element} equals search value or any parent node
	 */
	public boolean hasAncestorElement(Element2 element) {
		if (this.element == element)
			return true;

		if (parent == null)
			return false;

		if (parent.hasAncestorElement(element))
			return true;
		return false;
	}

	/**
	 * Level on graph tree, where this node lives. The distance from the root is
	 * counted. Hint: a subsystem expansion is handled as one distance level
	 * always.
	 * 
	 * @return the expansion distance from root
	 */
	public int getDistance() {
		return distance;
	}

	/**
	 * The deepest (distance) node found on this graph.
	 * 
	 * @return the deepest (distance) found from this node
	 * @see #getDistance()
	 */
	public int getMaxDepth() {
		if (children.isEmpty())
			return distance;

		// Child depths are never below 0 in practice, so -1 is always replaced since children is
		// non-empty here.
		int depth = -1;
		Iterator i = children.iterator();
		while (i.hasNext()) {
			GraphNode child = (GraphNode) i.next();
			int d = child.getMaxDepth();
			depth = (d > depth ? d : depth);
		}
		return depth;
	}

	/**
	 * Get the interaction that connects this node to its parent.
	 * 
	 * @return the interaction between this node and its parent
	 */
	public Interaction getInteraction() {
		return interaction;
	}

	/**
	 * Relative impact for this node.
	 * <p>
	 * <em>Hint: this is the parental impact, iff a node represents
	 * a subsystem. It cannot be, that the subsystem affects some factor
	 * stronger than any involved factor of that subsystem.</em>
	 * </p>
	 * @return the static influence (percent)
	 */
	public double getRelativeImpact() {
		// A subsystem node without a parent fails here; only non-root subsystem nodes are
		// expected.
		if (isSubsystemNode())
			return parent.getRelativeImpact();
		else if (interaction != null)
			return interaction.getStaticImpact();
		else
			return Double.NaN;
	}

	/**
	 * Compute the absolute impact forward for the given Factor.
	 * <p>
	 * <em>Hint: this is the parental impact, iff a node represents
	 * a subsystem. It cannot be, that the subsystem affects some factor
	 * stronger than any involved factor of that subsystem.</em>
	 * </p>
	 * 
	 * @return the impact forward for that factor
	 */
	public double getImpact() {
		// Cached: once computed the value is never refreshed, even if interactions change.
		if (!Double.isNaN(impact))
			return impact;
		// A root node has full impact of 100 percent.
		impact = 100d;

		if (isSubsystemNode() && parent != null)
			// rule impacts fall
			impact = parent.getImpact();
		else if (parent != null)
			impact = parent.getImpact() / 100d * interaction.getStaticImpact();
		return impact;
	}

	/**
	 * True if this node contains a subsystem.
	 * <p>
	 * <em>Hint: subsystem may have been expanded to regular factor boxes
	 * by editor.</em>
	 * </p>
	 * @return true if element points to some subsystem
	 */
	private boolean isSubsystemNode() {
		// Both a subsystem element and a box referencing a subsystem count, so subsystem boxes
		// pass their parent's impact through unchanged.
		return element instanceof Subsystem
				|| (element instanceof Box && ((Box) element).isSubsystem());
	}

	/**
	 * Show node name.
	 */
	@Override
	public String toString() {
		if (element != null)
			return element.getName();
		else
			return super.toString();
	}
}
