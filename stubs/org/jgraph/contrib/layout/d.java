// Stand-in for the JGraph layout add-on (org.jgraph.contrib.layout; the tree layout under the name its callers import): not served from Maven Central; only the members this program calls.
package org.jgraph.contrib.layout;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingConstants;

import org.jgraph.JGraph;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;
import org.jgraph.layout.JGraphLayoutAlgorithm;

/**
 * Tree layout: places the tree grown from each root cell level by level. Edges are followed in
 * both directions; a cell already placed is not placed again.
 * d(int) level distance, c(int) node distance, a(int) alignment of a parent over its children
 * (SwingConstants.WEST: above its first child, else centred), b(int) orientation (0: levels go
 * down, else levels go right), a() forgets the previous run, a(graph, keepRoot, roots) lays out.
 */
public class d extends JGraphLayoutAlgorithm {

	private int levelDistance = 30;
	private int nodeDistance = 20;
	private int alignment = SwingConstants.CENTER;
	private int orientation = 0;
	private final Map placed = new HashMap();

	public void d(int levelDistance) {
		this.levelDistance = levelDistance;
	}

	public void c(int nodeDistance) {
		this.nodeDistance = nodeDistance;
	}

	public void a(int alignment) {
		this.alignment = alignment;
	}

	public void b(int orientation) {
		this.orientation = orientation;
	}

	/** Forgets the cells placed by the previous run. */
	public void a() {
		placed.clear();
	}

	public void run(JGraph graph, Object[] cells, int arg) {
		a(graph, false, cells);
	}

	/**
	 * Lays out the trees grown from roots, or from the selected cells where roots is null (the
	 * first root of the model where nothing is selected). keepRoot leaves each root where it is;
	 * otherwise the first tree starts at the graph's top left corner.
	 */
	public void a(JGraph graph, boolean keepRoot, Object[] roots) {
		GraphModel model = graph.getModel();
		if (roots == null) {
			roots = graph.getSelectionCells();
		}
		if ((roots == null || roots.length == 0) && model.getRootCount() > 0) {
			roots = new Object[] { model.getRootAt(0) };
		}
		if (roots == null) {
			return;
		}
		Set visited = new HashSet();
		Map nested = new Hashtable();
		double offset = nodeDistance;
		for (int i = 0; i < roots.length; i++) {
			Object root = roots[i];
			if (model.isEdge(root) || model.isPort(root) || visited.contains(root)) {
				continue;
			}
			Node tree = grow(graph, model, root, visited);
			measure(tree);
			Rectangle2D rb = graph.getCellBounds(root);
			double startLevel = levelDistance;
			double start = offset;
			if (keepRoot && rb != null) {
				startLevel = orientation == 0 ? rb.getY() : rb.getX();
				start = (orientation == 0 ? rb.getX() : rb.getY()) - (tree.parentPos(alignment));
			}
			place(tree, start, startLevel, nested);
			offset = start + tree.extent + nodeDistance;
		}
		if (!nested.isEmpty()) {
			graph.getGraphLayoutCache().edit(nested, null, null, null);
		}
	}

	private Node grow(JGraph graph, GraphModel model, Object root, Set visited) {
		Node top = new Node(root, graph.getCellBounds(root));
		visited.add(root);
		List queue = new ArrayList();
		queue.add(top);
		while (!queue.isEmpty()) {
			Node n = (Node) queue.remove(0);
			Object[] edges = DefaultGraphModel.getEdges(model, new Object[] { n.cell }).toArray();
			for (int i = 0; i < edges.length; i++) {
				Object src = DefaultGraphModel.getSourceVertex(model, edges[i]);
				Object tgt = DefaultGraphModel.getTargetVertex(model, edges[i]);
				Object other = (src == n.cell) ? tgt : src;
				if (other == null || visited.contains(other)) {
					continue;
				}
				visited.add(other);
				Node child = new Node(other, graph.getCellBounds(other));
				n.children.add(child);
				queue.add(child);
			}
			// Children keep their present order across the levels.
			Collections.sort(n.children, new Comparator() {
				public int compare(Object o1, Object o2) {
					return Double.compare(((Node) o1).across(), ((Node) o2).across());
				}
			});
		}
		return top;
	}

	private void measure(Node n) {
		double childExtent = 0;
		for (Iterator it = n.children.iterator(); it.hasNext();) {
			Node c = (Node) it.next();
			measure(c);
			childExtent += c.extent + (childExtent > 0 ? nodeDistance : 0);
		}
		n.extent = Math.max(n.width(orientation), childExtent);
	}

	private void place(Node n, double start, double level, Map nested) {
		double pos = start + n.parentPos(alignment);
		Rectangle2D b = n.bounds;
		double w = b == null ? 0 : b.getWidth();
		double h = b == null ? 0 : b.getHeight();
		AttributeMap attrs = new AttributeMap();
		Rectangle2D nb = orientation == 0 ? new Rectangle2D.Double(pos, level, w, h)
				: new Rectangle2D.Double(level, pos, w, h);
		GraphConstants.setBounds(attrs, nb);
		nested.put(n.cell, attrs);
		placed.put(n.cell, nb);
		double next = level + (orientation == 0 ? h : w) + levelDistance;
		double childStart = start + (n.extent - n.childExtent()) / 2;
		if (alignment == SwingConstants.WEST) {
			childStart = start;
		}
		for (Iterator it = n.children.iterator(); it.hasNext();) {
			Node c = (Node) it.next();
			place(c, childStart, next, nested);
			childStart += c.extent + nodeDistance;
		}
	}

	private class Node {
		final Object cell;
		final Rectangle2D bounds;
		final List children = new ArrayList();
		double extent;

		Node(Object cell, Rectangle2D bounds) {
			this.cell = cell;
			this.bounds = bounds;
		}

		double across() {
			if (bounds == null) {
				return 0;
			}
			return orientation == 0 ? bounds.getX() : bounds.getY();
		}

		double width(int orient) {
			if (bounds == null) {
				return 0;
			}
			return orient == 0 ? bounds.getWidth() : bounds.getHeight();
		}

		double childExtent() {
			double e = 0;
			for (Iterator it = children.iterator(); it.hasNext();) {
				e += ((Node) it.next()).extent + (e > 0 ? nodeDistance : 0);
			}
			return e;
		}

		/** Position of this node within its extent. */
		double parentPos(int align) {
			if (align == SwingConstants.WEST) {
				return 0;
			}
			return (extent - width(orientation)) / 2;
		}
	}
}
