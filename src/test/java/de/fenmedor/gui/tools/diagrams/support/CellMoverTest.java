/*
 * Tests keyboard moves of diagram cells on a JGraph backed by a default model. Each test inserts
 * 80-by-40 box cells through the layout cache, selects one of them, calls CellMover, and then
 * reads the x coordinate back from the cell's bounds attributes.
 */
package de.fenmedor.gui.tools.diagrams.support;

import static org.junit.Assert.assertEquals;

import de.fenmedor.model.elems.Box;

import java.awt.geom.Rectangle2D;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.GraphConstants;

import org.junit.Test;

/**
 * Job: move boxes of a diagram with the keyboard. Only the selected boxes move, and none leaves
 * the visible area.
 */
public class CellMoverTest {

	/**
	 * JUnit creates a new instance for each test method, so every test starts with its own empty
	 * graph.
	 */
	private final JGraph graph = new JGraph(new DefaultGraphModel());

	private DefaultGraphCell boxCell(double x, double y) {
		DefaultGraphCell cell = new DefaultGraphCell(new Box());
		GraphConstants.setBounds(cell.getAttributes(), new Rectangle2D.Double(x, y, 80, 40));
		// Inserting through the layout cache puts the cell into the graph's model, which
		// setSelectionCell needs before it can select the cell.
		graph.getGraphLayoutCache().insert(cell);
		return cell;
	}

	private double x(DefaultGraphCell cell) {
		return GraphConstants.getBounds(cell.getAttributes()).getX();
	}

	@Test
	public void movesTheSelectedBoxesOnly() {
		DefaultGraphCell moved = boxCell(100, 100);
		DefaultGraphCell kept = boxCell(300, 100);
		graph.setSelectionCell(moved);

		new CellMover(graph).moveRight(20);

		// The selected cell moves from 100 + 20 = 120, and the unselected one keeps its x of 300.
		assertEquals(120, x(moved), 0);
		assertEquals(300, x(kept), 0);
	}

	@Test
	public void aBoxAtTheEdgeStaysInside() {
		DefaultGraphCell cell = boxCell(10, 100);
		graph.setSelectionCell(cell);

		new CellMover(graph).moveLeft(20);

		// Moving 20 to the left from x = 10 would reach -10. The box instead keeps its x of 10; it
		// is not stopped at 0.
		assertEquals(10, x(cell), 0);
	}
}
