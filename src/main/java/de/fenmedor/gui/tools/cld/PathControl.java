/*
 * Draws one graph path as a read-only diagram whose box cells sit evenly on a circle, with a zoom
 * control above it. Each refresh throws away the graph model and rebuilds it from the path. Every
 * edge's target box becomes a cell placed by the cos and sin helpers, and every edge's arrow
 * becomes a straight edge between the cells' first children. A closed path's last edge returns to
 * the first cell. Zoom changes scale both the graph and baseSize, the circle's radius, and then
 * rebuild.
 */
package de.fenmedor.gui.tools.cld;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.Control;
import de.fenmedor.gui.controls.ZoomControl;
import de.fenmedor.gui.tools.Zoomable;
import de.fenmedor.gui.tools.diagrams.DiagramGraph;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.diagrams.Routings;
import de.fenmedor.gui.tools.diagrams.kits.DiagramKitApi;
import de.fenmedor.gui.tools.diagrams.kits.QuantificationKit;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.graph.IPath;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jgraph.graph.BasicMarqueeHandler;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;

public class PathControl extends AbstractControl implements Zoomable {
	
	private final Control zoomControl;
	private final DiagramGraph graph = new DiagramGraph();
	private GraphModel graphModel = new DefaultGraphModel();
	private final DiagramKitApi graphKit;
	private IPath path;
	private JComponent panel;
	/**
	 * Number of cells in the current path, set by reinit before any position is computed; cos and
	 * sin divide the full circle by it.
	 */
	private int itemCount;
	private float zoomFactor = 1.0f;
	/**
	 * Circle radius in unscaled pixels: 150 at zoom 1, kept in step with the graph scale by the
	 * zoom methods.
	 */
	private int baseSize = 150;
	private JScrollPane scrollPane;
	private ScreenState2 screenState;
	private PathTool pathTool;
	/**
	 * Cells built by the last reinit; cleared and refilled on every rebuild.
	 */
	private final List cells = new ArrayList();

	public PathControl(PathTool pathTool, ScreenState2 screenState) {
		this.pathTool = pathTool;
		this.screenState = screenState;
		graphKit = new QuantificationKit();
		graphKit.setGraphEditorPanel(screenState);
		configureGraph();
		zoomControl = new ZoomControl(40, 200);
		panel = createPresentation();
		// The zoom control is given this control as its target only after the panel exists.
		zoomControl.setAbstraction(this);
	}

	private final void configureGraph() {
		graph.setKit(graphKit);
		graph.setEditable(false);
		graph.setModel(graphModel);
		// A mouse release on empty space that counts as a popup or right click shows the owning
		// tool's popup menu. Releases over a cell do nothing here.
		graph.setMarqueeHandler(new BasicMarqueeHandler() {
			@Override
			public void mouseReleased(MouseEvent event) {
				DefaultGraphCell cell = (DefaultGraphCell) graph.getFirstCellForLocation(event.getX(), event
						.getY());
				if (cell == null && MouseUtilities.isPopupOrRightClick(event)) {
					pathTool.getPopupMenu().show(event.getComponent(), event.getX(), event.getY());
				}
			}
		});
	}

	private JComponent createPresentation() {
		JPanel result = new JPanel(new BorderLayout());
		// The scroll pane is kept because the tool exports its image through getSender.
		scrollPane = new JScrollPane(graph);
		result.add(scrollPane, BorderLayout.CENTER);
		result.add(createButtonPanel(), BorderLayout.NORTH);
		return result;
	}

	private JComponent createButtonPanel() {
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(zoomControl.getPresentation());
		return buttonPanel;
	}


	private void removeAllMouseInteraction(JComponent presentation) {
		MouseMotionListener[] listeners = presentation.getMouseMotionListeners();
		for (int i = 0; i < listeners.length; i++) {
			presentation.removeMouseMotionListener(listeners[i]);
		}
	}

	public Object getAbstraction() {
		return path;
	}

	public void setAbstraction(Object abstraction) {
		if (abstraction instanceof IPath) {
			path  = (IPath) abstraction;
			refresh();
		}
	}

	public JComponent getPresentation() {
		return panel;
	}

	public JScrollPane getSender() {
		return scrollPane;
	}

	public void dispose() {
		zoomControl.dispose();
	}

	public void refresh(Object sender) {
		zoomControl.refresh(sender);
		// Without a path only the zoom control refreshes. Revalidate lets the scroll pane pick up
		// the preferred size that reinit sets.
		if( path != null) {
			reinit(path);
		}
		panel.revalidate();
		panel.repaint();
	}

	private void clearGraph() {
		// A fresh DefaultGraphModel replaces the old one instead of cells being removed, so
		// nothing from the previous path remains.
		graph.removeAll();
		cells.clear();
		graphModel = new DefaultGraphModel();
		graph.setModel(graphModel);
		graph.clearSelection();
	}
	private void reinit(IPath path) {
		clearGraph();
		
		ConnectionSet cs = new ConnectionSet();
		Map attributes = DiagramUtilities.createAttributes();

		int currentItem = 0;
		// itemCount is the number of cells. For a closed path the last edge points back to the
		// first cell, so cells and edges match and the circle closes evenly.
		itemCount = path.getEdges().size() + (path.isClosed() ? 0 : 1);
		Iterator itemIterator = path.getEdgeIterator();
		if(itemIterator.hasNext()) {
			IEdge currentElement = null;
			currentElement = (IEdge)itemIterator.next();
			
			// The first edge's source box becomes cell 0, at angle PI, on the left of the circle.
			DefaultGraphCell previousCell = createAndConfigure(
				getBox((currentElement).getFrom()), attributes, cs, cells
					, currentItem);
			// the last edge of a closed path leads back to the first cell
			DefaultGraphCell firstCell = previousCell;
			// The first pass reuses the edge already read above, and later passes read the next
			// one, so each edge is handled once.
			for (boolean first = true; first || itemIterator.hasNext(); currentItem++, first = false) {
				if( first) {
				} else {
					currentElement = (IEdge)itemIterator.next();
				}
				Box currentBox = getBox((currentElement).getTo());
				DefaultGraphCell currentCell;
				// The last edge of a closed path gets no new cell. Example: a closed path with 3
				// edges gives cells 0, 1 and 2, and its third edge joins cell 2 back to cell 0; an
				// open path with 3 edges gives cells 0 to 3.
				if (!(itemIterator.hasNext()) && path.isClosed()) {
					currentCell = firstCell;
				} else {
					currentCell = createAndConfigure(currentBox, attributes, cs, cells
							, currentItem+1);
				}
				Arrow arrow = getArrow(currentElement);
				// An edge whose arrow cannot be found ends the loop. Cells already made are still
				// inserted below, but no later edges are drawn.
				if( arrow == null) {
					break;
				}
				// The arrow is set to port 0 at both ends, matching the connection to each box
				// cell's first child below.
				arrow.setFromPortNo(0);
				arrow.setToPortNo(0);
				DefaultEdge cell = new DefaultEdge(arrow);
				attributes.put(cell, configure(arrow, currentItem+1));
				cells.add(cell);
				cs.connect(cell, previousCell.getChildAt(0), currentCell.getChildAt(0));
				previousCell = currentCell;
			}
		}

		// One insert adds all cells, attributes and connections together.
		graphModel.insert(cells.toArray(), attributes, cs, null, null);

		// Wide enough for the circle: center x = 100 + baseSize and radius baseSize, times the
		// graph scale. At baseSize 150 and scale 1 this gives 500 by 400.
		int diameter = (int) (2 * (baseSize + 100) * graph.getScale());
		int height = (int) (2 * (baseSize + 50) * graph.getScale());
		graph.setPreferredSize(new Dimension(diameter, height));
        graph.clearSelection();
	}

	private Box getBox(Element2 ref) {
		if (ref instanceof Box) {
			return (Box) ref;
		} else {
			if (ref instanceof Subsystem) {
				return EditingUtilities.parentSubsystemBox((Subsystem) ref);
			} else {
				if (ref instanceof Factor) {
					return EditingUtilities.factorBox((Factor) ref);
				} else
					return null;
			}
		}
	}
	
	private Arrow getArrow(Element2 ref) {
		if (ref instanceof Arrow) {
			return (Arrow) ref;
		} else {
			if (ref instanceof Interaction) {
				return (Arrow)
					ModelUtilities.findReferenceOfClass(
							ref, 
							this.screenState.getModel().getScenario(), 
							Arrow.class);
			} else
				return null;
		}
	}
	
	private DefaultGraphCell createAndConfigure(Box currentBox, Map attributes
			, ConnectionSet cs, List cells, int itemCount) {
		// Only the first cell the kit creates for the box is kept. Its attributes are replaced
		// with ones that place it on the circle.
		DefaultGraphCell cell = graphKit.createCells(currentBox, attributes, cs)[0];
		attributes.put(cell, kitConfigureWrapper(currentBox, itemCount));
		cells.add(cell);
		return cell;
	}
	
	private Map kitConfigureWrapper(Box currentBox, int currentItem) {
		Map refAttributes = graphKit.getCellAttributes(currentBox);
		Dimension db = getRealSize(currentBox);
		double realWidth = db.getWidth(); 
		double realHeight = db.getHeight();
		// Centers the box on its circle point by subtracting half its rendered size.
		double xpos = cos(currentItem) - realWidth / 2;
		double ypos = sin(currentItem) - realHeight / 2;
		GraphConstants.setBounds(refAttributes, new Rectangle((int) xpos, (int) ypos, (int) realWidth,
				(int) realHeight));
		return refAttributes;
										
	}

	private Map configure(Arrow arrow, int currentItem) {
		Map attr = graphKit.getCellAttributes(arrow);
		// Edges get straight routing, the default arrow colour and one extra label at relative
		// position (800, 10).
		GraphConstants.setRouting(attr, Routings.straightRouting);
		Point labelPosition = new Point(800, 10);
		Point[] array = new Point[1];
		array[0] = labelPosition;
		GraphConstants.setExtraLabelPositions(attr, array);
		GraphConstants.setLineColor(attr, Arrow.defaultColor);
		return attr;
	}

	/**
	 * Returns the chord between neighbouring points on a circle of the given radius, less 40.
	 * Example: 4 items and radius 150 give 2 × 150 × sin(PI/4) ≈ 212, so the result is 172.
	 */
	private int approximateArrowLength(int numItems, int diameter) {
		double magic = (Math.PI / numItems);
		double sinus = Math.sin(magic);
		double chordLength = 2 * diameter * sinus;
		return ((int) (chordLength - 40));
	}

	/**
	 * Collects circle points just before item currentItem, at fractions of one step back. Arrows
	 * longer than 100 get nine points from -1.0 to 0.0; shorter ones get only the three middle
	 * points at -0.65, -0.5 and -0.35.
	 */
	private void addPoints(List itemList, int currentItem) {
		int arrowlength = approximateArrowLength(itemCount, baseSize);
		if (arrowlength > 100) {
			addPoint(itemList, currentItem, -1.0);
			addPoint(itemList, currentItem, -0.9);
			addPoint(itemList, currentItem, -0.8);
		}
		addPoint(itemList, currentItem, -0.65);
		addPoint(itemList, currentItem, -0.50);
		addPoint(itemList, currentItem, -0.35);
		if (arrowlength > 100) {
			addPoint(itemList, currentItem, -0.20);
			addPoint(itemList, currentItem, -0.10);
			addPoint(itemList, currentItem, 0.0);
		}
	}

	private void addPoint(List itemList, int currentItem, double delta) {
		itemList.add(new Point2D.Double(cos(currentItem + delta), sin(currentItem + delta)));
	}

	private double cos(double currentItem) {
		// Item 0 sits at angle PI, and each item advances by 2·PI/itemCount. With baseSize 150 and
		// 4 items, x is 100, 250, 400 and 250 for items 0 to 3.
		double xpos = 100 + baseSize + baseSize * Math.cos(Math.PI + (Math.PI * 2 * currentItem / itemCount));
		return xpos;
	}

	private double sin(double currentItem) {
		// Uses the same angle as cos, around center y 50 + baseSize. With baseSize 150 and 4
		// items, y is 200, 50, 200 and 350, so items run from left to top to right to bottom.
		double ypos = 50 + baseSize + baseSize * Math.sin(Math.PI + (Math.PI * 2 * currentItem / itemCount));
		return ypos;
	}

	private Dimension getRealSize(Box currentBox) {
		
	//insert the box temporarily to read its real size from the view
		Map refAttributes = graphKit.getCellAttributes(currentBox);
		DefaultGraphCell dummyCell = new DefaultGraphCell(currentBox);
		Map dummyMap = DiagramUtilities.createAttributes();
		dummyMap.put(dummyCell, refAttributes);
		Rectangle2D db =  GraphConstants.getBounds(refAttributes);
		double realWidth = db.getWidth(); 
		double realHeight = db.getHeight();
		// The probe is parked at (1000, 1000) with the kit's width and height. Its bounds are read
		// back from the view, and the probe is removed before the real cells are inserted.
		GraphConstants.setBounds(refAttributes, new Rectangle(1000, 1000, (int) realWidth, (int) realHeight));
		graphModel.insert(new Object[] {dummyCell}, dummyMap, null, null, null);
		Rectangle2D size = graph.getGraphLayoutCache().getMapping(dummyCell, false).getBounds();
		graphModel.remove(new Object[] {dummyCell});
		return new Dimension((int)size.getWidth(), (int)size.getHeight());
	}
	
	public float getZoomFactor () {
		return (float) graph.getScale();
	}
	
	public void setZoomFactor (float newFactor) {
		zoomFactor = newFactor;
		// The radius follows the absolute factor times 150, so the circle grows with the graph
		// scale; refresh then rebuilds the layout.
		baseSize = (int)((float) 150 * newFactor );
		graph.setScale(newFactor);
		refresh();
	}

	public void changeZoomBy (float delta) {
		this.zoomFactor *= delta;
		// Scales the current radius and truncates it to an int each step; for example, 150 × 1.1
		// gives 165.
		this.baseSize = (int)(baseSize * delta );
		graph.zoomBy(delta);
		refresh();
	}

	public void resetZoom () {
		this.zoomFactor = 1.0f;
		graph.resetScale();
		// Restores the radius and scale to their starting values of 150 and 1.
		this.baseSize = 150;
		refresh();
	}

}
