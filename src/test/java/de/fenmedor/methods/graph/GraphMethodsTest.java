/*
 * Builds factors and interactions in a bare Model and checks two graph queries.
 * GraphMethods.getConnectedComponent gathers the factors reachable from one factor over
 * interactions in either direction, and GraphUtilities.buildFactorGraph makes a tree of a factor's
 * causes by following interactions backwards, level by level.
 */
package de.fenmedor.methods.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;

import java.util.Set;

import org.junit.Test;

/**
 * The path rules of GraphMethods and GraphUtilities: what is connected to a factor and what its
 * cause tree holds.
 */
public class GraphMethodsTest {

	private final Model model = new Model();

	private Factor factor(String name) {
		Factor f = new Factor();
		f.setName(name);
		model.addElement(f);
		return f;
	}

	/**
	 * The interaction joins the model before its ends are set.
	 */
	private Interaction link(Factor from, Factor to) {
		Interaction i = new Interaction();
		model.addElement(i);
		i.setFrom(from);
		i.setTo(to);
		return i;
	}

	@Test
	public void theConnectedComponentFollowsEdgesBothWays() {
		Factor a = factor("A");
		Factor b = factor("B");
		Factor c = factor("C");
		Factor d = factor("D");
		link(a, b);
		link(c, b);
		factor("E");
		// D links only to itself and E has no links, so neither joins A's component: it holds A, B
		// through A to B, and C, reached backwards through C to B, three in all.
		link(d, d);

		Set component = new GraphMethods().getConnectedComponent(model, a, Interaction.class);

		assertTrue(component.contains(a));
		assertTrue(component.contains(b));
		assertTrue(component.contains(c));
		assertFalse(component.contains(d));
		assertEquals(3, component.size());
	}

	/** Job: the cause tree of a factor holds its causes, and their causes one level deeper. */
	@Test
	public void theCauseTreeHoldsTheCausesByDepth() {
		Factor target = factor("Target");
		Factor cause = factor("Cause");
		Factor rootCause = factor("RootCause");
		Factor effect = factor("Effect");
		link(cause, target);
		link(rootCause, cause);
		link(target, effect);

		// Effect is a consequence, not a cause, so the target has a single child; Target counts as
		// depth 1, Cause as 2 and RootCause as 3, so the argument 2 reaches two levels below the
		// target.
		TreeNode2 tree = GraphUtilities.buildFactorGraph(target, 2);

		assertEquals(target, tree.getElement());
		java.util.Iterator children = tree.childIterator();
		TreeNode2 first = (TreeNode2) children.next();
		assertEquals(cause, first.getElement());
		assertFalse(children.hasNext());
		TreeNode2 second = (TreeNode2) first.childIterator().next();
		assertEquals(rootCause, second.getElement());
		assertEquals(3, second.getDepth());
	}
}
