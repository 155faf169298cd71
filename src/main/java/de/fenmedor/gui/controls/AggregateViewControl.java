/*
 * Draws a read-only diagram of an aggregate's factors and the interactions between them, and turns
 * a click on a drawn factor into a new box in the model. setAbstraction stores the aggregate and
 * rebuilds a jgraph model: createModel places each factor of the aggregate as a box, then
 * insertInteraction draws an edge for each of its causes and dependencies, adding a bordered box
 * for an end factor not drawn yet. insertBox and insertInteraction share a layout cursor in
 * lastRow, column and currentX, and a map from each factor to its cell that edges use to find
 * their ports.
 */
package de.fenmedor.gui.controls;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.DiagramGraph;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.diagrams.kits.CLDKit;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;

/**
 * Description: The diagram view of an aggregate
 */
public class AggregateViewControl extends AbstractControl
{
	/** Logger */
	private Logger											logger		= Logger.getLogger(this.getClass().getPackage().getName());

	/**
	 * Receives the boxes added by clicks and supplies the project's box font size.
	 */
	private ScreenState2									guiContext;

	private Aggregate										aggregate;

	/** The panel containing the diagram */
	private final JPanel									presentation;

	private DiagramGraph									diagramGraph;
	private GraphModel										graphModel;
	private JScrollPane										graphScroll;

	/**
	 * Layout cursor: lastRow and column track where the last box went and currentX the x of the
	 * last box in the current factor's run; the values carry over between createModel calls, and
	 * only currentX is reset for each factor.
	 */
	int														lastRow		= 0;
	int														column		= -1;
	int														currentX	= -1;

	/**
	 * Constructor
	 * 
	 * @param guiContext the models screen state
	 */
	public AggregateViewControl(ScreenState2 guiContext)
	{
		super();
		this.guiContext = guiContext;
		this.presentation = createPresentation();
	}

	/**
	 * Creates the presentation for the frame
	 * 
	 * @return the panel with the scrollable diagram
	 */
	private final JPanel createPresentation()
	{
		JPanel pres = new JPanel(new BorderLayout());
		graphScroll = createGraphPanel();
		pres.add(BorderLayout.CENTER, graphScroll);
		return pres;
	}

	private JScrollPane createGraphPanel()
	{
		diagramGraph = new DiagramGraph();
		diagramGraph.setKit(new CLDKit());
		diagramGraph.setAntiAliased(true);

		// The graph is display-only; clicks are handled by the listener below rather than by
		// editing.
		diagramGraph.setEditable(false);

		diagramGraph.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// a click on a factor adds a box referencing it to the project
		diagramGraph.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				DefaultGraphCell cell = (DefaultGraphCell) diagramGraph.getFirstCellForLocation(evt.getX(), evt.getY());
				if (cell != null)
				{
					Object obj = cell.getUserObject();
					// Each click on a factor cell adds another Box, so two clicks on the same
					// factor add two boxes; cells whose user object is not a Factor are ignored.
					if (obj != null && obj instanceof Factor)
					{
						Factor factor = (Factor) obj;

						Box box = new Box();
						box.setStorage(factor.getStorage());
						box.setRef(factor);

						guiContext.addModelElement(box);
					}
				}
			}
		});
		return new JScrollPane(diagramGraph);
	}

	/* (non-Javadoc)
	 * @see de.fenmedor.gui.controls.Control#dispose()
	 */
	public void dispose()
	{

	}

	/* (non-Javadoc)
	 * @see de.fenmedor.gui.controls.Control#getAbstraction()
	 */
	public Object getAbstraction()
	{
		return aggregate;
	}

	/* (non-Javadoc)
	 * @see de.fenmedor.gui.controls.Control#getPresentation()
	 */
	public JComponent getPresentation()
	{
		return presentation;
	}

	/* (non-Javadoc)
	 * @see de.fenmedor.gui.controls.Control#refresh(java.lang.Object)
	 */
	public void refresh(Object property)
	{
		// The property is ignored; the whole panel is laid out and repainted again.
		this.presentation.revalidate();
		this.presentation.repaint();
	}

	public void setAbstraction(Object abstraction)
	{
		// Expects an Aggregate, as the cast requires; the diagram is rebuilt from scratch on every
		// call.
		this.aggregate = (Aggregate) abstraction;
		showDiagram();
	}

	/**
	 * Draws the diagram
	 * 
	 */
	private void showDiagram()
	{
		// The new model replaces the old one whole, so nothing drawn for an earlier aggregate
		// remains.
		graphModel = createModel();
		diagramGraph.setModel(graphModel);
		if (graphModel.getRootCount() > 0)
			diagramGraph.setSelectionCell(graphModel.getRootAt(0));
		diagramGraph.getSelectionModel().clearSelection();
	}

	private GraphModel createModel()
	{
		DefaultGraphModel model = new DefaultGraphModel();

		List factors = aggregate.getElementsByClass(Factor.class);
		// Filled by insertBox and read by insertInteraction to find the cell, and so the port, for
		// each end of an edge.
		Map factormapping = new HashMap(); // <Factor,Cell>

		for (int i = 0; i < factors.size(); i++)
		{
			// Each factor starts a new run, so its linked boxes are placed from its own main box.
			currentX = -1;
			Factor factor = (Factor) factors.get(i);
			// The factor's own box goes in before its interactions, so it is already mapped when
			// its edges are drawn.
			insertBox(factor, i, model, factormapping, true);

			/* Insert causing factors. */
			List causees = factor.getCauses();
			for (int j = 0; j < causees.size(); j++)
			{
				Interaction interaction = (Interaction) causees.get(j);
				insertInteraction(interaction, false, model, factormapping);
			}

			/* Insert dependent factors. */
			List dependents = factor.getDependencies();
			for (int k = 0; k < dependents.size(); k++)
			{
				Interaction interaction = (Interaction) dependents.get(k);
				insertInteraction(interaction, true, model, factormapping);
			}
		}

		return model;
	}

	/**
	 * Inserts the causing factor or the dependent factor of an interaction.
	 * 
	 * @param interaction
	 * @param graphModel
	 */
	private void insertInteraction(Interaction interaction, boolean directionFromTo, GraphModel graphModel, Map mapping)
	{
		DefaultGraphCell targetFactorCell = null;
		DefaultGraphCell causeFactorCell = null;

		Factor causeFactor;
		Factor targetFactor;
		// The flag only decides which end is checked and may get a linked box; the swap below
		// makes every edge run from getFrom() to getTo(). With the flag false, causeFactor is
		// getTo(), so from becomes targetFactor, which is getFrom() again.
		if (directionFromTo)
		{
			causeFactor = (Factor) interaction.getFrom();
			targetFactor = (Factor) interaction.getTo();
		}
		else
		{
			causeFactor = (Factor) interaction.getTo();
			targetFactor = (Factor) interaction.getFrom();
		}

		if (causeFactor != null)
		{
			// The end is looked up with equals over the mapped factors; one without a box gets a
			// linked box, with lastRow advanced first and passed as its index.
			boolean found = false;
			Set keySet = mapping.keySet();
			for (Iterator iter = keySet.iterator(); iter.hasNext();)
			{
				Factor factor = (Factor) iter.next();
				if (factor.equals(causeFactor))
				{
					found = true;
					break;
				}
			}

			if (!found)
			{
				lastRow++;
				insertBox(causeFactor, lastRow, graphModel, mapping, false);
			}

			Factor from;
			Factor to;
			if (directionFromTo)
			{
				from = causeFactor;
				to = targetFactor;
			}
			else
			{
				from = targetFactor;
				to = causeFactor;
			}

			DefaultEdge edge = new DefaultEdge();
			ConnectionSet connectionSet = new ConnectionSet();

			// Each box cell has one DefaultPort as its first child, added in insertBox; the cell
			// of from gives the source port and the cell of to the target port, so the arrow head
			// ends at to.
			targetFactorCell = (DefaultGraphCell) mapping.get(from);
			causeFactorCell = (DefaultGraphCell) mapping.get(to);
			Object sourcePort = targetFactorCell.getFirstChild();
			Object targetPort = causeFactorCell.getFirstChild();
			connectionSet.connect(edge, sourcePort, targetPort);
			AttributeMap edgeAttrs = DiagramUtilities.createAttributes();
			GraphConstants.setLineColor(edgeAttrs, Arrow.defaultColor); // Default
			GraphConstants.setBendable(edgeAttrs, false);
			GraphConstants.setMoveable(edgeAttrs, false);
			GraphConstants.setResize(edgeAttrs, false);

			// Combined with end fill, this line-end style draws a filled arrow head at the target.
			GraphConstants.setLineEnd(edgeAttrs, GraphConstants.ARROW_TECHNICAL);
			GraphConstants.setEndFill(edgeAttrs, true);
			// An empty value leaves the edge without a label.
			GraphConstants.setValue(edgeAttrs, "");

			Map attributeMap = new HashMap();
			attributeMap.put(edge, edgeAttrs);

			// Edge, attributes and connections go in one insert, so the edge is attached to both
			// ports as it appears.
			graphModel.insert(new Object[] { edge }, attributeMap, connectionSet, null, null);
		}
		else
			logger.log(Level.FINE, "AggregateViewControl: No factor found for " + interaction);
	}

	/**
	 * Inserts a factor as a yellow box
	 * 
	 * @param factor the factor to insert
	 * @param index the number of the factor in the contained factors list
	 * @param model the model to insert in
	 * @param mapping a map to store the already inserted factors
	 * @param mainBox true for a factor of the aggregate, false for a linked factor, which is drawn with a border and italic font
	 */
	private void insertBox(Factor factor, int index, GraphModel model, Map mapping, boolean mainBox)
	{
		DefaultGraphCell boxCell = new DefaultGraphCell(factor);
		boxCell.add(new DefaultPort());
		// Mapping the cell first lets later interactions find this factor and not insert it a
		// second time.
		mapping.put(factor, boxCell);

		AttributeMap attributes = DiagramUtilities.createAttributes();
		GraphConstants.setAutoSize(attributes, true);
		GraphConstants.setBackground(attributes, DiagramUtilities.yellow);
		GraphConstants.setOpaque(attributes, true);

		// set x
		int step = 3;
		// Three main boxes per row: index / 3 gives the row, and column restarts at 0 on a new
		// row. From the start values lastRow 0 and column -1, index 0, 1 and 2 give x 20, 200 and
		// 380 at y 120, and index 3 moves to row 1 with x 20 and y 300.
		int nextRow = (index / step);
		if (lastRow != nextRow)
		{
			column = 0;
		}
		else // same row
		{
			column++;
		}
		lastRow = nextRow;

		int ys = -1;
		if (mainBox)
		{
			currentX = 20 + column * 180;
			ys = 60 + lastRow * 180 + 60;
		}
		else
		{
			ys = lastRow;
			// A linked box goes 180 pixels right of the previous box in the current factor's run.
			currentX = currentX + 180;
		}

		Rectangle rect = new Rectangle(currentX, ys, 120, 60);
		GraphConstants.setBounds(attributes, rect);
		// Auto-size is switched off again so the fixed 120 by 60 bounds hold.
		GraphConstants.setAutoSize(attributes, false);

		int fontsize = guiContext.getModel().getProject().getBoxFontsize();
		Font defaultFont = GuiUtilities.getDefaultFont();
		// Linked boxes below use italic instead.
		GraphConstants.setFont(attributes, new Font(defaultFont.getName(), Font.PLAIN, fontsize));
		// Main boxes keep this empty border; linked boxes replace it with a 1-pixel black line.
		GraphConstants.setBorder(attributes, BorderFactory.createEmptyBorder(0, 0, 0, 0));
		if (!mainBox)
		{
			GraphConstants.setBorder(attributes, new LineBorder(Color.BLACK, 1));
			GraphConstants.setFont(attributes, new Font(defaultFont.getName(), Font.ITALIC, fontsize));
		}
		Map attributeMap = new HashMap();
		attributeMap.put(boxCell, attributes);
		model.insert(new Object[] { boxCell }, attributeMap, null, null, null);
	}
}
