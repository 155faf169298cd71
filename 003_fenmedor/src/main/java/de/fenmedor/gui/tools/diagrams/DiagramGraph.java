package de.fenmedor.gui.tools.diagrams;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphModel;

/**
 * The graph component that shows a diagram.
 */
public class DiagramGraph extends JGraph {

	private IDiagramControl control;

	public DiagramGraph() {
		super(new DefaultGraphModel());
	}

	public DiagramGraph(IDiagramControl control) {
		this();
		this.control = control;
	}
}
