/*
 * Creates JGraph views for diagram cells by handing edge and vertex creation to the DiagramKitApi
 * given to setKit, while port views keep JGraph's default. setKit must be called before the graph
 * asks for any edge or vertex view, because both methods call the kit directly.
 */
package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.gui.tools.diagrams.kits.DiagramKitApi;

import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.PortView;
import org.jgraph.graph.VertexView;

public class DiagramCellViewFactory extends DefaultCellViewFactory
{

	private DiagramKitApi kit;

	/* (non-Javadoc)
	 * @see org.jgraph.graph.DefaultCellViewFactory#createEdgeView(java.lang.Object)
	 */
	protected EdgeView createEdgeView(Object cell)
	{
		return kit.createEdgeView(cell);
	}

	/* (non-Javadoc)
	 * @see org.jgraph.graph.DefaultCellViewFactory#createVertexView(java.lang.Object)
	 */
	protected VertexView createVertexView(Object cell)
	{
		return kit.createVertexView(cell);
	}

	/* (non-Javadoc)
	 * @see org.jgraph.graph.DefaultCellViewFactory#createPortView(java.lang.Object)
	 */
	@Override
	protected PortView createPortView(Object cell)
	{

		return super.createPortView(cell);
	}

	public final void setKit(DiagramKitApi kit)
	{
		this.kit = kit;

	}

}
