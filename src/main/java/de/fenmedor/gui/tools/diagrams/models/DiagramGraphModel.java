package de.fenmedor.gui.tools.diagrams.models;

import de.fenmedor.gui.tools.diagrams.kits.DiagramKit;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.BoxClass;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.undo.UndoTransaction;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;

/**
 * Special data model <b>on the top of the storage</b>. It restricts connections
 * and renaming on the top-most level.
 * 
 */
@SuppressWarnings("serial")
public class DiagramGraphModel extends DefaultGraphModel {
	private final DiagramKit kit;

	private final boolean restricted;

	public DiagramGraphModel(DiagramKit sfdKit) {
		super();
		kit = sfdKit;
		// Restricted unless both isEditable and isReadOnly return true; either one returning false
		// blocks new links through isAllowedBetween.
		restricted = !kit.isEditable() || !kit.isReadOnly();
	}

	/**
	 * Overwritten method to avoid connections beyond the limit(s)
	 * of the container(s)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean acceptsSource(Object edge, Object port) {
		// A drop over empty space offers no port, so the edge is refused before any cast.
		if (port == null)
			return false;
		DefaultPort tgt = null, src = null;
		DefaultEdge e = (DefaultEdge) edge;
		// get the ends of the edge
		tgt = (DefaultPort) e.getTarget();
		// The edge's own ends are needed to tell whether the port is the current source or a new
		// one.
		src = (DefaultPort) e.getSource();
		// generally you are forbidden to connect non-first-neighbors (src
		// respectively tgt is not the port) but the
		// exception is relativized for the marked external ports
		if (src != port && (isExternalPort((DefaultPort) port)
				|| isExternalPort(src) || isExternalPort(tgt)))
			return false;

		// Reached only after the external-port test, which itself calls isExternalPort on tgt, so
		// a null target can fail there first.
		if (tgt == null) {
			throw new RuntimeException("Found bad edge with target == null");
		}
		DefaultGraphCell sName = (DefaultGraphCell) ((DefaultPort) port)
				.getParent();
		DefaultGraphCell tName = (DefaultGraphCell) tgt.getParent();
		// Both ends on the same cell would make the box link to itself.
		if (tName == sName) {
			return false; 
		}
		// Passing the edge lets the conflict check ignore the relation this arrow already
		// represents.
		return canLink(sName, tName, (DefaultEdge) edge);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean acceptsTarget(Object edge, Object port) {
		// Mirrors acceptsSource with the roles of source and target swapped; keep both in step.
		if (port == null)
			return false;
		DefaultPort tgt = null, src = null;
		DefaultEdge e = (DefaultEdge) edge;
		// get the ends of the edge
		src = (DefaultPort) e.getSource();
		tgt = (DefaultPort) e.getTarget();

		// The edge may only be re-attached at its existing target when any end involved is an
		// external port.
		if (tgt != port && (isExternalPort((DefaultPort) port)
				|| isExternalPort(src) || isExternalPort(tgt)))
			return false;

		// A source-less edge is treated as corrupt rather than refused.
		if (src == null) {
			throw new RuntimeException("Found bad edge with source == null");
		}
		DefaultGraphCell tName = (DefaultGraphCell) ((DefaultPort) port)
				.getParent();
		DefaultGraphCell sName = (DefaultGraphCell) src.getParent();
		if (sName == tName) {
			return false; // avoid connecting a box with itself
		}
		return canLink(sName, tName, (DefaultEdge) edge);
	}

	/**
	 * @param p
	 *            the port to check for being external or not
	 */
	private boolean isExternalPort(DefaultPort p) {
		boolean erg = false;
		// Assumes every port has a parent cell; a parentless port would throw here.
		DefaultGraphCell n = (DefaultGraphCell) p.getParent();
		// Cells that do not hold a Box never count as external.
		if (n.getUserObject() instanceof Box) {
			erg = !((Box) n.getUserObject()).isInternal();
		}
		return erg;
	}

	/**
	 * @param sName
	 *            the source (checked) of the diagram element
	 * @param tName
	 *            the target (checked) of the diagram element
	 * @param e
	 *            the notional arrow connecting the source with the target
	 * @return <code>true</code> if the notional arrow may bind the given
	 *         elements, <code>false</code> if the connection is denied
	 */
	private boolean canLink(DefaultGraphCell sName, DefaultGraphCell tName,
			DefaultEdge e) {
		// Links between cells that do not both hold boxes are never vetoed here.
		boolean linked = true;
		Object su = sName.getUserObject();
		Object tu = tName.getUserObject();
		if (su instanceof Box && tu instanceof Box) {
			Box sbox = (Box) sName.getUserObject();
			Box tbox = (Box) tName.getUserObject();

			boolean isConflicting = hasConflictingArrow(sbox, tbox, (Arrow) e
					.getUserObject());

			// A conflicting link is allowed only when either end refers to a Subsystem.
			if (isConflicting && (sbox.getRef() instanceof Subsystem
					|| tbox.getRef() instanceof Subsystem))
				linked = true;
			else if (isConflicting)
				linked = false;
			else
				linked = this.isAllowedBetween(sbox, tbox);
		}
		return linked;
	}

	/**
	 * @param sbox
	 *            the already checked source of a possible arrow
	 * @param tbox
	 *            the already checked target of a possible arrow
	 * @param currentArrow
	 *            the current (new) notional arrow that wants to connect
	 *            the pair of vertices
	 * @return <code>true</code> if a confliction is found in another form
	 *         than this same arrow
	 */
	private boolean hasConflictingArrow(Box sbox, Box tbox, Arrow currentArrow) {
		boolean isConflicting = false;
		// model element that satisfy the current relation (dependencies)
		BoxClass sbi = new BoxClass(sbox);
		BoxClass tbi = new BoxClass(tbox);
		// A relation already found between the two boxes counts as a conflict only when it belongs
		// to a different arrow than the one being placed.
		Element2 me = kit.getEditor().createConnection(sbi, tbi, true);

		// No existing relation between the boxes means no conflict.
		if (me != null)
			isConflicting = me != currentArrow.getRef();
		return isConflicting;
	}

	/**
	 * @param sbox
	 *            the already checked source of a possible arrow
	 * @param tbox
	 *            the already checked target of a possible arrow
	 * @return <code>true</code> if the model is not restricted and the kit
	 *         allows connecting the given boxes
	 */
	private boolean isAllowedBetween(Box sbox, Box tbox) {
		// Checked before asking the kit, so a restricted model never offers new connections.
		if (restricted) {
			return false;
		} 
		return this.kit.canConnect(sbox, tbox, false);
	}
	
	/**
	 * Replaces the user object of the cell, or renames the underlying model
	 * element within an undoable transaction when a new name is given.
	 */
	@Override
	public Object valueForCellChanged(Object node, Object value) {
		// Anything that is not a tree node is left unchanged and null is returned.
		if (node instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) node;
			Object erg = n.getUserObject();
			// the renaming of a clasifier has to change its name in the storage
			if (erg instanceof Element2 && value instanceof Element2)
				n.setUserObject(value);
			else if (erg instanceof Element2 && value instanceof String) {
				Element2 m = (Element2) erg;
				// A top-level element without a parent is never renamed; the old object is
				// returned unchanged.
				if (m.getParentElement() == null)
					return erg;
				UndoTransaction dm = m.getStorage().createEdit(
						I18N
								.get("Undo")
								.getString(
										"UndoableEdit.DecisiveGraphModel.valueForCellChanged_renaming_{0}",
										m.getName()), false);
				// A failed rename is reported to the transaction instead of thrown, and end()
				// always runs so the transaction is closed.
				try {
					m.setProperty("name", value);
				} catch (Exception e) {
					dm.rollback(
							e,
							"UndoableEdit.DecisiveGraphModel.valueForCellChanged");
				} finally {
					dm.end();
				}
			}
			// The previous user object is returned in every tree-node case, whether or not the
			// rename took effect.
			return erg;
		}
		return null;
	}

}
