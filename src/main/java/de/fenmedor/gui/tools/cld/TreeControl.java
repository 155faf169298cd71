/*
 * Shows a tree of graph nodes rooted at one box in a read-only JGraph view, with a toolbar for
 * picking the edge-label view, a depth limit and a zoom level. setAbstraction builds the root tree
 * from a box (incoming for a cause tree, outgoing otherwise), registers the property listener on
 * the diagram that holds the box, and calls refresh. refresh rebuilds the tree, hands the root to
 * the marquee handler and depth model, and calls buildTree, which creates a fresh model
 * breadth-first through createModel while insertEdge fills edgeNodes. A change to the view combo
 * only relabels existing edges through updateTree, while a change to the depth combo rebuilds the
 * whole model. root must be set before refresh, buildTree, getType, getAbstraction or dispose run.
 */
package de.fenmedor.gui.tools.cld;

import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.ZoomControl;
import de.fenmedor.gui.controls.ConfigControl;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.AppComboBox;
import de.fenmedor.gui.swing.IconBorder2;
import de.fenmedor.gui.tools.Zoomable;
import de.fenmedor.gui.tools.cld.support.GraphSizeComboModel;
import de.fenmedor.gui.tools.cld.support.ListDataAdapter;
import de.fenmedor.gui.tools.cld.support.SubsystemMarqueeHandler;
import de.fenmedor.gui.tools.cld.support.ImpactDirectionComboModel;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.diagrams.DiagramGraph;
import de.fenmedor.gui.tools.diagrams.kits.CLDKit;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.graph.IPath;
import de.fenmedor.methods.graph.GraphUtilities;
import de.fenmedor.methods.graph.GraphNode;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Element2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.undo.UndoableEdit;

import org.jgraph.JGraph;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;

/**
 * Passed to the zoom control through setAbstraction(this), so the Zoomable methods at the end of
 * the class receive zoom requests and change the graph scale.
 */
public class TreeControl extends AbstractControl implements Zoomable {

	@SuppressWarnings("unused")
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	
	private IPath path;
	private float zoomFactor = 1.0F;
	/**
	 * Starts at 150, becomes 150 * factor in setZoomFactor (factor 1.5 gives 225), is multiplied
	 * in changeZoomBy and returns to 150 in resetZoom.
	 */
	private int zoomedWidth = 150;
	private ScreenState2 context;
	/**
	 * Its kind decides the tree type everywhere: 1 is a use tree, 2 a cause tree; refresh replaces
	 * it with a newly built tree for the same element.
	 */
	private GraphNode root;
	private final org.jgraph.contrib.layout.d layout;
	private final ConfigControl zoomControl;

	private DiagramGraph graph = new DiagramGraph();

	private JComponent presentation;
	private final GraphSizeComboModel depthModel;
	private final ImpactDirectionComboModel viewModel;
	/**
	 * Maps each edge in the current model to the child GraphNode it leads to; createModel replaces
	 * it on every rebuild, and getValue and updateTree read it, so it is null until the first
	 * buildTree.
	 */
	private Map edgeNodes;
	private JScrollPane scrollPane;

	/**
	 * Any of these events (no property name, a from, to or name change, or a parent change)
	 * triggers a full refresh; the listener is attached to the diagram holding root's element.
	 */
	private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
		public void propertyChange(final PropertyChangeEvent evt) {
			final String name = evt.getPropertyName();
			if (evt.getPropertyName() == null || "from".equals(name)
					|| "to".equals(name) || "name".equals(name)
					|| de.fenmedor.util.PropertyChanges.isParentChanged(evt)) {
				refresh(null);
			}
		}
	};
	/**
	 * While true, refresh returns at once, so neither listener events nor zoom calls rebuild the
	 * tree.
	 */
	private boolean suspended;

	/**
	 * Order matters: the graph must exist before createPresentation wraps it in the scroll pane,
	 * and the zoom control before createPresentation puts its presentation into the toolbar.
	 */
	public TreeControl(final TreeTool tool, final ScreenState2 context) {
		this.context = context;
		this.viewModel = new ImpactDirectionComboModel();
		// A view change keeps the model and cell positions and only recomputes the edge labels.
		this.viewModel.addListDataListener(new ListDataAdapter() {
			public void contentsChanged(final ListDataEvent event) {
				updateTree();
			}
		});
		this.depthModel = new GraphSizeComboModel();
		// A depth change can add or drop nodes, so the model is rebuilt from scratch.
		this.depthModel.addListDataListener(new ListDataAdapter() {
			public void contentsChanged(final ListDataEvent event) {
				buildTree();
			}
		});

		this.graph = (DiagramGraph) createGraph(tool);
		this.zoomControl = new ZoomControl(40, 200);
		this.presentation = createPresentation();
		this.zoomControl.setAbstraction(this);
		this.layout = createTreeLayoutAlgorithm();
	}

	/**
	 * Configures the layout object that buildTree calls, using four fixed integer settings.
	 */
	private final org.jgraph.contrib.layout.d createTreeLayoutAlgorithm() {
		final org.jgraph.contrib.layout.d layout = new org.jgraph.contrib.layout.d();
		layout.d(50);
		layout.c(25);
		layout.a(7);
		layout.b(0);
		return layout;
	}

	private final JPanel createPresentation() {
		final JPanel presentation = new JPanel(new BorderLayout());
		final JToolBar controlPanel = createControlPanel();
		presentation.add("North", controlPanel);
		// Kept in a field so getSender can return the scroll pane that holds the graph.
		this.scrollPane = new JScrollPane(this.graph);
		presentation.add(this.scrollPane, "Center");
		return presentation;
	}

	private final JComboBox createDepthComboBox() {
		return new AppComboBox(this.depthModel);
	}

	private final JComboBox createViewComboBox() {
		return new AppComboBox(this.viewModel);
	}

	private final JGraph createGraph(final TreeTool tool) {
		final DiagramGraph newGraph = new DiagramGraph();
		newGraph.setKit(new CLDKit());
		newGraph.setMarqueeHandler(new SubsystemMarqueeHandler(tool, this, newGraph));
		newGraph.setAntiAliased(true);
		newGraph.setEditable(false);
		newGraph.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return newGraph;
	}

	private final void removeMouseMotionListeners(final JGraph graph2) {
		final MouseMotionListener[] l = graph2.getMouseMotionListeners();
		for (int i = 0; i < l.length; i++) {
			graph2.removeMouseMotionListener(l[i]);
		}
	}

	private final JToolBar createControlPanel() {
		final JToolBar toolbar = GuiUtilities.createToolBar();
		// Alignment 0 is FlowLayout.LEFT and both gaps are zero, so controls pack from the left
		// and spacing comes only from the separators.
		toolbar.setLayout(new FlowLayout(0, 0, 0));
		toolbar.addSeparator();
		toolbar.add(new DecisiveLabel(I18N.get("GUI").getString("TreeTool.view") + ": "));
		toolbar.addSeparator();
		toolbar.add(createViewComboBox());
		toolbar.addSeparator();
		toolbar.addSeparator();
		toolbar.add(new DecisiveLabel(I18N.get("GUI").getString("TreeTool.depth") + ": "));
		toolbar.addSeparator();
		toolbar.add(createDepthComboBox());
		toolbar.addSeparator();
		toolbar.addSeparator();
		toolbar.addSeparator();
		toolbar.addSeparator();
		toolbar.add(this.zoomControl.getPresentation());
		return toolbar;
	}

	/**
	 * Builds a value-only attribute map for every edge from getValue under the current view and
	 * applies it in one edit with an empty ConnectionSet, so connections and bounds stay as they
	 * were.
	 */
	private void updateTree() {
		final GraphModel model = this.graph.getModel();
		final Map attributeMap = new HashMap();
		for (final Iterator iter = this.edgeNodes.keySet().iterator(); iter.hasNext();) {
			final DefaultEdge edge = (DefaultEdge) iter.next();
			final HashMap attributes = new HashMap();
			GraphConstants.setValue(attributes, getValue(edge));
			attributeMap.put(edge, attributes);
		}
		model.edit(attributeMap, new ConnectionSet(), null, null);
	}

	/**
	 * An element with no project gets an empty model and nothing else; otherwise a new model
	 * replaces the old one, the root cell is selected for the layout.a call and the selection is
	 * cleared afterwards.
	 */
	private void buildTree() {
		if (this.root.getElement().getProject() == null) {
			this.graph.setModel(new DefaultGraphModel());
			return;
		}
		final GraphModel model = createModel(this.root);
		this.graph.setModel(model);

		// Root index 0 is the start node's cell, because createModel inserts that node before any
		// other cell.
		this.graph.setSelectionCell(model.getRootAt(0));
		this.layout.a(this.graph, false, null);
		this.graph.getSelectionModel().clearSelection();
	}

	/**
	 * Walks the tree breadth-first with a FIFO list (remove(0)), so every node's box is inserted
	 * before the edge to its parent and both cells are already in cellMap when insertEdge runs.
	 * The start node is always inserted; a child whose distance exceeds the depth limit is not
	 * queued, so with a limit of 2 a child at distance 3 is dropped with its whole subtree.
	 */
	private GraphModel createModel(final GraphNode node) {
		final DefaultGraphModel model = new DefaultGraphModel();
		final HashMap cellMap = new HashMap();
		// Fresh map per rebuild, so updateTree afterwards only touches edges of the current model.
		this.edgeNodes = new HashMap();
		final List toDo = new ArrayList();
		toDo.add(node);
		while (!toDo.isEmpty()) {
			final GraphNode next = (GraphNode) toDo.remove(0);
			insertBox(next, model, cellMap);
			if (next.getParent() != null) {
				insertEdge(next.getParent(), next, model, cellMap);
			}
			for (final Iterator iter = next.iterateChildren(); iter.hasNext();) {
				final GraphNode child = (GraphNode) iter.next();
				if (child.getDistance() <= this.depthModel.getLimit()) {
					toDo.add(child);
				}
			}
		}
		return model;
	}

	/**
	 * A missing or derived interaction gives an empty label. Otherwise a negative polarity yields
	 * negativeSymbol and zero or positive yields positiveSymbol; the direct view appends the
	 * relative impact and the indirect view the rounded impact, so polarity -1 with impact 0.12345
	 * in the indirect view gives negativeSymbol followed by 0.12.
	 */
	private String getValue(final DefaultEdge edge) {
		final GraphNode node = (GraphNode) this.edgeNodes.get(edge);
		final Interaction interaction = node.getInteraction();
		if (interaction == null
				|| "derived".equals(interaction.getType())) {
			return "";
		}
		final String polarity = (interaction.getPolarity() < 0) ? Interaction.negativeSymbol
				: Interaction.positiveSymbol;
		final String view = (String) viewModel.getSelectedItem();
		if (ImpactDirectionComboModel.justDirectionLabel.equals(view)) {
			return polarity;
		}
		if (ImpactDirectionComboModel.directImpactLabel.equals(view)) {
			return polarity + node.getRelativeImpact();
		}
		if (ImpactDirectionComboModel.indirectImpactLabel.equals(view)) {
			final String impactText = formatImpactValue(node
					.getImpact());
			return polarity + impactText;
		}
		return polarity;
	}

	/**
	 * Each box cell gets exactly one port, which insertEdge reaches through getFirstChild; the
	 * cell is put in cellMap under its node before the model insert.
	 */
	private void insertBox(final GraphNode node, final GraphModel model, final Map cellMap) {
		final Box box = (Box) node.getElement();
		final AttributeMap attributes = DiagramUtilities.createAttributes();
		final DefaultGraphCell cell = new DefaultGraphCell(box);
		final DefaultPort port = new DefaultPort();
		cell.add(port);
		cellMap.put(node, cell);
		setBoxBounds(box, attributes);
		setBoxAutoSize(attributes);
		setBoxColor(box, attributes);
		setBoxFont(box, attributes);
		setBoxBorder(box, attributes);
		final Map nested = new HashMap();
		nested.put(cell, attributes);
		model.insert(new Object[] { cell }, nested, null, null, null);
	}

	/**
	 * Starts from an empty border and, for subsystem boxes only, wraps it with an IconBorder2
	 * showing the subsystem icon.
	 */
	private final void setBoxBorder(final Box box, final Map attributes) {
		Border border = BorderFactory.createEmptyBorder(0, 0, 0, 0);
		final Icon boxIcon = getBoxIcon(box);
		if (null != boxIcon) {
			border = BorderFactory.createCompoundBorder(border, new IconBorder2(boxIcon, 7, 0,
					0, 2));
		}
		GraphConstants.setBorder(attributes, border);
	}

	private final void setBoxAutoSize(final Map attributes) {
		GraphConstants.setAutoSize(attributes, false);
	}

	/**
	 * With a coord the cell takes the box's position and full size; without one it sits at (20,
	 * 20) with half the height, so a 100 by 40 box becomes Rectangle(20, 20, 100, 20).
	 */
	private final void setBoxBounds(final Box box, final Map attributes) {
		final int height = box.getHeight();
		int width = box.getWidth();
		final Coord coord = box.getCoord();
		final Rectangle bounds = ((null == coord) ? new Rectangle(20, 20, width, height / 2)
				: new Rectangle(coord.getXpos(), coord.getYpos(), width, height));
		GraphConstants.setBounds(attributes, bounds);
		GraphConstants.setAutoSize(attributes, false);
	}

	private final void setBoxColor(final Box box, final Map attributes) {
		final Color color = box.getColor();
		// Black marks a box drawn without background (as in the diagram), so the cell is non-opaque.
		if (DiagramUtilities.black.equals(color)) {
			GraphConstants.setOpaque(attributes, false);
		} else {
			GraphConstants.setBackground(attributes, color);
			GraphConstants.setOpaque(attributes, true);
		}
	}

	private final void setBoxFont(final Box box, final Map attributes) {
		final Font font = GuiUtilities.getDefaultFont();
		final int boxFontsize = this.context.getModel().getProject().getBoxFontsize();
		// Style 0 is Font.PLAIN; the family comes from the default font and the size from the
		// project's box font size.
		GraphConstants.setFont(attributes, new Font(font.getName(), 0, boxFontsize));
	}

	private final Icon getBoxIcon(final Box box) {
		if (box.isSubsystem()) {
			return Icons.SUBSYSTEM;
		}
		return null;
	}

	/**
	 * The edge's user object is the child node, and the edge always runs from the parent's port to
	 * the child's port, so the visible direction comes only from the arrowhead set by
	 * setEdgeArrow.
	 */
	private DefaultEdge insertEdge(final GraphNode parent, final GraphNode child,
			final GraphModel model, final Map cellMap) {
		final DefaultGraphCell parentCell = (DefaultGraphCell) cellMap.get(parent);
		final DefaultGraphCell childCell = (DefaultGraphCell) cellMap.get(child);
		final DefaultEdge edge = new DefaultEdge(child);
		// Must come before setEdgeValue, because getValue looks the child up in edgeNodes by this
		// edge.
		this.edgeNodes.put(edge, child);
		final ConnectionSet connectionSet = new ConnectionSet();
		connectionSet.connect(edge, parentCell.getFirstChild(), childCell.getFirstChild());
		final AttributeMap attributes = DiagramUtilities.createAttributes();
		setEdgeAttributes(attributes);
		setEdgeLabelPosition(attributes);
		setEdgeValue(edge, attributes);
		setEdgeArrow(child.getKind(), attributes);
		setEdgeFont(attributes);
		Arrow arrow = null;
		// in a cause tree the arrow points from the child towards its parent
		if ((2 == child.getKind())) {
			arrow = findArrow((Box) child.getElement(), (Box) parent.getElement());
		} else {
			arrow = findArrow((Box) parent.getElement(), (Box) child.getElement());
		}
		// The edge takes the color of the matching diagram arrow for both line and background;
		// without a match only the line color is set, to the default.
		if (arrow != null) {
			GraphConstants.setLineColor(attributes, arrow.getColor());
			GraphConstants.setBackground(attributes, arrow.getColor());
		} else {
			GraphConstants.setLineColor(attributes, Arrow.defaultColor);
		}

		final Map nested = new HashMap();
		nested.put(edge, attributes);
		model.insert(new Object[] { edge }, nested, connectionSet, null, (UndoableEdit[]) null);
		return edge;
	}

	/**
	 * Scans the arrows of the diagram that is the first box's parent element and returns the first
	 * whose from and to match, or null; for cause trees insertEdge passes the child box first, so
	 * the names here do not fix direction.
	 */
	private Arrow findArrow(final Box parent, final Box child) {
		Arrow arrow = null;
		final Diagram diagram = (Diagram) parent.getParentElement();
		final List arrows = diagram.getElementsByClass(Arrow.class);
		for (int i = 0; i < arrows.size(); i++) {
			final Arrow nextArrow = (Arrow) arrows.get(i);
			if (parent.equals(nextArrow.getFrom()) && child.equals(nextArrow.getTo())) {
				arrow = nextArrow;
				break;
			}
		}
		return arrow;
	}

	private final void setEdgeAttributes(final Map map) {
		GraphConstants.setBendable(map, false);
		GraphConstants.setMoveable(map, false);
		GraphConstants.setResize(map, false);
	}

	private final void setEdgeFont(final Map map) {
		final int arrowFontsize = this.context.getModel().getProject().getArrowFontsize();
		// The font is read from the map that DiagramUtilities supplied, and only the size is replaced
		// with the arrow font size from the settings.
		final Font font = GraphConstants.getFont(map);
		// Keeps the family of the font found in the map and sets a plain style with the project's
		// arrow font size.
		GraphConstants.setFont(map, new Font(font.getName(), 0, arrowFontsize));
	}

	private final void setEdgeValue(final DefaultEdge edge, final Map map) {
		GraphConstants.setValue(map, getValue(edge));
	}

	/**
	 * Kind 1 puts the arrowhead at the end (the child side), kind 2 at the begin (the parent
	 * side); any other kind leaves the edge without an arrowhead.
	 */
	private final void setEdgeArrow(final int kind, final Map map) {
		if (kind == 1) {
			GraphConstants.setLineEnd(map, 2);
			GraphConstants.setEndFill(map, true);
		} else if (kind == 2) {
			GraphConstants.setLineBegin(map, 2);
			GraphConstants.setBeginFill(map, true);
		}
	}

	private final void setEdgeLabelPosition(final Map map) {
		if (isCauseTree()) {
			// Cause trees use x 550, all other trees x 450, both with y -5.
			GraphConstants.setLabelPosition(map, new Point(550, -5));
		} else {
			GraphConstants.setLabelPosition(map, new Point(450, -5));
		}
	}

	// rounds to two decimals, keeping a trailing exponent if present
	private String formatImpactValue(final double impact2) {
		// Only strings with at least two digits after the point are rounded; 0.12345 becomes 0.12,
		// 1.23456E-5 keeps E-5 and rounds the mantissa to 1.23, and 0.5 is returned unchanged
		// because its length 3 is below 1 + 3.
		String s = String.valueOf(impact2);
		final int ptIndex = s.indexOf(".");
		final int eIndex = s.indexOf("E");
		if ((ptIndex > 0) && (s.length() >= ptIndex + 3)) {
			if (eIndex > 0) {
				final String back = s.substring(eIndex, s.length());
				s = s.substring(0, eIndex);
				s = (Math.round(Double.parseDouble(s) * 100.0D) / 100.0D) + back;
			} else {
				s = String.valueOf(Math.round(Double.parseDouble(s) * 100.0D) / 100.0D);
			}
		}
		return s;
	}

	/**
	 * Relies on getType, so it is true only when the root's kind is 2.
	 */
	private boolean isCauseTree() {
		return "causeTree".equals(getType());
	}

	/**
	 * Returns the same two-element shape, element then type string, that setAbstraction reads.
	 */
	public Object getAbstraction() {
		return new Object[] { this.root.getElement(), getType() };
	}

	/**
	 * Kind 1 maps to useTree, kind 2 to causeTree and any other kind to an empty string.
	 */
	public String getType() {
		final int kind = this.root.getKind();
		if (kind == 1) {
			return "useTree";
		}
		if (kind == 2) {
			return "causeTree";
		}
		return "";
	}

	/**
	 * A null element makes the call do nothing. The listener is removed from the old root's
	 * diagram before root is replaced, and any type other than causeTree builds an outgoing tree.
	 */
	public void setAbstraction(final Object abstraction) {
		final Object[] params = (Object[]) abstraction;
		final Box element = (Box) params[0];
		final String type = (String) params[1];
		if (element != null) {
			if (this.root != null) {
				final Diagram diagram = findDiagram(this.root.getElement());
				if (diagram != null) {
					diagram.removePropertyChangeListener(this.propertyListener);
				}
			}
			if ("causeTree".equals(type)) {
				this.root = GraphUtilities.buildIncomingTree(element);
			} else {
				this.root = GraphUtilities.buildOutgoingTree(element);
			}
			final Diagram diagram = findDiagram(element);
			if (diagram != null) {
				diagram.addPropertyChangeListener(this.propertyListener);
			}
			refresh(null);
		}
	}

	/**
	 * Returns the first project diagram that contains the element directly or through its
	 * reference group, or null when none does.
	 */
	private Diagram findDiagram(final Element2 element) {
		for (final Diagram diagram : (List<Diagram>) de.fenmedor.model.util.ProjectElements
				.diagramsOf(this.context)) {
			if (diagram.containsElement(element)) {
				return diagram;
			}
			final Group refGroup = diagram.getRefGroup();
			if (refGroup != null && refGroup.containsElement(element)) {
				return diagram;
			}
		}
		return null;
	}

	public JComponent getPresentation() {
		return this.presentation;
	}

	/**
	 * Detaches the listener from the diagram of the current root and disposes the zoom control;
	 * root must already be set.
	 */
	public void dispose() {
		final Diagram diagram = findDiagram(this.root.getElement());
		if (diagram != null) {
			diagram.removePropertyChangeListener(this.propertyListener);
		}
		this.zoomControl.dispose();
	}

	/**
	 * Rebuilds the tree from the same element so model edits appear, sets showAll to false for use
	 * trees and true for cause trees, and resets the view to direction-only before rebuilding the
	 * graph.
	 */
	public void refresh(final Object param) {
		if (this.suspended) {
			return;
		}
		this.zoomControl.refresh(param);
		if (this.root.getKind() == 1) {
			this.root = GraphUtilities.buildOutgoingTree((Box) this.root.getElement());
			this.viewModel.setShowAll(false);
		} else if (this.root.getKind() == 2) {
			this.root = GraphUtilities.buildIncomingTree((Box) this.root.getElement());
			this.viewModel.setShowAll(true);
		}
		((SubsystemMarqueeHandler) this.graph.getMarqueeHandler()).setGraphNode(this.root);
		this.depthModel.setGraph(this.root);
		this.viewModel.setSelectedItem(ImpactDirectionComboModel.justDirectionLabel);
		buildTree();
	}

	public JScrollPane getSender() {
		return this.scrollPane;
	}

	/**
	 * Reads the scale from the graph itself rather than the zoomFactor field.
	 */
	public float getZoomFactor() {
		return (float) this.graph.getScale();
	}

	public void setZoomFactor(final float factor) {
		this.zoomFactor = factor;
		this.zoomedWidth = (int) (150.0F * factor);
		this.graph.setScale(factor);
		if (this.path != null) {
			refresh();
		}
	}

	public void changeZoomBy(final float factor) {
		this.zoomFactor *= factor;
		// Multiplies the current width, so factor 2 starting from 150 gives 300.
		this.zoomedWidth = (int) (this.zoomedWidth * factor);
		this.graph.zoomBy(factor);
		if (this.path != null) {
			refresh();
		}
	}

	public void resetZoom() {
		this.zoomFactor = 1.0F;
		this.graph.resetScale();
		this.zoomedWidth = 150;
		if (this.path != null) {
			refresh();
		}
	}
}
