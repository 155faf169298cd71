package de.fenmedor.gui.tools.diagrams;

import static org.junit.Assert.assertEquals;

import de.fenmedor.gui.tools.diagrams.kits.CLDKit;
import de.fenmedor.gui.tools.diagrams.kits.SFDKit;
import de.fenmedor.gui.tools.diagrams.views.FactorVertexView;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Producer;

import javax.swing.JLabel;

import org.jgraph.graph.DefaultGraphCell;
import org.junit.Test;

/**
 * Jobs: draw a causal-loop and a stock-and-flow diagram. The diagram shows each cell with the text
 * its kit gives it: a box its factor's name, an arrow the polarity of its interaction.
 */
public class DiagramGraphTest {

	/**
	 * The stock-and-flow kit labels an arrow with its interaction's polarity symbol, and polarity
	 * -1 gives negativeSymbol.
	 */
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

	@Test
	public void aFactorBoxShowsItsName() {
		DiagramGraph graph = new DiagramGraph();
		graph.setKit(new CLDKit());
		Factor factor = new Factor();
		factor.setName("Population");
		Box box = new Box();
		box.setRef(factor);

		// A factor box is drawn through FactorVertexView's renderer, which is a JLabel here. The
		// text is trimmed because only the name is compared.
		JLabel shown = (JLabel) new FactorVertexView(new DefaultGraphCell(box))
				.getRendererComponent(graph, false, false, false);

		assertEquals("Population", shown.getText().trim());
	}

	/** A box of a producer (as an imported project plan has) shows the producer's name. */
	@Test
	public void aProducerBoxShowsItsName() {
		DiagramGraph graph = new DiagramGraph();
		graph.setKit(new CLDKit());
		Producer producer = new Producer();
		producer.setName("Foundation");
		Box box = new Box();
		box.setRef(producer);

		// For a producer box the graph's text alone must give the name.
		assertEquals("Foundation", graph.convertValueToString(new DefaultGraphCell(box)));
	}
}
