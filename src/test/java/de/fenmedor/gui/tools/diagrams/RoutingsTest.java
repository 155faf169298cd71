/*
 * Builds a bare JGraph with two 40x20 boxes on the same row, joined through ports by an edge that
 * has four points and angular routing. It then checks the points that the edge view holds after
 * the insert.
 */
package de.fenmedor.gui.tools.diagrams;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

import org.jgraph.JGraph;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphConstants;
import org.junit.Test;

/** Job: a right-angled arrow (as a flow of a stock-and-flow diagram) with bends the user added. */
public class RoutingsTest {

	/** Boxes on one line: the arrow keeps one bend halfway and ends at the target's border. */
	@Test
	public void anArrowWithTwoBendsBetweenBoxesOnOneLineIsRouted() {
		// The source spans x 0..40 and the target x 200..240, both at y 0..20, so their centre
		// line is y 10.
		DefaultGraphCell source = new DefaultGraphCell("source");
		DefaultGraphCell target = new DefaultGraphCell("target");
		GraphConstants.setBounds(source.getAttributes(), new Rectangle(0, 0, 40, 20));
		GraphConstants.setBounds(target.getAttributes(), new Rectangle(200, 0, 40, 20));
		DefaultPort sourcePort = new DefaultPort();
		DefaultPort targetPort = new DefaultPort();
		source.add(sourcePort);
		target.add(targetPort);
		DefaultEdge edge = new DefaultEdge();
		// All four points lie on y 10. The two middle points are the bends the user added.
		GraphConstants.setPoints(edge.getAttributes(), new ArrayList<Object>(Arrays.asList(
				new Point(20, 10), new Point(80, 10), new Point(150, 10), new Point(220, 10))));
		GraphConstants.setRouting(edge.getAttributes(), Routings.angularRouting);
		ConnectionSet cs = new ConnectionSet();
		cs.connect(edge, sourcePort, targetPort);
		JGraph graph = new JGraph(new DefaultGraphModel());
		// The layout cache creates the edge's view during this insert, and the routing sets the
		// view's points.
		graph.getGraphLayoutCache().insert(new Object[] { source, target, edge }, null, cs, null, null);

		EdgeView view = (EdgeView) graph.getGraphLayoutCache().getMapping(edge, false);
		// Three points remain. The middle one, (110, 10), is halfway between the first point's x
		// 20 and the target's left border at x 200. The last one, (200, 10), is on that border.
		assertEquals(3, view.getPointCount());
		assertEquals(new Point(110, 10), view.getPoint(1));
		assertEquals(new Point(200, 10), view.getPoint(2));
	}
}
