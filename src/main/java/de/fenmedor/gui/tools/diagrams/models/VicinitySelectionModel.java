/*
 * Widens every selection change on a JGraph so that picking any member of a rate group picks the
 * whole group. Each of the three selection entry points passes its cells through expandSelection,
 * which traces each cell to its rate box via expandCellGroup and then collects that rate's
 * vicinity box, level edge and vicinity edge. The find methods walk the ports among a cell's
 * children, look at the far end of every edge on each port and return the first match. The
 * is-predicates classify cells only by their user object.
 */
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
 * Selection always covers a whole rate group: the rate box, its vicinity box, the edge to its
 * level box and the edge to the vicinity box.
 */
public class VicinitySelectionModel extends DefaultGraphSelectionModel {

	public VicinitySelectionModel(JGraph graph) {
		super(graph);
	}

	public void setSelectionCells(Object[] cells) {
		super.setSelectionCells(expandSelection(cells));
	}
	
	public void addSelectionCells(Object[] cells) {
		super.addSelectionCells(expandSelection(cells));
	}

	/**
	 * Removal is expanded too, so deselecting one member of a group deselects all four members
	 * together.
	 */
	public void removeSelectionCells(Object[] cells) {
		super.removeSelectionCells(expandSelection(cells));
	}
	
	/**
	 * A HashSet removes duplicates when several members of one group are selected, so result order
	 * is not kept; non-cell entries are dropped.
	 */
	private Object[] expandSelection(Object[] cells) {
		// A null array is handed to the superclass unchanged.
		if(cells == null) return null;
		HashSet al = new HashSet();
		for(int i = 0; i < cells.length; i++) {
			if(!(cells[i] instanceof DefaultGraphCell)) continue;
			Object[] nextCells = expandCellGroup((DefaultGraphCell)cells[i]);
			for(int ii = 0; ii < nextCells.length; ii++) {
				al.add(nextCells[ii]);
			}
		}
		return al.toArray();
	}

	/**
	 * A vicinity arrow leads to the rate via its target, a flow arrow via its source; any other
	 * cell stays alone.
	 */
	private Object[] expandCellGroup(DefaultGraphCell dgc) {
		DefaultGraphCell dgcRate;
		if(isRateBox(dgc)) {
			dgcRate = dgc;
		} else if(isVicinityBox(dgc)) {
			dgcRate = findRateBox(dgc);
		} else if(isVicinityArrow(dgc)) {
			dgcRate = getTargetCell((Edge)dgc);
		} else if(isFlowArrow(dgc)) {
			dgcRate = getSourceCell((Edge)dgc);
		} else {
			return new Object[] { dgc };
		}
		// Members not found are null; with no rate box found, every entry except the rate itself
		// may be null.
		return new Object[] {
			dgcRate,
			findVicinityBox(dgcRate),
			findLevelEdge(dgcRate),
			findVicinityEdge(dgcRate)};
	}

	/**
	 * An edge end may be a port or a cell; a port is replaced by its parent so callers always get
	 * the owning cell. A null source yields null, and the find methods then return null because
	 * getPortChildren gives an empty list.
	 */
	private DefaultGraphCell getSourceCell(Edge edge) {
		Object ne = edge.getSource();
		if(ne instanceof DefaultPort) {
			ne = ((DefaultPort)ne).getParent();
		}
		return (DefaultGraphCell)ne;
	}

	/**
	 * Checks every edge on every port of the rate box and returns the first whose far end belongs
	 * to a level box. If the rate is linked to several level boxes, only the first in child and
	 * edge order is returned.
	 */
	private Edge findLevelEdge(DefaultGraphCell dgcRate) {
		DefaultGraphCell dgc = null;
		Iterator i = getPortChildren(dgcRate).iterator();
		while(i.hasNext()) {
			DefaultPort nextPort = (DefaultPort)i.next();
			Iterator ii = nextPort.edges();
			DefaultPort thatPort;
			while(ii.hasNext()) {
				Edge sfde = (Edge)ii.next();
				thatPort = null;
				// Identity comparison decides which end of the edge belongs to this port, so the
				// other end is taken.
				if(sfde.getSource() == nextPort) {
					thatPort = (DefaultPort)sfde.getTarget();
				} else if(sfde.getTarget() == nextPort) {
					thatPort = (DefaultPort)sfde.getSource();
				}
				// thatPort is null if the edge touches neither end of nextPort, which would throw
				// here.
				dgc = (DefaultGraphCell)thatPort.getParent();
				if(!isLevelBox(dgc)) continue;
				return sfde;
			}
		}
		return null;
	}

	/**
	 * Mirror of getSourceCell for the target end.
	 */
	private DefaultGraphCell getTargetCell(Edge edge) {
		Object ne = edge.getTarget();
		if(ne instanceof DefaultPort) {
			ne = ((DefaultPort)ne).getParent();
		}
		return (DefaultGraphCell)ne;
	}

	/**
	 * Same scan as findLevelEdge, but it matches an edge whose far end is a vicinity box and
	 * returns that edge.
	 */
	private Edge findVicinityEdge(DefaultGraphCell dgcRate) {
		DefaultGraphCell dgc = null;
		Iterator i = getPortChildren(dgcRate).iterator();
		while(i.hasNext()) {
			DefaultPort nextPort = (DefaultPort)i.next();
			Iterator ii = nextPort.edges();
			DefaultPort thatPort;
			while(ii.hasNext()) {
				Edge sfde = (Edge)ii.next();
				thatPort = null;
				if(sfde.getSource() == nextPort) {
					thatPort = (DefaultPort)sfde.getTarget();
				} else if(sfde.getTarget() == nextPort) {
					thatPort = (DefaultPort)sfde.getSource();
				}
				dgc = (DefaultGraphCell)thatPort.getParent();
				if(!isVicinityBox(dgc)) continue;
				return sfde;
			}
		}
		return null;
	}

	/**
	 * Runs the scan from the vicinity box back to the rate box; the first connected rate box wins.
	 */
	private DefaultGraphCell findRateBox(DefaultGraphCell dgcVic) {
		DefaultGraphCell dgc = null;
		Iterator i = getPortChildren(dgcVic).iterator();
		while(i.hasNext()) {
			DefaultPort vicinityBoxPort = (DefaultPort)i.next();
			Iterator ii = vicinityBoxPort.edges();
			DefaultPort ratePort;
			while(ii.hasNext()) {
				Edge sfde = (Edge)ii.next();
				ratePort = null;
				if(sfde.getSource() == vicinityBoxPort) {
					ratePort = (DefaultPort)sfde.getTarget();
				} else if(sfde.getTarget() == vicinityBoxPort) {
					ratePort = (DefaultPort)sfde.getSource();
				}
				// As in findLevelEdge, ratePort stays null for an edge attached to neither end of
				// this port, and this line then throws.
				dgc = (DefaultGraphCell)ratePort.getParent();
				if(!isRateBox(dgc)) continue;
				return dgc;
			}
		}
		return null;
	}

	/**
	 * Follows the same link as findVicinityEdge but returns the far cell instead of the edge.
	 */
	private DefaultGraphCell findVicinityBox(DefaultGraphCell dgc) {
		DefaultGraphCell vicinityBox = null;
		Iterator i = getPortChildren(dgc).iterator();
		while(i.hasNext()) {
			DefaultPort oldPort = (DefaultPort)i.next();
			Iterator ii = oldPort.edges();
			DefaultPort vicinityBoxPort;
			while(ii.hasNext()) {
				Edge sfde = (Edge)ii.next();
				vicinityBoxPort = null;
				if(sfde.getSource() == oldPort) {
					vicinityBoxPort = (DefaultPort)sfde.getTarget();
				} else if(sfde.getTarget() == oldPort) {
					vicinityBoxPort = (DefaultPort)sfde.getSource();
				}
				vicinityBox = (DefaultGraphCell)vicinityBoxPort.getParent();
				if(!isVicinityBox(vicinityBox)) continue;
				return vicinityBox;
			}
		}
		return null;
	}

	/**
	 * Returns an empty list for null, so the find methods return null rather than throwing.
	 */
	private List getPortChildren(DefaultGraphCell dgc) {
		List al = new ArrayList();
		if(dgc == null) return al;
		// Only direct children that are ports are collected; deeper descendants are not searched.
		for(int i = 0; i < dgc.getChildCount(); i++) {
			TreeNode child = dgc.getChildAt(i);
			if(child instanceof DefaultPort) {
				al.add(child);
			}
		}
		return al;
	}

	public boolean isVicinityBox(DefaultGraphCell bc) {
		// A port is checked through its parent cell.
		if(bc instanceof DefaultPort) bc = (DefaultGraphCell)bc.getParent();
		if(bc == null) return false;
		return bc.getUserObject() instanceof SFDVicinityBox;
	}

	/**
	 * Rate and level boxes are recognised by flags on a Box user object, while vicinity boxes are
	 * recognised by the SFDVicinityBox type, so a cell matches at most one of these kinds only if
	 * those flags exclude each other.
	 */
	public boolean isRateBox(DefaultGraphCell bc) {
		if(bc == null) return false;
		Object ob = bc.getUserObject();
		if(ob instanceof Box) return ((Box)ob).isRate();
		return false;
	}

	public boolean isLevelBox(DefaultGraphCell bc) {
		if(bc == null) return false;
		Object ob = bc.getUserObject();
		if(ob instanceof Box) return ((Box)ob).isLevel();
		return false;
	}

	public boolean isVicinityArrow(DefaultGraphCell sfdc) {
		if(sfdc == null) return false;
		return sfdc.getUserObject() instanceof SFDVicinityArrow;
	}

	/**
	 * A flow arrow needs an Arrow user object with isFlow set; other arrows count as ungrouped
	 * cells in expandCellGroup.
	 */
	public boolean isFlowArrow(DefaultGraphCell ac) {
		if(ac == null) return false;
		Object ao = ac.getUserObject();
		if(ao instanceof Arrow) return ((Arrow)ao).isFlow();
		return false;
	}
}
