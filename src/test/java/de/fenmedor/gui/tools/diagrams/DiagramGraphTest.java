package de.fenmedor.gui.tools.diagrams;

import static org.junit.Assert.assertEquals;

import de.fenmedor.gui.tools.diagrams.kits.SFDKit;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Interaction;

import org.jgraph.graph.DefaultGraphCell;
import org.junit.Test;

/**
 * Job: draw a stock-and-flow diagram. The diagram shows each arrow with the text its kit gives it:
 * the polarity of the arrow's interaction.
 */
public class DiagramGraphTest {

	@Test
	public void anArrowShowsItsPolarity() {
		DiagramGraph graph = new DiagramGraph();
		graph.setKit(new SFDKit());
		Interaction interaction = new Interaction();
		interaction.setPolarity(-1);
		Arrow arrow = new Arrow();
		arrow.setRef(interaction);

		assertEquals(Interaction.negativeSymbol, graph.convertValueToString(new DefaultGraphCell(arrow)));
	}
}
