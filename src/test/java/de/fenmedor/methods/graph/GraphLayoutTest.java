/*
 * Checks GraphLayout.layout on a diagram in which two causes point at one effect: the effect, as
 * start box, goes to (50, 50) and its causes to one column at x = 190, one below the other at y =
 * 50 and 150.
 */
package de.fenmedor.methods.graph;

import static org.junit.Assert.assertEquals;

import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;

import org.junit.Test;

/**
 * Job: arrange a diagram. The start box goes to the top left, its causes one column to the right,
 * one row each.
 */
public class GraphLayoutTest {

	private final Diagram diagram = new Diagram();

	private Box box(String name) {
		Factor f = new Factor();
		f.setName(name);
		Box b = new Box();
		diagram.addElement(b);
		b.setRef(f);
		return b;
	}

	/**
	 * The arrow joins the diagram before its ends are set.
	 */
	private void arrow(Box from, Box to) {
		Arrow a = new Arrow();
		diagram.addElement(a);
		a.setFrom(from);
		a.setTo(to);
	}

	@Test
	public void arrangePlacesTheCausesBesideTheStartBox() {
		Box effect = box("Effect");
		Box first = box("First");
		Box second = box("Second");
		arrow(first, effect);
		arrow(second, effect);

		// With these arguments the column step comes out as 140 (190 - 50) and the row step as 100
		// (150 - 50).
		GraphLayout.layout(effect, false, 0);

		assertEquals(50, effect.getCoord().getXpos());
		assertEquals(50, effect.getCoord().getYpos());
		assertEquals(190, first.getCoord().getXpos());
		assertEquals(50, first.getCoord().getYpos());
		assertEquals(190, second.getCoord().getXpos());
		assertEquals(150, second.getCoord().getYpos());
	}
}
