// Stand-in for the JGraph layout add-on (org.jgraph.layout): not served from Maven Central; only the members this program calls.
package org.jgraph.layout;

import org.jgraph.JGraph;

/**
 * Base of a layout that moves the cells of a graph.
 */
public abstract class JGraphLayoutAlgorithm {

	/**
	 * Lays out the given cells of the graph (all roots where cells is null).
	 */
	public abstract void run(JGraph graph, Object[] cells, int arg);

	public void run(JGraph graph, Object[] cells) {
		run(graph, cells, 0);
	}
}
