/*
 * Keeps a JGraph graph model and a Diagram model in step in both directions. At construction it
 * inserts a cell for each diagram element through the kit and records each element-to-cell pair in
 * an identity map. Later, refresh compares that map with the diagram's elements: it removes stale
 * cells, inserts new ones, re-applies attributes to kept ones and then runs the kit's layout. The
 * inner listener works the other way, writing cell bounds, edge ends and port numbers back into
 * the model after each graph change. Insert and refresh work is wrapped in diagram begin/end
 * updates, and graphChanged writes back only outside an update, so the class's own graph edits do
 * not echo back into the model.
 */
package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.kits.DiagramKitApi;
import de.fenmedor.gui.tools.diagrams.kits.ExplorationKit;
import de.fenmedor.gui.tools.diagrams.views.BoxView;
import de.fenmedor.gui.tools.diagrams.views.DecoratedEdgeRenderer;
import de.fenmedor.gui.tools.diagrams.views.LabelView;
import de.fenmedor.gui.tools.diagrams.views.SFDVicinityBox;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.BoxClass;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.ImageboxGroup;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Label;
import de.fenmedor.model.elems.LoopLabel;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.util.ModelUtilities;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.jgraph.event.GraphModelEvent;
import org.jgraph.event.GraphModelListener;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.CellView;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;
import org.jgraph.graph.VertexView;
import org.jgraph.layout.JGraphLayoutAlgorithm;


class DiagramAbstraction {

	// shared empty connection set used when inserting vertices
	private static final ConnectionSet noConnections = new ConnectionSet();

	// orders elements for insertion: images, labels, boxes, arrows, then the rest
	private static final Comparator elementOrder = new Comparator() {
		// Casts both arguments to Element2, so sorting a list that holds anything else throws
		// ClassCastException.
		@Override
		public int compare(Object o1, Object o2) {
			return compareElements((Element2) o1, (Element2) o2);
		}

		// Sorts by rank first; only elements of equal rank fall through to
		// ModelUtilities.defaults. For example, a Label (rank 1) always sorts before an Arrow
		// (rank 3).
		public final int compareElements(final Element2 d1, final Element2 d2) {
			int r1 = rank(d1);
			int r2 = rank(d2);
			if (r1 < r2)
				return -1;
			else if (r1 > r2)
				return 1;
			else
				return ModelUtilities.defaults.compare(d1, d2);
		}

		// The instanceof tests run in this order, so an object that matches several types takes
		// the first, lowest rank. Everything that is not an image, label, box or arrow gets rank 4
		// and is inserted last.
		public final int rank(final Object o1) {
			if (o1 instanceof Imagebox)
				return 0;
			else if (o1 instanceof Label)
				return 1;
			else if (o1 instanceof Box)
				return 2;
			else if (o1 instanceof Arrow)
				return 3;
			else
				return 4;
		}
	};

	// orders elements for removal: arrows before boxes before the rest
	private static final Comparator arrowFirstOrder = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			return compareElements((Element2) o1, (Element2) o2);
		}

		// Arrows rank 0, so during removal the edges leave the graph before the boxes they
		// connect.
		private final int rank(final Object o1) {
			if (o1 instanceof Arrow)
				return 0;
			else if (o1 instanceof Box)
				return 1;
			else
				return 2;
		}

		// Ties within a rank fall back to ModelUtilities.defaults, as in elementOrder.
		public final int compareElements(final Element2 d1, final Element2 d2) {
			int r1 = rank(d1);
			int r2 = rank(d2);
			if (r1 < r2)
				return -1;
			else if (r1 > r2)
				return 1;
			else
				return ModelUtilities.defaults.compare(d1, d2);
		}
	};


	/**
	 * Maps each model element to its graph cell by reference identity, not equals, so two equal
	 * but distinct elements get separate cells. The insert methods fill it, removeElement empties
	 * entries, and cellFor reads it.
	 */
	private final Map cellsByElement = new IdentityHashMap();

	/**
	 * Registered only after the initial insertDiagram, so the cells created in the constructor
	 * never reach graphChanged.
	 */
	private final GraphModelListener modelListener = new DiagramGraphListener();

	private final GraphModel graphModel;

	private final DiagramGraph graphEditor;

	private final Diagram diagram;

	private final DiagramKitApi kit;

	/**
	 * When true, refresh skips the kit's layout algorithm.
	 */
	private boolean layoutSuppressed = false;

	Logger logger = Logger.getLogger(getClass().getPackage().getName());

	private ContextManager2 modelContext;

	/**
	 * Set dirty at the start of each graphChanged call and cleared at the end, on both the normal
	 * and the error path.
	 */
	private ScreenState2 busyIndicator;

	/**
	 * Filled by refresh with mapped elements that are no longer editable direct children of the
	 * diagram; these cells are removed.
	 */
	private final List pendingElements = new ArrayList();

	/**
	 * Filled by refresh with mapped elements that are still editable direct children of the
	 * diagram; their existing cells are re-edited instead of inserted again.
	 */
	private final List deferredElements = new ArrayList();


	/**
	 * The graph model comes from the kit. The whole diagram is inserted before the listener is
	 * attached, so this first insertion is not written back.
	 */
	public DiagramAbstraction(Diagram d, DiagramKitApi kit, DiagramGraph ge,
			ContextManager2 modelContext, ScreenState2 b1) {
		this.modelContext = modelContext;
		this.diagram = d;
		this.kit = kit;
		this.graphEditor = ge;
		busyIndicator = b1;
		this.graphModel = kit.getGraphModel();

		insertDiagram(d);
		graphModel.addGraphModelListener(modelListener);
	}

	public void setLayoutSuppressed(boolean layoutSuppressed) {
		this.layoutSuppressed = layoutSuppressed;
	}

	/**
	 * Builds the graph from scratch. It takes the first ImageboxGroup out of the element list,
	 * inserts the rest in elementOrder, and then sends each image in that group to the back. On
	 * any throwable it logs, rolls the update back and returns without calling endUpdate.
	 */
	private void insertDiagram(Diagram ds) {
		try {
			ds.beginUpdate("UndoableEdit.diagram_beginUpdate_graphChanged");
			List ct = new ArrayList(ds.getElements());
			List ls = new ArrayList(ct);
			ImageboxGroup igroup = null;
			// Iterates over the copy ls, so removing from ct does not disturb the loop. Only the
			// first ImageboxGroup is taken out, because of the break.
			for (int x = 0; x < ls.size(); x++) {
				Object obj = ls.get(x);
				if (obj instanceof ImageboxGroup) {
					igroup = (ImageboxGroup) obj;
					ct.remove(obj);
					break;
				}
			}
			Collections.sort(ct, elementOrder);
			int size = ct.size();
			for (int i = 0; i < size; i++) {
				insertElement((Element2) ct.get(i));
			}
			// Runs after all insertions, so these images end up behind every cell inserted above.
			// Images that have no cell are skipped.
			if (igroup != null) {
				List lx = igroup.getRefs();
				for (int i = 0; i < lx.size(); i++) {
					final Imagebox image = (Imagebox) lx.get(i);
					final DefaultGraphCell cell = cellFor(image);
					if (cell != null) {
						getGraphModel().toBack(new Object[] { cell });
						logger.log(Level.FINE,
								"DiagramAbstraction.sedding_image_back:" + image);
					}
				}
			}
		} catch (Throwable ex) {
			logger.log(
							Level.SEVERE,
							I18N.get("Errors").getString(
											"DiagramAbstraction.error.in.insertBoxesAndArrows"), ex);
			ds.rollbackUpdate("UndoableEdit.diagram_beginUpdate_graphChanged", ex);
			return;
		}
		ds.endUpdate("UndoableEdit.diagram_beginUpdate_graphChanged");
	}

	/**
	 * Boxes and arrows are always accepted. Any other element is inserted only if it sits
	 * somewhere under a Diagram; otherwise a RuntimeException is thrown.
	 */
	protected DefaultGraphCell insertElement(Element2 node) {
		if (node instanceof Box) {
			return insertBox((Box) node);
		}
		if (node instanceof Arrow) {
			return insertArrow((Arrow) node);
		}
		if (node.getAncestorByClass(Diagram.class) != null) {
			return insertOther(node);
		}
		throw new RuntimeException("Cannot insert " + node);
	}

	/**
	 * Ends any in-place edit before the cell disappears. The cell is removed together with its
	 * descendants, such as its ports. An element with no cell is ignored.
	 */
	protected void removeElement(Element2 element) {
		graphEditor.stopEditing();
		DefaultGraphCell cell = cellFor(element);
		if (cell != null) {
			cellsByElement.remove(element);
			List ts = DefaultGraphModel.getDescendants(graphModel, new Object[] { cell });
			graphModel.remove(ts.toArray());
		}
	}

	/**
	 * Collects new kit attributes and fresh connections for every listed element into one map and
	 * one connection set. graphModel.edit is then called once, so all changes arrive as a single
	 * graph event. Arrows are reconnected to the cells of their model ends.
	 */
	protected void editCells(List lst) throws NullPointerException {
		Map map = DiagramUtilities.createAttributes();
		ConnectionSet cs = new ConnectionSet();
		for (int i = 0, size = lst.size(); i < size; i++) {
			Element2 node = (Element2) lst.get(i);
			DefaultGraphCell cell = cellFor(node);
			map.put(cell, kit.getCellAttributes(node));
			if (node instanceof Arrow) {
				connectArrow((Arrow) node, cell, cs);
			}
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, "edit(): new attributes for class={0}: {1}", new Object[] {
						node.getClass(), map });
		}
		graphModel.edit(map, cs, null, null);
	}

	/**
	 * Always disconnects the edge first, so a stale connection is dropped even when the new one
	 * cannot be made. If either end has no cell, the edge stays disconnected and only a fine log
	 * entry is written.
	 */
	private void connectArrow(Arrow node, GraphCell edge, ConnectionSet cs)
			throws NullPointerException {
			DefaultGraphCell fromCell = cellFor(node.getFrom());
			DefaultGraphCell toCell = cellFor(node.getTo());
		cs.disconnect(edge);
        if (fromCell !=null && toCell !=null) {
		cs.connect(edge, findSourcePort(fromCell, node), findTargetPort(toCell, node));
        } else {
            logger.fine("Cannot connect "+fromCell+" with "+toCell);
		}
	}

	/**
	 * Idempotent: an already mapped box returns its existing cell. A box without a project returns
	 * null and gets no cell. The first cell that kit.createCells returns becomes the mapped
	 * vertex, and the whole array is inserted in one call. On failure the update is rolled back
	 * and the cell, possibly still null, is returned.
	 */
	DefaultGraphCell insertBox(Box node) {
        logger.finest("DiagramAbstraction.insertBox(), entering");
		DefaultGraphCell cell = cellFor(node);
		if (cell != null)
			return cell;

        if (node.getProject() == null) {
            logger.warning("DiagramAbstraction.insertBox(): insert "+node+" which has no project");
            return null;
        }
		try {
			diagram.beginUpdate("UndoableEdit.diagram_beginUpdate_insertBox");
			Map map = new HashMap();
			DefaultGraphCell[] cells = kit.createCells(node, map, noConnections);
			cell = cells[0];
			cellsByElement.put(node, cell);
			logger.log(Level.FINEST, "new cell for box {0}",
					node);
			graphModel.insert(cells, map, noConnections, null, null);


			this.checkLicenceLimit(node);
		} catch (Throwable throwable) {
			logger.log(
							Level.SEVERE,
							I18N.get("Errors").getString("DiagramAbstraction.error.in.insertBox"),
							throwable);
			diagram.rollbackUpdate("UndoableEdit.diagram_beginUpdate_insertBox", throwable);
			return cell;
		}
		diagram.endUpdate("insertBox");
        logger.log(Level.FINEST, "DiagramAbstraction.insertBox(), exiting {0}", node.getName());
		return cell;
	}

	// in the demo version, refresh the diagram once the project has 21 or more calculation elements
	private void checkLicenceLimit(Box node) {
		if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())
				&& ProjectElements.getCalculationElements(
								(Project) node.getAncestorByClass(Project.class)).size() >= 21) {
			this.refresh(false);
		}
	}

	/**
	 * Returns null when neither end has a cell. If only one end is missing and the model names it,
	 * that end is cast to Box and inserted first. For example, with a mapped from-box and an
	 * unmapped to-box, insertBox(to) runs and the edge is then created. If an end is still
	 * missing, nothing is inserted and null is returned.
	 */
	private DefaultGraphCell insertArrow(Arrow node) {
        logger.finest("DiagramAbstraction.insertArrow(), entering arrow="+node);
        DefaultGraphCell from = cellFor(node.getFrom());
        DefaultGraphCell to = cellFor(node.getTo());
		if (from == null && to == null)
			return null;

		DefaultGraphCell cell = null;
		if (from == null && node.getFrom() != null) {
			insertBox((Box) node.getFrom());
			from = cellFor(node.getFrom());
		}
		if (to == null && node.getTo() != null) {
			insertBox((Box) node.getTo());
			to = cellFor(node.getTo());
		}
        if (from!=null && to!=null) {
			cell = insertArrowEdge(node, from, to);
		} else {
			logger.log(
							Level.FINE,
							I18N.get("Errors").getString(
											"DiagramAbstraction.couldnt_insert_arrow_{0}", node));
		}
        logger.finest("DiagramAbstraction.insertArrow(), exiting");
		return cell;
	}

	/**
	 * Uses the arrow's stored from-port index when it is in range and points at a DefaultPort;
	 * otherwise it falls back to child 0. For example, fromPortNo 3 on a cell with 2 children, or
	 * fromPortNo -1, both yield child 0.
	 */
	private DefaultPort findSourcePort(DefaultGraphCell cell, Arrow node) throws NullPointerException {
		int ix = node.getFromPortNo();
		if (cell.getChildCount() > ix && ix >= 0) {
			TreeNode tn = cell.getChildAt(ix);
			if (tn instanceof DefaultPort)
				return (DefaultPort) tn;
		}
		return (DefaultPort) cell.getChildAt(0);
	}

	/**
	 * Same rule as findSourcePort, but driven by the arrow's to-port index.
	 */
	private DefaultPort findTargetPort(DefaultGraphCell cell, Arrow node) throws NullPointerException {
		int ix = node.getToPortNo();
		if (cell.getChildCount() > ix && ix >= 0) {
			TreeNode tn = cell.getChildAt(ix);
			if (tn instanceof DefaultPort)
				return (DefaultPort) tn;
		}
		return (DefaultPort) cell.getChildAt(0);
	}

	/**
	 * Idempotent like insertBox. The new edge carries the arrow as its user object and is inserted
	 * together with its kit attributes and connections in one call. After that, the arrow's
	 * coordinates are applied to the edge view if the layout cache already holds one.
	 */
	protected DefaultGraphCell insertArrowEdge(Arrow node,
			GraphCell from, GraphCell to) {

		DefaultGraphCell cell = cellFor((Element2) node);
		if (cell != null)
			return cell;
        logger.log(Level.FINEST, "insertArrow() entering, arrow={0}", node);
		try {
			diagram.beginUpdate("UndoableEdit.diagram_beginUpdate_insertArrow");
			cell = new DefaultEdge(node);
			Map map = DiagramUtilities.createAttributes();

			map.put(cell, kit.getCellAttributes(node));
			ConnectionSet cSet = new ConnectionSet();
			connectArrow(node, cell, cSet);
			cellsByElement.put(node, cell);

            logger.log(Level.FINEST, "insertArrow() new edge for arrow={0}", node);
			this.graphModel.insert(new Object[] { cell }, map, cSet, null, null);
			CellView cellview = graphEditor.getGraphLayoutCache().getMapping(cell, false);
			if (cellview != null) {
				DiagramUtilities.updateArrowCoords((EdgeView) cellview);
			}
		} catch (Throwable throwable) {
			logger.log(
							Level.SEVERE,
							I18N.get("Errors").getString("DiagramAbstraction.error.in.insertArrow"),
							throwable);
			diagram.rollbackUpdate("insertArrow", throwable);
			return cell;
		}
		diagram.endUpdate("insertArrow");
		logger.finest("insertArrow() exiting");
		return cell;
	}

	/**
	 * Inserts a cell only when the kit can edit the element and createCells returns at least one
	 * cell. Otherwise nothing is mapped and null is returned, while the update still ends
	 * normally. Errors roll back without being logged.
	 */
	private DefaultGraphCell insertOther(Element2 node) {
		DefaultGraphCell cell = cellFor(node);
		if (cell != null)
			return cell;

		try {
			diagram.beginUpdate("UndoableEdit.diagram_beginUpdate_insertLabel");

			AttributeMap map1 = DiagramUtilities.createAttributes();
			DefaultGraphCell[] cells = kit.createCells(node, map1,
					noConnections);
			if (kit.canEdit(node) && cells.length > 0) {
				cell = cells[0];
				cellsByElement.put(node, cell);
				if (logger.isLoggable(Level.FINEST))
					logger.log(Level.FINEST, "new cell for {0} {1}", new Object[] {
							node.getClass(), node });
				graphModel.insert(cells, map1, noConnections, null, null);

				// labels and images are kept behind the other cells
				List labels = diagram.getElementsByClass(Label.class);
				// Labels go to the back first and images after them, so images end up furthest
				// back and labels sit just in front of them.
				for (int i = 0; i < labels.size(); i++) {
					DefaultGraphCell cell2 = cellFor((Label) labels.get(i));
					graphModel.toBack(new Object[] { cell2 });
				}
				List images = diagram.getElementsByClass(Imagebox.class);
				for (int i = 0; i < images.size(); i++) {
					DefaultGraphCell cell2 = cellFor((Imagebox) images.get(i));
					graphModel.toBack(new Object[] { cell2 });
				}
				// A newly inserted image is sent back once more, behind everything pushed back
				// above.
				if (node instanceof Imagebox) {
					graphModel.toBack(new Object[] { cell });
				}
			}

		} catch (Throwable throwable) {
			diagram.rollbackUpdate("insertOther", throwable);
			return cell;
		}
		diagram.endUpdate("insertOther");
		return cell;
	}


	/**
	 * Aborts only when force is true, the diagram is within an update and the kit is not an
	 * ExplorationKit. For example, refresh(true) called during an update in a non-exploration kit
	 * returns at once, while refresh(false) always proceeds. Elements left in t after the
	 * partition below have no kept cell and are inserted. A mapped element that fails the
	 * editable-child test is removed and, if it is still listed by the diagram, inserted afresh.
	 */
	protected void refresh(boolean force) {

		if (diagram.withinUpdate()
						&& force
						&& !(kit instanceof ExplorationKit)
) {
			logger.log(Level.FINEST, "refresh() ABORT due to level={0}", new Integer(
							diagram.updateLevel()));
			return;
		}

		if (logger.isLoggable(Level.FINEST))
			logger.log(Level.FINEST, "refresh() entering, diagram name={0} type={1}", new Object[] {
					diagram.getName(), diagram.getType() });
		// The first ImageboxGroup is dropped from the list, as in insertDiagram, so it is never
		// inserted as a cell.
		List t = new ArrayList(diagram.getElements());
		List ls = new ArrayList(t);
		for (int i = 0; i < ls.size(); i++) {
			Object obj = ls.get(i);
			if (obj instanceof ImageboxGroup) {
				t.remove(obj);
				break;
			}
		}
		pendingElements.clear();
		deferredElements.clear();
		try {
			diagram.beginUpdate("UndoableEdit.diagram_beginUpdate_graphChanged");
			for (Iterator e = cellsByElement.keySet().iterator(); e.hasNext();) {
				Element2 element = (Element2) e.next();
				if (element.getParentElement() == diagram && kit.canEdit(element)) {
					t.remove(element);
					deferredElements.add(element);
				} else {
					pendingElements.add(element);
				}
			}

			// Boxes are inserted before arrows so insertArrow finds cells for both ends.
			Collections.sort(t, elementOrder);
			Collections.sort(pendingElements, arrowFirstOrder);
			for (Iterator e = pendingElements.iterator(); e.hasNext();) {
				removeElement((Element2) e.next());
			}

			for (Iterator e = t.iterator(); e.hasNext();) {
				insertElement((Element2) e.next());
			}

			editCells(deferredElements);

			// The layout runs inside the same update, so the graph events it causes are not
			// written back by graphChanged.
			JGraphLayoutAlgorithm jgal = kit.getLayoutAlgorithm();
			if (jgal != null && !layoutSuppressed)
				jgal.run(graphEditor, null);

		} catch (Throwable throwable) {
			logger.log(
							Level.SEVERE,
							I18N.get("Errors").getString("DiagramAbstraction.error.in.refresh"),
							throwable);
			diagram.rollbackUpdate("refresh", throwable);
			return;
		}
		diagram.endUpdate("refresh");
		logger.finest("refresh() exiting");
	}

	/**
	 * Returns null for an element that has no cell.
	 */
	protected DefaultGraphCell cellFor(Element2 node) {
		return (DefaultGraphCell) cellsByElement.get(node);
	}

	protected GraphModel getGraphModel() {
		return graphModel;
	}



	/**
	 * Carries changes from the graph back to the model. graphChanged handles structural and bounds
	 * changes, and propertyChange refreshes arrow coordinates when an edge renderer reports a
	 * change.
	 */
	private class DiagramGraphListener implements GraphModelListener, PropertyChangeListener {
		/**
		 * Keyed by edge view. Filled in graphChanged for arrows returned by the diagram's
		 * navcoords query whose cells appear in a change, and read by propertyChange.
		 */
		private Map arrowByView = new HashMap();

		private final List vicinityBoxes = new ArrayList();

		/**
		 * For a DecoratedEdgeRenderer event, copies the view coordinates into the mapped arrow of
		 * every recorded edge view that uses that renderer.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			final Object o1 = evt.getSource();
			if (o1 instanceof DecoratedEdgeRenderer) {
				final DecoratedEdgeRenderer c1 = (DecoratedEdgeRenderer) o1;
				for (Iterator i = arrowByView.keySet().iterator(); i.hasNext();) {
					EdgeView v1 = (EdgeView) i.next();
					if (c1 == v1.getRenderer()) {
						DiagramUtilities
										.setCoordinates((Arrow) this.arrowByView.get(v1), v1);
					}
				}
			}
		}

		/**
		 * The view map is updated on every change, even during an update. Model write-back happens
		 * only outside an update and only when the change lists cells. Each changed object is cast
		 * to DefaultGraphCell.
		 */
		public void graphChanged(GraphModelEvent e) {
			busyIndicator.setDirty(true);

			Object cs[] = e.getChange().getChanged();

			if (diagram != null) {
				if (cs.length > 0) {
					List ls = diagram.getElementsByClassAndProperty(Arrow.class, "navcoords", "",
									2);
					int cnt = ls.size();
					for (int j = 0; j < cnt; j++) {
						Arrow a = (Arrow) ls.get(j);
						for (int i = 0; i < cs.length; i++) {
							DefaultGraphCell cell = (DefaultGraphCell) cs[i];
							Object o2 = cell.getUserObject();
							if (o2 == a) {
								EdgeView v1 = (EdgeView) graphEditor.getGraphLayoutCache()
												.getMapping(cell, false);
								if (v1 != null) {
									this.arrowByView.put(v1, a);
								}
							}
						}
					}
				}
			}

			if (logger.isLoggable(Level.FINER)) {
				logger.log(
								Level.FINER,
								"graphChanged() entered, inSwing={0} updateLevel={1} changelength={2}",
								new Object[] { new Boolean(SwingUtilities.isEventDispatchThread()),
										new Integer(diagram.updateLevel()), new Integer(cs.length) });
			}

			// Graph edits made by this class's own insert, refresh and update paths run inside an
			// update, so they stop here. Nested editCells calls made from the loop below come back
			// here during the update and are skipped.
			if (!diagram.withinUpdate() && cs.length > 0) {
				try {
					diagram.beginUpdate("UndoableEdit.diagram_beginUpdate_graphChanged");
					vicinityBoxes.clear();
					for (int x = 0; x < cs.length; x++) {
						DefaultGraphCell cell = (DefaultGraphCell) cs[x];
						Object obj = cell.getUserObject();
						if (logger.isLoggable(Level.FINEST))
							logger.log(
											Level.FINEST,
											"graphChanged(), cell={0}, class of cell={1}, user object={2}, class of user object={3}",
											new Object[] {
													cell,
													cell.getClass(),
													obj,
													(obj == null) ? "" : obj.getClass().getName() });

						// The tests run in this order, so an object matching several types is
						// handled by the first branch only; LoopLabel is therefore tested before
						// Label. Arrows and boxes are updated only while they still belong to a
						// Diagram.
						if (obj instanceof Arrow
								&& ((Arrow) obj).getAncestorByClass(Diagram.class) != null)
							updateArrowEdge((Arrow) obj, (DefaultEdge) cell);
						else if (obj instanceof Box
										&& ((Box) obj).getAncestorByClass(Diagram.class) != null) {
							updateBoxBounds((Box) obj, cell);
						} else if (obj instanceof SFDVicinityBox) {
							collectVicinityBox((SFDVicinityBox) obj, cell);
						} else if (obj instanceof LoopLabel) {
							updateLoopLabel((LoopLabel) obj, cell);
						} else if (obj instanceof Label) {
							updateLabel((Label) obj, cell);
						} else if (obj instanceof Imagebox) {
							updateImagebox((Imagebox) obj, cell);
                        }
					}
					// Vicinity boxes are collected in the loop and repositioned once, after every
					// changed cell has been handled.
					updateVicinityBoxes();
				} catch (Throwable throwable) {
					logger.log(
									Level.SEVERE,
									I18N.get("Errors").getString(
													"DiagramAbstraction.error.in.graphChanged"),
									throwable);
					diagram.rollbackUpdate("UndoableEdit.diagram_beginUpdate_graphChanged",
									throwable);
					busyIndicator.setDirty(false);
					return;
				}
				diagram.endUpdate("graphChanged");
			}
			logger.finer("graphChanged() exiting");
			busyIndicator.setDirty(false);
		}

		/**
		 * For kits other than SFDKit, the cell's size is copied to every box in the project that
		 * BoxClass returns for this box, and the result is true if any of them is a ghost. If the
		 * position changed, the inner points of arrows to or from this box are transformed, but
		 * only when isSelectionPair holds for the pair of end cells. Casting truncates, so bounds
		 * x of 10.7 store 10.
		 */
		private boolean updateBoxBounds(Box node, DefaultGraphCell cell) {
			boolean changed = false;
			Map map = cell.getAttributes();
			Rectangle2D r = GraphConstants.getBounds(map);
			if (!(kit instanceof de.fenmedor.gui.tools.diagrams.kits.SFDKit)) {
				BoxClass cls = new BoxClass(node);
				List ls = cls.getBoxesInProject();
				for (int i = 0; i < ls.size(); i++) {
					Box b1 = (Box) ls.get(i);
					if (b1.getGhost())
						changed = true;
					b1.setWidth((int) r.getWidth());
					b1.setHeight((int) r.getHeight());
				}
			}
			Coord pos = node.getCoord();
			int oldBoxX = pos.getXpos();
			int oldBoxY = pos.getYpos();
			int newBoxX = (int) r.getX();
			int newBoxY = (int) r.getY();
			if (oldBoxX != newBoxX || oldBoxY != newBoxY) {
				pos.setXpos(newBoxX);
				pos.setYpos(newBoxY);
				for (Iterator i = node.getIncoming().iterator(); i.hasNext();) {
					Arrow a = (Arrow) i.next();
					DefaultGraphCell cell2 = cellFor(a.getFrom());
					if (isSelectionPair(cell2, cell))
						transformArrowPoints(a, cell2, oldBoxX, oldBoxY, newBoxX, newBoxY);
				}
				for (Iterator i = node.getOutgoing().iterator(); i.hasNext();) {
					Arrow a = (Arrow) i.next();
					DefaultGraphCell cell2 = cellFor(a.getTo());
					if (isSelectionPair(cell, cell2))
						transformArrowPoints(a, cell2, oldBoxX, oldBoxY, newBoxX, newBoxY);
				}
			}
			return changed;
		}

		/**
		 * Size is always copied. The position is written only when it changed, and a detached
		 * coord is first added back to the label.
		 */
		private void updateLoopLabel(LoopLabel node, DefaultGraphCell cell) {
			Map map = cell.getAttributes();
			Rectangle2D r = GraphConstants.getBounds(map);
			node.setWidth((int) r.getWidth());
			node.setHeight((int) r.getHeight());
			Coord pos = node.getCoord();
			int newBoxX = (int) r.getX();
			int newBoxY = (int) r.getY();
			if (pos.getXpos() != newBoxX || pos.getYpos() != newBoxY) {
				if (pos.getParentElement() == null) {
					node.addElement(pos);
				}
				pos.setXpos(newBoxX);
				pos.setYpos(newBoxY);
			}
		}

		private void updateLabel(Label node, DefaultGraphCell cell) {
			updateCoord(node.getCoord(), cell);
			Rectangle2D r = GraphConstants.getBounds(cell.getAttributes());
			node.setWidth((int) r.getWidth());
			node.setHeight((int) r.getHeight());
		}

		/**
		 * Shows a wait dialog while the coord and size are copied and the kit's attributes are
		 * re-applied to the image cell. The editCells event arrives during this update, so it is
		 * not written back again.
		 */
		private void updateImagebox(final Imagebox node, final DefaultGraphCell cell) {
			WaitDialogThread pg = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
			pg.start();
			updateCoord(node.getCoord(), cell);
			Rectangle2D r = GraphConstants.getBounds(cell.getAttributes());
			node.setWidth((int) r.getWidth());
			node.setHeight((int) r.getHeight());

			List ls = new ArrayList(1);
			ls.add(node);
			editCells(ls);
			pg.destroy();
		}

		/**
		 * Casting truncates the bounds, for example x of 42.9 becomes 42. An unchanged position is
		 * not written.
		 */
		private void updateCoord(Coord pos, DefaultGraphCell cell) {
			Rectangle2D r = GraphConstants.getBounds(cell.getAttributes());
			int newBoxX = (int) r.getX();
			int newBoxY = (int) r.getY();
			if (pos.getXpos() != newBoxX || pos.getYpos() != newBoxY) {
				pos.setXpos(newBoxX);
				pos.setYpos(newBoxY);
			}
		}

		// true when exactly one of the two cells is selected, unless it is a box-to-label pair
		private boolean isSelectionPair(DefaultGraphCell cell, DefaultGraphCell cell2) {
			// b1 is true when exactly one of the two cells is selected, because the second
			// selection test is combined with XOR.
			boolean b1 = graphEditor.getSelectionModel().isCellSelected(cell2);
			b1 ^= graphEditor.getSelectionModel().isCellSelected(cell);
			// Casts the views to VertexView, so both arguments must be vertex cells or have no
			// view.
			VertexView v1 = (VertexView) graphEditor.getGraphLayoutCache().getMapping(cell, false);
			VertexView v2 = (VertexView) graphEditor.getGraphLayoutCache().getMapping(cell2, false);
			boolean b2 = v1 instanceof BoxView && v2 instanceof LabelView;
			if (!b2 && b1) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Only records the box; the cell is not used.
		 */
		private void collectVicinityBox(SFDVicinityBox node, DefaultGraphCell cell) {
			vicinityBoxes.add(node);

		}

		private void updateVicinityBoxes() {
			for (int i = 0, size = vicinityBoxes.size(); i < size; i++) {
				SFDVicinityBox v = (SFDVicinityBox) vicinityBoxes.get(i);
				v.updatePosition();
			}
		}

		// rotates and scales the inner points of the arrow around the fixed end cell
		// so that they follow the moved box
		private void transformArrowPoints(Arrow node, DefaultGraphCell cell, int oldX, int oldY,
				int newX, int newY) {
			// v1 and v2 run from the fixed cell's top-left corner to the moved box's old and new
			// corners. phi is the angle between them, with its sign taken from the cross product
			// z, and s is the ratio of their lengths. Example: fixed (0,0), old (100,0), new
			// (0,100) gives z = -10000, phi = -π/2 and s = 1.
			final Rectangle2D old = GraphConstants.getBounds(cell.getAttributes());
			final int x = (int) old.getX();
			final int y = (int) old.getY();
			final int vx1 = oldX - x;
			final int vy1 = (oldY - y);
			final int vx2 = newX - x;
			final int vy2 = (newY - y);
			final double len1 = Math.sqrt(vx1 * vx1 + vy1 * vy1);
			final double len2 = Math.sqrt(vx2 * vx2 + vy2 * vy2);
			final double z = vy1 * vx2 - vx1 * vy2;
			final double z1 = (z < 0) ? -1 : 1;
			final double phi = z1 * Math.acos((vx1 * vx2 + vy1 * vy2) / (len1 * len2));
			final double s = len2 / len1;
			final DefaultGraphCell cell2 = cellFor((Element2) node);
			EdgeView v2 = (EdgeView) graphEditor.getGraphLayoutCache().getMapping(cell2, false);
			final int x0 = (int) old.getCenterX();
			final int y0 = (int) old.getCenterY();
			// The chain maps each point p to c + s·R(-phi)·(p - c), where c is the fixed cell's
			// centre.
			final AffineTransform at = new AffineTransform();
			at.translate(x0, y0);
			at.scale(s, s);
			at.rotate(-phi);
			at.translate(-x0, -y0);
			if (v2 == null) {
				logger.log(Level.INFO, "View for " + node + " is null");
				return;
			}
			// Only the inner points, indices 1 to count-2, are moved; the first and last points
			// stay on the ports.
			for (int i = 1, size = v2.getPointCount() - 1; i < size; i++) {
				Point2D p = v2.getPoint(i);
				at.transform(p, p);
			}
			// The points go straight into the cell's attribute map rather than through
			// graphModel.edit, so no further graph event is raised; the arrow's stored coordinates
			// are then updated from the view.
			GraphConstants.setPoints(cell2.getAttributes(), v2.getPoints());
			DiagramUtilities.setCoordinates(node, v2);
		}

		/**
		 * Records the index of the edge's source port as the arrow's from-port. It returns false
		 * when the port has no parent cell, the cell has no Box or the box has no ref, and also
		 * when the ref is an Aggregate that differs from the current from-box. If the edge now
		 * starts at a different box and all three boxes are internal, both the arrow and its IEdge
		 * ref are re-pointed. Otherwise a new Interaction from the new box's ref to the to-box's
		 * ref replaces the old ref, which is destroyed. An edge without a source throws.
		 */
		private boolean updateSourceEnd(DefaultEdge edge, Arrow node) {
			DefaultGraphCell cellFrom = null;
			DefaultPort source = (DefaultPort) edge.getSource();
			if (source != null) {
				cellFrom = (DefaultGraphCell) source.getParent();
				if (cellFrom == null)
					return false;
				final int ix = cellFrom.getIndex(source);
				node.setFromPortNo(ix);
				
				Box box = (Box) cellFrom.getUserObject();
				if (box == null)
					return false;

				Element2 elem = box.getRef();
				if (elem == null)
					return false;
				if (!(elem instanceof Aggregate) || node.getFrom() == box) {

					if (node.getFrom() != box) {
						if (((Box) node.getFrom()).isInternal() && ((Box) node.getTo()).isInternal()
										&& box.isInternal()) {
							IEdge ed2 = (IEdge) node.getRef();
							node.setFrom(box);
							ed2.setFrom(elem);
							kit.getEditorController().refreshDiagram(diagram);
						} else {
							Element2 oldref = node.getRef();
							Interaction ref = EditingUtilities.createInteraction(
											(Model) box.getRef().getAncestorByClass(Model.class),
											box.getRef(), ((Box) node.getTo()).getRef(), null, null);
							node.setFrom(box);
							node.setRef(ref);
							oldref.destroy();
							kit.getEditorController().refreshDiagram(diagram);
							ArrayList ls = new ArrayList(1);
							ls.add(node);
							editCells(ls);
						}
					}
					return true;
				}
				return false;
			} else {
				throw new RuntimeException("Found edge w/o source");
			}
		}

		/**
		 * Mirrors updateSourceEnd for the target end. A new Interaction runs from the from-box's
		 * ref to the newly hit box's ref.
		 */
		private boolean updateTargetEnd(DefaultEdge edge, Arrow node) {
			DefaultGraphCell cellTo = null;
			DefaultPort target = (DefaultPort) edge.getTarget();
			if (target != null) {
				cellTo = (DefaultGraphCell) target.getParent();
				if (cellTo == null)
					return false;
				node.setToPortNo(cellTo.getIndex(target));
				Box box = (Box) cellTo.getUserObject();
				if (box == null)
					return false;

				Element2 elem = box.getRef();
				if (elem == null)
					return false;
				if (!(elem instanceof Aggregate) || node.getTo() == box) {
					if (node.getTo() != box) {
						if (((Box) node.getFrom()).isInternal() && ((Box) node.getTo()).isInternal()
										&& box.isInternal()) {
							IEdge ed2 = (IEdge) node.getRef();
							node.setTo(box);
							ed2.setTo(elem);
							kit.getEditorController().refreshDiagram(diagram);
						} else {
							Element2 oldref = node.getRef();
							Interaction ref = EditingUtilities.createInteraction(
											(Model) box.getRef().getAncestorByClass(Model.class),
											((Box) node.getFrom()).getRef(), box.getRef(), null, null);
							node.setTo(box);
							node.setRef(ref);
							oldref.destroy();
							kit.getEditorController().refreshDiagram(diagram);
							ArrayList ls = new ArrayList(1);
							ls.add(node);
							editCells(ls);
						}

					}
					return true;
				}
				return false;
			} else {
				throw new RuntimeException("Found edge w/o target");
			}
		}

		/**
		 * Both ends are always evaluated, so both port numbers get recorded. If both ends are
		 * accepted, the view coordinates are copied into the arrow. Otherwise editCells reconnects
		 * the edge to the cells of the arrow's model ends, which undoes a drop onto a rejected
		 * box.
		 */
		private void updateArrowEdge(Arrow node, DefaultEdge edge) {
			boolean b1 = updateSourceEnd(edge, node);
			boolean b2 = updateTargetEnd(edge, node);
			if (b1 && b2) {
				EdgeView v1 = (EdgeView) graphEditor.getGraphLayoutCache().getMapping(edge, false);
				DiagramUtilities.setCoordinates(node, v1);
			} else {
				List ls = new ArrayList(1);
				ls.add(node);
				editCells(ls);
			}
		}

	}

}
