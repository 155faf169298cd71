/*
 * Builds small models of factors and interactions and checks which cycles LoopAnalysis reports as
 * feedback loops, through three entries: filterElements over all of a model's interactions,
 * findElementsOf for loops through one factor, and findBoxesOfDiagram for the loops among a
 * diagram's boxes. Each loop comes back as an IPath, checked for being closed, for its edge count
 * and for holding a given interaction.
 */
package de.fenmedor.methods.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Scenario;

import java.util.List;

import org.junit.Test;

/**
 * The loop rules of LoopAnalysis: which cycles of a model's interactions count as feedback loops.
 */
public class LoopAnalysisTest {

	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty model and its
	 * own analysis.
	 */
	private final Model model = new Model();
	private final LoopAnalysis analysis = new LoopAnalysis();

	private Factor factor(String name) {
		Factor f = new Factor();
		f.setName(name);
		model.addElement(f);
		return f;
	}

	private Interaction link(Factor from, Factor to) {
		Interaction i = new Interaction();
		model.addElement(i);
		i.setFrom(from);
		i.setTo(to);
		return i;
	}

	/**
	 * Hands every interaction of the model to the analysis at once.
	 */
	private List loops() {
		return analysis.filterElements(model.getElementsByClass(Interaction.class));
	}

	/** Job: the loop analysis finds both feedback loops of a diagram with two loops. */
	@Test
	public void findsTheTwoLoopsOfAModel() {
		Factor a = factor("A");
		Factor b = factor("B");
		Factor c = factor("C");
		link(a, b);
		link(b, a);
		link(b, c);
		// A and B close one loop and B and C another; the walk that passes through all three
		// factors is not counted as a third loop.
		link(c, b);

		List loops = loops();

		assertEquals(2, loops.size());
		for (int i = 0; i < loops.size(); i++) {
			IPath loop = (IPath) loops.get(i);
			assertTrue(loop.isClosed());
			assertEquals(2, loop.getEdges().size());
		}
	}

	@Test
	public void aCycleCountsOnceNotOncePerFactor() {
		Factor a = factor("A");
		Factor b = factor("B");
		Factor c = factor("C");
		link(a, b);
		link(b, c);
		// One triangle, reported once rather than once from each of its three factors.
		link(c, a);

		List loops = loops();

		assertEquals(1, loops.size());
		assertEquals(3, ((IPath) loops.get(0)).getEdges().size());
	}

	@Test
	public void aChainIsNoLoop() {
		Factor a = factor("A");
		Factor b = factor("B");
		Factor c = factor("C");
		link(a, b);
		link(b, c);

		assertTrue(loops().isEmpty());
	}

	@Test
	public void derivedInteractionsCloseNoLoop() {
		Factor a = factor("A");
		Factor b = factor("B");
		link(a, b);
		// Marked as derived, the interaction from B back to A no longer closes the loop.
		link(b, a).setType("derived");

		assertTrue(loops().isEmpty());
	}

	@Test
	public void onlyLoopsThroughTheGivenFactorAreKept() {
		Factor a = factor("A");
		Factor b = factor("B");
		Factor c = factor("C");
		Factor d = factor("D");
		Interaction ab = link(a, b);
		link(b, a);
		link(c, d);
		link(d, c);

		// The loop between C and D does not pass through A, so it is dropped.
		List loops = analysis.findElementsOf(model, a, Interaction.class);

		assertEquals(1, loops.size());
		assertTrue(((IPath) loops.get(0)).getEdges().contains(ab));
	}

	/**
	 * Job: the loops shown on a diagram (View > Show all loops) are the loops among the factors the
	 * diagram has boxes for.
	 */
	@Test
	public void theLoopsOfADiagramAreThoseAmongItsBoxes() {
		Scenario scenario = new Scenario();
		scenario.addElement(model);
		Diagram diagram = new Diagram();
		scenario.addElement(diagram);
		diagram.setRef(model);
		Factor a = factor("A");
		Factor b = factor("B");
		Factor c = factor("C");
		Factor outside = factor("Outside");
		Interaction ab = link(a, b);
		link(b, a);
		link(b, c);
		link(c, b);
		// C and Outside close a loop of their own, but Outside has no box in the diagram, so that
		// loop is not counted.
		link(c, outside);
		link(outside, c);
		for (Factor f : new Factor[] { a, b, c }) {
			Box box = new Box();
			diagram.addElement(box);
			box.setRef(f);
		}

		// With null the diagram's loops are A and B, and B and C; passing A keeps only the first.
		assertEquals(2, analysis.findBoxesOfDiagram(diagram, null).size());
		List throughA = analysis.findBoxesOfDiagram(diagram, a);
		assertEquals(1, throughA.size());
		assertTrue(((IPath) throughA.get(0)).getEdges().contains(ab));
	}
}
