package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.tools.diagrams.kits.ExplorationKit;
import de.fenmedor.gui.tools.diagrams.kits.DiagramKitApi;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.ModelerSettings;
import de.fenmedor.AppUtils;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

import org.jgraph.JGraph;
import org.jgraph.graph.BasicMarqueeHandler;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.Port;
import org.jgraph.graph.PortView;

/**  
 * MarqueeHandler und MouseListener für JGraph, dient der Zeichenlogik  
 * von nicht-selektierenden Pfeilen  
 *    
 */  
public class DiagramMouseHandler extends BasicMarqueeHandler {  

	private static final Color arrowColor = ModelerSettings.getColor("Graph.DefaultArrowColor", Color.darkGray);  

	private boolean connectable;  
	private boolean hoverEnabled;  

	private IDiagramControl control;

	private DiagramKitApi kit;

	private JGraph graph;

	private Logger logger= Logger.getLogger(getClass().getPackage().getName());

	private ScreenState2 screenState;

	protected boolean hovered;

	protected Point dragStart;

	protected Point dragEnd;

	protected final GeneralPath path= new GeneralPath();

	protected float controlX, controlY;

	protected PortView targetPort;

	protected PortView sourcePort;

	protected Box sourceBox;

	protected Box targetBox;

	private JButton hoverButton;

	private javax.swing.Timer hideTimer;

	private Icon iconAbove;

	private Icon iconBelow;

	private boolean connecting =false;

	private JPopupMenu contextMenu;

	/**  
	 * Setzt die Members und erzeugt den Hover-Button samt Timer  
	 * @param diagramGraph  
	 */  
	public DiagramMouseHandler(IDiagramControl diagramControl, JGraph diagramGraph) {  
		super();  
		this.control =diagramControl;  
		this.graph =diagramGraph;  
		this.screenState =diagramControl.getScreenState();
		iconAbove =Icons.connectIconAbove;
		iconBelow =Icons.connectIconBelow;
		hoverButton =new StyledButton(iconAbove);
		Dimension d=hoverButton.getPreferredSize();
		hoverButton.setSize(d.height, d.height); // h=w !
		hoverButton.setBackground(graph.getBackground());
		hoverButton.addMouseListener(new MouseAdapter() {

			public void mouseEntered(MouseEvent e) {
				hovered =true;
			}

			public void mouseExited(MouseEvent e) {
				hovered =false;
			}

			public void mousePressed(MouseEvent ev) {
				// A press on the hover button starts the arrow at the port recorded by the last
				// mouseMoved, then hides the button.
				if (targetPort != null && connectable) { // PortView
					beginArrow();  
					connecting=true;
					hideHoverButton();
				}
			}
		});
		// The button is hidden only once the pointer is off it. The check runs every second after
		// an initial delay of 3 s.
		hideTimer =new javax.swing.Timer(1000, new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (!hovered) {
					hideHoverButton();
					hideTimer.stop();
				}
			}
		});
		hideTimer.setInitialDelay(3000);
	}//konstruktor  

	public void setKit(DiagramKitApi kit) {
		this.kit =kit;
		connectable =kit.isSelectable();
		hoverEnabled =kit.isEditable();
	}//setKit  

	private void showHoverButton(Rectangle2D cellScreenBounds) {
		if (connectable && hoverEnabled) {
			int iHeight =iconAbove.getIconHeight();
			int iWidth =iconAbove.getIconWidth();
			// This centres the icon horizontally on the cell. A 20 px icon over a 60 px cell gives
			// buttonX = cellX + 20.
			int buttonX =(int)(cellScreenBounds.getX() - (iWidth -cellScreenBounds.getWidth())/2.0); // Abstand: 1/2*(Differenz der Breiten)
			int buttonY =(int)(cellScreenBounds.getY() -iHeight -10);
			Rectangle br =hoverButton.getBounds();
			// The button goes above the cell when there is room, otherwise it goes below so it
			// never leaves the top edge.
			if (buttonY -5 > 0) {
				hoverButton.setIcon(iconAbove); // above the cell, ~10 px space
				hoverButton.setLocation(buttonX, buttonY);
			} else {
				hoverButton.setIcon(iconBelow);
				buttonY =(int)(cellScreenBounds.getY() +cellScreenBounds.getHeight() +10);
				hoverButton.setLocation(buttonX, buttonY); // below the cell, ~10 px space
			}
			graph.add(hoverButton);
			// br holds the old bounds, so the button's previous position is cleared before it is
			// painted at the new one.
			graph.repaint(br);
			graph.paintImmediately(hoverButton.getBounds());
			hideTimer.restart();
		}
	}//showHoverButton  

	private void hideHoverButton() {
		graph.remove(hoverButton);
		// a button taken away under the pointer gets no exit event
		hovered =false;
		hoverButton.getModel().setRollover(false);
		graph.paintImmediately(hoverButton.getBounds());
		if (hideTimer != null)
			hideTimer.stop();
	}//hideHoverButton  

	private Point2D toModelPoint(Point ev) {
		Point c=(Point)ev.clone();
		return graph.fromScreen(c);
	}//toModelPoint  
	private Point2D modelPointOf(MouseEvent e) {
		return toModelPoint(e.getPoint());
	}//modelPointOf  

	private Point2D toScreenPoint(Point2D mPoint) {
		return graph.toScreen((Point2D) mPoint.clone());
	}//toScreenPoint  
	private Point2D eventPoint(MouseEvent e) {
		return (Point2D) e.getPoint();
	}//eventPoint  

	private Rectangle2D toScreenRect(Rectangle2D modelRect) {
		return graph.toScreen((Rectangle2D)modelRect.clone());
	}//toScreenRect  
	/**  
	 * Determines whether an arrow should be started from the given event  
	 * location.  
	 *   
	 * @param e  
	 *            Event in graph coordinates.  
	 * @return Returns true if one of the port-views is under the given  
	 *         position.  
	 */  
	private boolean startsArrow(MouseEvent e) {
		if (MouseUtilities.isPopupOrRightClick(e))
			return true;
		targetPort =portAtEvent(e);
		Object cell =graph.getNextCellForLocation(targetPort, e.getX(), e.getY());
		// A press on an edge leaves the marquee alone, so the edge can still be selected and moved
		// normally.
		if (cell instanceof DefaultEdge) // need to be arrow in selection mode!
			return false;
		else if (targetPort != null && connectable && connecting) // contains the target cell in ports, too
			return true;
		else
			return false;
	}//startsArrow  

	public boolean isForceMarqueeEvent(MouseEvent e) {
		// A double click is forced into the marquee handler as well, so this handler sees it and
		// JGraph does not start an in-place edit.
		return startsArrow(e) || (e.getClickCount() == 2) || super.isForceMarqueeEvent(e);
	}//isForceMarqueeEvent  

	private DefaultGraphCell showContextMenu(MouseEvent ev) {
		Point2D srcPoint =modelPointOf(ev);
		DefaultGraphCell userCell =(DefaultGraphCell) graph.getFirstCellForLocation(ev.getX(), ev.getY());
		logRightClick(userCell);
		// A right click on an unselected cell selects it, so the popup menu acts on the clicked
		// cell. A click on empty space (null) clears the selection.
		if (!(DiagramUtilities.isCellSelected(graph, userCell))) { // only for right clicks on unselected boxes
			graph.setSelectionCell(userCell);
		}
		List<Element2> selectedObjects =control.getSelectedModelElements();
		contextMenu =kit.createPopupMenu(srcPoint, (userCell == null) ? null : (Element2) userCell.getUserObject(), selectedObjects);
		contextMenu.show(graph, ev.getX(), ev.getY());
		return userCell;
	}//showContextMenu  

	public void mousePressed(MouseEvent e) {
		hideHoverButton();
		graph.stopEditing(); // Dont't edit cells now
		if (MouseUtilities.isPopupOrRightClick(e)) { // -> context menu
			// prepare the menu, the actons etc.
			DefaultGraphCell clickedCell =showContextMenu(e);
			// select the clicked cell, to show user the right target
			if (kit instanceof ExplorationKit && !(DiagramUtilities.isCellSelected(graph, clickedCell))) {
				graph.setSelectionCell(clickedCell);
			}
			e.consume();
		} else {
			super.mousePressed(e);
		}
	}//mousePressed  

	private void logRightClick(DefaultGraphCell userCell) {
		Object userElemSubClass =null;
		Object userElem =null;
		if (userCell != null)
			userElem =userCell.getUserObject();
		if (userElem != null)
			userElemSubClass =userElem.getClass();
		else
			userElemSubClass =(userCell == null) ? "no cell" : "no user object";
		logger.log(Level.FINE, "right CLICK on {0}", userElemSubClass);
	}//logRightClick  

	public void mouseDragged(MouseEvent e) {
		if (dragStart != null && !e.isConsumed()) {
			updateArrow(e);
			e.consume();
		}
		super.mouseDragged(e);
	}//mouseDragged  

	public void mouseMoved(MouseEvent e) {
		DefaultGraphCell userCell =null;
		if (connecting && !e.isConsumed()) {
			updateArrow(e);
			e.consume();
		} else if (e!= null && !e.isConsumed()) {
			userCell =(DefaultGraphCell) cellAtEvent(e);
			if (userCell != null) {
				Element2 e2 =(Element2) userCell.getUserObject();
				if (e2 instanceof Box) {
					if (kit.isSelectable() && GraphConstants.isConnectable(userCell.getAttributes())) {
						GraphLayoutCache glc =graph.getGraphLayoutCache(); 
						showHoverButton(toScreenRect(glc.getMapping(userCell,false).getBounds()));  
						// The first child of a box is taken as its port. targetPort must be set
						// here for the hover button's press handler to begin an arrow.
						TreeNode port =userCell.getChildAt(0);  
						repaintTarget(); // without this JGraph doesn't repaint the ports !  
						targetPort =(PortView)glc.getMapping(port,false); // PortView  
					}
					graph.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					e.consume();
				} else if (e2 instanceof Arrow) {
					graph.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					e.consume();
				}
			}
		}
		super.mouseMoved(e);
	}//mouseMoved  

	public void mouseReleased(MouseEvent e) {
		// The screen state is marked dirty for the whole release handling and reset afterwards,
		// including when no edge is inserted.
		screenState.setDirty(true);
		if (MouseUtilities.isPopupOrRightClick(e)) {
			e.consume();
		} else if (connectable && e != null && !e.isConsumed()
				&& kit.canConnect(sourceBox, targetBox, true)
				&& sourcePort != null && targetPort != null
				&& (sourcePort != targetPort)) {
			// The insertion runs in one undo transaction. Any failure is passed to the
			// transaction, and end() and consume() always run.
			UndoTransaction txn =sourceBox.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.insertEdge"), true); // undowrap  
			try {  
				insertEdge();  
			}  
			catch (Throwable t) {  
				txn.rollback(t, "UndoableEdit.insertEdge");  
			}  
			finally {  
				txn.end();  
				e.consume();  
			}  
		} else {
			// a click that hits no box to connect ends the arrow mode (the preview is erased)
			setStartPoint(null);
			graph.repaint();
		}
		super.mouseReleased(e);
		screenState.setDirty(false);
	}//mouseReleased  

	/**  
	 * Start arrow mode: setzt dragStart, controlX/Y, sourcePort und sourceBox  
	 */  
	private void beginArrow() {
		if (dragStart == null)
			dragStart =new Point();
		dragStart.setLocation(toScreenPoint(targetPort.getLocation(null)));
		controlX =dragStart.x;
		controlY =dragStart.y;
		sourcePort =targetPort;
		sourceBox =boxOf(sourcePort);
	}//beginArrow()  

	/**  
	 * Update arrow mode: setzt dragEnd, draws the arrow  
	 *   
	 * @param ev  
	 */  
	private void updateArrow(MouseEvent ev) {
		// The preview is painted straight onto the component's Graphics, not through paint(). The
		// old curve has to be erased with repaintArrowArea before the new one is drawn.
		Graphics2D g2d =(Graphics2D)graph.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// bisherige Linie löschen  
		if (dragEnd != null && dragStart != null)
			repaintArrowArea();
		repaintTarget();
		targetPort =portAtEvent(ev);
		targetBox =boxOf(targetPort);
		// A target the kit refuses is dropped, so the preview ends at the snapped mouse point
		// rather than at that box's port.
		if (!kit.canConnect(sourceBox, targetBox, true)) {
			targetPort =null;
			targetBox =null;
		}
		if (dragEnd == null)
			dragEnd =new Point();
		if (targetPort == null)
			// punktgenau. kann also evtl. links oben am Kasten direkt starten/enden
			dragEnd.setLocation(toScreenPoint(graph.snap(modelPointOf(ev))));
		else
			dragEnd.setLocation(toScreenPoint(targetPort.getLocation(null)));
		highlightTarget(g2d);
		g2d.setColor(arrowColor);
		// draw arrow  
		if (sourcePort != null && dragStart != null && dragEnd != null) {
			drawArrow(g2d);
		}
	}//updateArrow  

	/**  
	 * Zeichnet den Pfeil: nutzt dragStart/dragEnd/controlX/Y  
	 * @param g2d  
	 */  
	private void drawArrow(Graphics2D g2d) {
		float dX =dragEnd.x -dragStart.x;
		float dY =dragEnd.y -dragStart.y;
		// The control point sits at the midpoint shifted by a quarter of the perpendicular, so the
		// preview always bends the same way. For a drag from (0,0) to (100,0) it lands at (50,25).
		controlX =dragStart.x +dX / 2 -dY / 4;
		controlY =dragStart.y +dY / 2 +dX / 4;
		path.reset();
		path.moveTo(dragStart.x, dragStart.y);
		path.quadTo(controlX, controlY, dragEnd.x, dragEnd.y);
		g2d.draw(path);
		// arrow tip
		float length = (float) Math.max(1.0, dragEnd.distance(controlX, controlY));
		// (dx,dy) is a 10 px step back from the tip. The two corners below branch off it by half
		// that step sideways.
		float dx = (float) (-10 * (dragEnd.getX() - controlX) / length);
		float dy = (float) (-10 * (dragEnd.getY() - controlY) / length);
		path.reset();
		path.moveTo(dragEnd.x, dragEnd.y);
		path.lineTo(dragEnd.x + dx - dy / 2, dragEnd.y + dy + dx / 2);
		path.lineTo(dragEnd.x + dx + dy / 2, dragEnd.y + dy - dx / 2);
		path.closePath();
		g2d.draw(path);
		g2d.fill(path);
	}//drawArrow  

	/**  
	 * Repaints the area to be dragged: nutzt dragStart/dragEnd/controlX/Y  
	 */  
	private void repaintArrowArea() {
		int arrowtipWidth =10;
		int minX =Math.min(Math.min(dragStart.x, dragEnd.x), (int) controlX);
		int minY =Math.min(Math.min(dragStart.y, dragEnd.y), (int) controlY);
		int maxX =Math.max(Math.max(dragStart.x, dragEnd.x), (int) controlX);
		int maxY =Math.max(Math.max(dragStart.y, dragEnd.y), (int) controlY);
		// The margin of half a tip width plus 2 px on each side covers the tip and the stroke.
		// Without it, stale pixels of the previous preview stay on screen.
		graph.paintImmediately(minX -arrowtipWidth / 2 -2, minY -arrowtipWidth / 2 -2, (maxX -minX) +arrowtipWidth +4, (maxY -minY) +arrowtipWidth +4); // +4: if dragging over the cell border
	}//repaintArrowArea   

	/**  
	 * Wird von updateArrow aufgerufen. Ermittelt den Rahmen um den Ziel-Port,  
	 * zeichnet aber kein Highlight.  
	 *     
	 */  
	protected void highlightTarget(Graphics g) {
		if (targetPort != null) {
			Rectangle2D r =null;
			if (GraphConstants.getOffset(targetPort.getAllAttributes()) != null)
				r =toScreenRect(targetPort.getBounds());
			else
				r =toScreenRect(targetPort.getParentView().getBounds());
			r.setFrame(r.getX() -3, r.getY() -3, r.getWidth() +6, r.getHeight() +6);
			if (!AppUtils.isMac()) {
			}
		}
	}//highlightTarget  

	/**  
	 * Zeichnet den Bereich um den Ziel-Port neu  
	 *  
	 */  
	protected void repaintTarget() {
		if (targetPort != null) {
			Rectangle2D r =null;
			if (GraphConstants.getOffset(targetPort.getAllAttributes()) != null)
				r =toScreenRect(targetPort.getBounds());
			else
				r =toScreenRect(targetPort.getParentView().getBounds());
			r.setFrame(r.getX() -3, r.getY() -3, r.getWidth() +6, r.getHeight() +6);
			graph.paintImmediately(r.getBounds());
		}
	}//repaintTarget  

	/**  
	 * Erzeugt Kante von sourcePort zu targetPort  
	 */  
	private void insertEdge() {
		logger.fine("DiagramMouseListener#insertEdge() entering");
		DefaultPort sourceElem =(DefaultPort) sourcePort.getCell();
		DefaultPort targetElem =(DefaultPort) targetPort.getCell();
		DefaultGraphCell from =(DefaultGraphCell) sourceElem.getParent();
		DefaultGraphCell to =(DefaultGraphCell) targetElem.getParent();
		// The port indices within their boxes are passed on, so the arrow in the model is attached
		// to the same ports.
		int fromNr =from.getIndex(sourceElem);
		int toNr =to.getIndex(targetElem);

		// modell-userobjekte von Start- und Zielkasten ermitteln
		Box boxBefore =(Box) from.getUserObject();
		Box boxAfter =(Box) to.getUserObject();

		// Pfeil im Modell anlegen  
		control.insertArrow(boxBefore,boxAfter,fromNr,toNr);

		// The preview and target highlight are erased before the state is cleared, because both
		// repaints need dragStart, dragEnd and targetPort.
		if (dragEnd != null && dragStart != null) {
			repaintArrowArea();
			repaintTarget();
		}

		// State wiederherstelen um neuen Pfeil anlegen zu können  
		connecting=false;
		targetPort =null;
		sourcePort =null;
		sourceBox =null;
		dragEnd =null;
		dragStart =null;

		logger.fine("DiagramMouseListener#insertEdge() exiting");
	}//insertEdge()  

	/**  
	 * Ermittelt den Graphcell  an X,Y.  
	 *   
	 * @param e  
	 *            Mausereignis  
	 * @return Cell oder NULL  
	 */  
	private GraphCell cellAtEvent(MouseEvent e) {
		Point2D modelPoint =eventPoint(e);
		GraphCell c1 =null;
		try {
			c1 =(GraphCell) graph.getFirstCellForLocation(modelPoint.getX(), modelPoint.getY());
		} catch (NullPointerException npe) {
			logger.log(Level.INFO, "DiagramMouseListener.getCellAt_NPEWhileGettingCell");
		}
		return c1;
	}//cellAtEvent()  

	/**  
	 * Ermittelt den Port an X,Y  
	 * @param e Mausereignis  
	 * @return Port View oder NULL  
	 */  
	private PortView portAtEvent(MouseEvent e) {
		Point2D modelPoint =eventPoint(e);
		PortView pv =graph.getPortViewAt(modelPoint.getX(), modelPoint.getY());
		// A port is returned only if its parent cell is connectable. Otherwise null is returned,
		// so arrows cannot snap to locked boxes.
		if (pv != null && GraphConstants.isConnectable(pv.getParentView().getAllAttributes()))
			return pv;
		else
			return null;
	}//portAtEvent()  

	/**  
	 * Liefert den Kasten zu einem bestimmten Port-View  
	 *   
	 * @param portView  
	 * @return Kasten als Model Element oder Null.  
	 */  
	private Box boxOf(PortView portView) {
		// This accepts a null view or a port cell, and for a port it uses the parent cell. The
		// result is null when there is no view or cell.
		DefaultGraphCell portCell =(portView == null) ? null : (DefaultGraphCell) portView.getCell();
		if (portCell instanceof Port) // auch DefaultPort
			portCell =(DefaultGraphCell) portCell.getParent();
		Box box =null;
		if (portCell != null)
			box =(Box) portCell.getUserObject();
		return box;
	}//boxOf()  

	public void setStartPoint(Point2D startPoint) {
		super.setStartPoint(startPoint);
		dragStart =(Point) startPoint;
		// A null start point ends any connection in progress, because it clears dragStart.
		if (dragStart == null) {
			connecting =false;
		}
	}
}
