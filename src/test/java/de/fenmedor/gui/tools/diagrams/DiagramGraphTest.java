package de.fenmedor.gui.tools.diagrams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import de.fenmedor.gui.tools.diagrams.kits.CLDKit;
import de.fenmedor.gui.tools.diagrams.kits.SFDKit;
import de.fenmedor.gui.tools.diagrams.views.FactorVertexView;
import de.fenmedor.gui.tools.diagrams.views.OvalVertexView;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Producer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.junit.Test;

/**
 * Jobs: draw a causal-loop and a stock-and-flow diagram. The diagram shows each cell with the text
 * its kit gives it: a box its factor's name, an arrow the polarity of its interaction.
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

	@Test
	public void aFactorBoxShowsItsName() {
		DiagramGraph graph = new DiagramGraph();
		graph.setKit(new CLDKit());
		Factor factor = new Factor();
		factor.setName("Population");
		Box box = new Box();
		box.setRef(factor);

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

		assertEquals("Foundation", graph.convertValueToString(new DefaultGraphCell(box)));
	}

	/** An oval vertex with a border colour is drawn as an oval: its corners stay empty. */
	@Test
	public void anOvalVertexWithABorderColourHasNoSquareFrame() {
		DiagramGraph graph = new DiagramGraph();
		graph.setKit(new CLDKit());
		OvalVertexView view = new OvalVertexView(new DefaultGraphCell());
		GraphConstants.setBorderColor(view.getAttributes(), Color.BLACK);
		GraphConstants.setBounds(view.getAttributes(), new Rectangle2D.Double(0, 0, 60, 40));
		view.update(graph.getGraphLayoutCache());

		JComponent shown = (JComponent) view.getRendererComponent(graph, false, false, false);
		shown.setSize(60, 40);
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		shown.paint(g);
		g.dispose();

		assertEquals(0, image.getRGB(0, 0));
		assertNotEquals(0, image.getRGB(30, 20));
	}
}
