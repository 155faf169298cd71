package de.fenmedor.gui.tools.diagrams.models;

import de.fenmedor.gui.tools.diagrams.views.SFDVicinityArrow;
import de.fenmedor.gui.tools.diagrams.views.SFDVicinityBox;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphSelectionModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.Edge;

/**
 * Selecting any part of a rate group (rate box, vicinity box, vicinity arrow or flow arrow) pulls
 * in the rest of the group, so the parts move and are removed together.
 */
@SuppressWarnings("serial")
public class DiagramSelectionModel extends DefaultGraphSelectionModel {
	public DiagramSelectionModel(JGraph gp) {
		super(gp);
	}

	/**
	 * Overwritten for adding the dependent cells on selection
	 */
	@Override
	public void setSelectionCells(Object[] cells) {
		Object[] oa = expandSelection(cells);
		super.setSelectionCells(oa);
	}

	/**
	 * Overwritten for adding the dependent cells on selection
	 */
	@Override
	public void addSelectionCells(Object[] cells) {
		Object[] oa = expandSelection(cells);
		super.addSelectionCells(oa);
	}

	/**
	 * Overwritten for adding the dependent cells on selection
	 */
	@Override
	public void removeSelectionCells(Object[] cells) {
		// Removal is expanded as well, so deselecting one part deselects its whole group.
		Object[] oa = expandSelection(cells);
		super.removeSelectionCells(oa);
	}

	private Object[] expandSelection(Object[] cells) {
		Object[] oa = cells;
		// A null array is passed on unchanged so the superclass handles it.
		if (cells == null)
			return null;
		// The set drops duplicates when several selected cells expand to the same group; the order
		// of the resulting array is not kept.
		HashSet hs = new HashSet();
		for (int i = 0; i < cells.length; i++) {
			// Cells that are not DefaultGraphCell are dropped from the selection entirely.
			if (cells[i]instanceof DefaultGraphCell) {
				oa = expandCell((DefaultGraphCell) cells[i]);
				for (int j = 0; j < oa.length; j++) {
					hs.add(oa[j]);
				}
			}
		}
		// Group members that were not found come out as null, and the set keeps one null entry.
		oa = hs.toArray();
		return oa;
	}

	/**
	 * Searches for an attached vicinity box from this box
	 */
	@SuppressWarnings("unchecked")
	private DefaultGraphCell findVicinityBoxNeighbor(DefaultGraphCell node) {
		DefaultGraphCell erg = null;
		List ports = getPorts(node);
		for (Iterator it0 = ports.iterator(); it0.hasNext();) {
			DefaultPort p = (DefaultPort) it0.next();
			for (Iterator it = p.edges(); it.hasNext();) {
				Edge e = (Edge) it.next();
				DefaultPort trg = null;
				// Only a port that is one end of the edge yields a neighbour; otherwise trg stays
				// null and the edge is skipped.
				if (e.getSource() == p)
					trg = (DefaultPort) e.getTarget();
				else if (e.getTarget() == p)
					trg = (DefaultPort) e.getSource();
				if (trg == null)
					continue;
				// Assumes the opposite end is a port with a parent cell.
				DefaultGraphCell s = (DefaultGraphCell) trg.getParent();
				if (isVicinityBox(s)) {
					erg = s;
					break;
				}
			}
			// Only the first match is kept; the outer loop stops as soon as one is found.
			if (erg != null)
				break;
		}
		return erg;
	}

	/**
	 * Searches for an attached rate box from this box
	 */
	@SuppressWarnings("unchecked")
	private DefaultGraphCell findRateNeighbor(DefaultGraphCell node) {
		DefaultGraphCell erg = null;
		List ports = getPorts(node);
		for (Iterator it0 = ports.iterator(); it0.hasNext();) {
			DefaultPort p = (DefaultPort) it0.next();
			for (Iterator it = p.edges(); it.hasNext();) {
				Edge e = (Edge) it.next();
				DefaultPort trg = null;
				if (e.getSource() == p)
					trg = (DefaultPort) e.getTarget();
				else if (e.getTarget() == p)
					trg = (DefaultPort) e.getSource();
				if (trg == null)
					continue;
				DefaultGraphCell s = (DefaultGraphCell) trg.getParent();
				if (isRateBox(s)) {
					erg = s;
					break;
				}
			}
			if (erg != null)
				break;
		}
		return erg;
	}

	/**
	 * Tries to return the target box of the given edge without regard of
	 * connection to ports
	 */
	private DefaultGraphCell getTargetCell(Edge e) {
		// Handles edges attached either to a port or directly to a cell.
		Object o = e.getTarget();
		if (o instanceof DefaultPort)
			o = ((DefaultPort) o).getParent();
		return (DefaultGraphCell) o;
	}

	/**
	 * Returns a vicinity edge connected to this rate box, if existent. If not
	 * <code>null</code> will be returned.
	 */
	@SuppressWarnings("unchecked")
	private Edge findVicinityEdge(DefaultGraphCell node) {
		Edge erg = null;
		List ports = getPorts(node);
		for (Iterator it0 = ports.iterator(); it0.hasNext();) {
			DefaultPort p = (DefaultPort) it0.next();
			for (Iterator it = p.edges(); it.hasNext();) {
				Edge e = (Edge) it.next();
				DefaultPort trg = null;
				if (e.getSource() == p)
					trg = (DefaultPort) e.getTarget();
				else if (e.getTarget() == p)
					trg = (DefaultPort) e.getSource();
				if (trg == null)
					continue;
				DefaultGraphCell s = (DefaultGraphCell) trg.getParent();
				if (isVicinityBox(s)) {
					// Returns the edge itself rather than the box it leads to.
					erg = e;
					break;
				}
			}
			if (erg != null)
				break;
		}
		return erg;
	}

	/**
	 * Tries to return the source box of the given edge without regard of
	 * connection to ports
	 */
	@SuppressWarnings("unchecked")
	private DefaultGraphCell getSourceCell(Edge e) {
		Object o = e.getSource();
		if (o instanceof DefaultPort)
			o = ((DefaultPort) o).getParent();
		return (DefaultGraphCell) o;
	}

	/**
	 * Returns a level edge connected to this rate box, if existent. If not
	 * <code>null</code> will be returned.
	 */
	@SuppressWarnings("unchecked")
	private Edge findLevelEdge(DefaultGraphCell node) {
		Edge erg = null;
		List ports = getPorts(node);
		for (Iterator it0 = ports.iterator(); it0.hasNext();) {
			DefaultPort p = (DefaultPort) it0.next();
			for (Iterator it = p.edges(); it.hasNext();) {
				Edge e = (Edge) it.next();
				DefaultPort trg = null;
				if (e.getSource() == p)
					trg = (DefaultPort) e.getTarget();
				else if (e.getTarget() == p)
					trg = (DefaultPort) e.getSource();
				if (trg == null)
					continue;
				DefaultGraphCell s = (DefaultGraphCell) trg.getParent();
				if (isLevelBox(s)) {
					// Only the first edge that leads to a level box is returned, even if the rate
					// box has several.
					erg = e;
					break;
				}
			}
			if (erg != null)
				break;
		}
		return erg;
	}

	/**
	 * Returns an array of dependent cells
	 */
	private Object[] expandCell(final DefaultGraphCell cell) {
		DefaultGraphCell rate;
		// mark attached objects for group move etc.
		if (isRateBox(cell)) {
			// Each selected kind is traced back to its rate box, and the group is then built
			// around that rate box.
			rate = cell;
		} else if (isVicinityBox(cell)) {
			// May be null when no rate box is attached; the lookups below then return null as
			// well.
			rate = findRateNeighbor(cell); // find a rate box in the neighborhood
		} else if (isVicinityArrow(cell)) {
			// A vicinity arrow is assumed to point into the rate box.
			rate = getTargetCell((Edge) cell);
		} else if (isFlowArrow(cell)) {
			// A flow arrow is assumed to start at the rate box.
			rate = getSourceCell((Edge) cell);	
		} else {
			// Cells of other kinds are selected alone, without any group.
			return new Object[] { cell }; // keep the selection as it is
		}
		// Any entry that was not found is null here.
		Object[] a = {
				cell,
				rate,
				findVicinityBoxNeighbor(rate), 
				findLevelEdge(rate),
				findVicinityEdge(rate) };

		return a;
	}

	/**
	 * Get the list of ports within the given graph cell
	 */
	private List getPorts(DefaultGraphCell gc) {
		List erg = new ArrayList();
		// A null cell gives an empty list, so the neighbour searches return null.
		if (gc == null)
			return erg;
		for (int i = 0; i < gc.getChildCount(); i++) {
			TreeNode n = gc.getChildAt(i);
			if (n instanceof DefaultPort) {
				erg.add(n);
			}
		}

		return erg;
	}

	/**
	 * Checks whether the tree node is a vicinity box or not.
	 * 
	 * @param node
	 *            The node to be tested for being a vicinity box
	 * @return - <code>true</code> if the given <b>node</b> contains a vicinity
	 *         box, <br>
	 *         - or <code>false</code> if there is no compatible vicinity box
	 *         found.
	 */
	public boolean isVicinityBox(DefaultGraphCell node) {
		// A port is replaced by its owning cell before the user object is tested.
		if (node instanceof DefaultPort)
			node = (DefaultGraphCell) node.getParent();

		if (node == null)
			return false;
		Object u = node.getUserObject();
		if (u instanceof SFDVicinityBox)
			return true;
		return false;
	}

	/**
	 * Checks whether the tree node is a rate box or not.
	 * 
	 * @param node
	 *            The node to be tested for being a rate box
	 * @return <code>true</code> if the given <b>node</b> is found to be a rate box and <br>
	 *         false</code> for all other object types
	 */
	public boolean isRateBox(DefaultGraphCell node) {
		if (node == null)
			return false;
		Object erg = node.getUserObject();
		// Only a Box can count as a rate box; any other user object gives false.
		if (erg instanceof Box)
			return ((Box) erg).isRate();
		return false;
	}
	
	/**
	 * Checks whether the tree node is a level box or not.
	 * 
	 * @param node
	 *            The node to be tested for being a level box
	 * @return <code>true</code> if the given <b>node</b> is found to be a level box and <br>
	 *         false</code> for all other object types
	 */
	public boolean isLevelBox(DefaultGraphCell node) {
		if (node == null)
			return false;
		Object erg = node.getUserObject();
		if (erg instanceof Box)
			return ((Box) erg).isLevel();
		return false;
	}

	/**
	 * Checks whether the tree node is a vicinity arrow or not.
	 * 
	 * @param node
	 *            The node to be tested for being a vicinity arrow
	 * @return <code>true</code> if the given <b>node</b> is found to be a
	 *         vicinity arrow and <br>
	 *         false</code> for all other object types or a node thats is
	 *         <code>null</code>
	 */
	public boolean isVicinityArrow(DefaultGraphCell node) {
		if (node == null)
			return false;
		Object u = node.getUserObject();
		if (u instanceof SFDVicinityArrow)
			return true;
		return false;
	}
	
	/**
	 * Checks whether the tree node is a flow arrow or not.
	 * 
	 * @param node
	 *            The node to be tested for being a flow arrow
	 * @return <code>true</code> if the given <b>node</b> is found to be a flow
	 *         arrow and <br>
	 *         false</code> for all other object types or a node thats is
	 *         <code>null</code>
	 */
	public boolean isFlowArrow(DefaultGraphCell node) {
		if (node == null)
			return false;
		Object erg = node.getUserObject();
		if (erg instanceof Arrow)
			return ((Arrow) erg).isFlow();
		return false;
	}
}
