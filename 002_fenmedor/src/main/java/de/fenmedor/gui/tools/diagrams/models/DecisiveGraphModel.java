/*
 * Graph model that vets edge reconnections and in-place cell edits for the diagram editor.
 * acceptsSource and acceptsTarget reject null ports, external boxes and self-loops. Both then
 * share isConnectable, which asks the kit's editor context for an existing connector and falls
 * back to the kit's canConnect. valueForCellChanged turns a text edit of a cell into an undoable
 * rename of the model element behind it.
 */
package de.fenmedor.gui.tools.diagrams.models;

import de.fenmedor.gui.tools.diagrams.kits.DiagramKit;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.BoxReference;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.undo.UndoSession;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;

public class DecisiveGraphModel extends DefaultGraphModel {

	private final DiagramKit kit;
	private final boolean restricted;

	public DecisiveGraphModel(DiagramKit kit) {
		super();
		this.kit = kit;
		// Fixed at construction: this is true unless the kit is both interactive and read-only,
		// and while it is true, isAllowedBetween rejects every pair of boxes that has no existing
		// connector.
		restricted = (!kit.isInteractive() || !kit.isReadOnly());
	}

	public boolean acceptsSource(Object edge, Object port) {
        // Valid, if port is different and not null
        if (port == null) return false;
        Object currentPort = ((DefaultEdge)edge).getSource();
		Object otherPort = ((DefaultEdge)edge).getTarget();
		// Moving to a different port is refused when the new port, the current source or the fixed
		// target belongs to a Box that is not internal; keeping the same port skips this check.
		if((currentPort != port) && (isExternalPort((DefaultPort)port) || isExternalPort((DefaultPort)currentPort)
			|| isExternalPort((DefaultPort)otherPort))) {
			return false;
		}
		if(otherPort == null) {
			throw new RuntimeException("Found bad edge with target == null");
		} else {
			DefaultGraphCell newCell = (DefaultGraphCell)(((DefaultPort)port).getParent());
			DefaultGraphCell otherCell = (DefaultGraphCell)(((DefaultPort)otherPort).getParent());
			// Both ends on one cell would form a self-loop, which is never accepted.
			if(otherCell == newCell) {
				return false;
			} else {
				// Arguments go in source, target order; acceptsTarget passes the fixed source
				// first, so isConnectable always sees the edge direction.
				return isConnectable(newCell, otherCell, (DefaultEdge)edge);
			}
		}
    }
    
	public boolean acceptsTarget(Object edge, Object port) {
        // Valid, if port is different and not null
        if (port == null) return false;
        Object currentPort = ((DefaultEdge)edge).getTarget();
		Object otherPort = ((DefaultEdge)edge).getSource();
		if((currentPort != port) && (isExternalPort((DefaultPort)port) || isExternalPort((DefaultPort)otherPort)
			|| isExternalPort((DefaultPort)currentPort))) {
			return false;
		}
		if(otherPort == null) {
			throw new RuntimeException("Found bad edge with source == null");
		} else {
			DefaultGraphCell newCell = (DefaultGraphCell)(((DefaultPort)port).getParent());
			DefaultGraphCell otherCell = (DefaultGraphCell)(((DefaultPort)otherPort).getParent());
			if(otherCell == newCell) {
				return false;
			} else {
				return isConnectable(otherCell, newCell, (DefaultEdge)edge);
			}
		}
    }
    
	private boolean isExternalPort(DefaultPort port) {
		boolean isExternal = false;
		DefaultGraphCell cell = (DefaultGraphCell)(port.getParent());
		if(cell.getUserObject() instanceof Box) {
			Box checkBox = (Box)cell.getUserObject();
			isExternal = !checkBox.isInternal();
		}
		return isExternal;
	}

	private boolean isConnectable(DefaultGraphCell oneCell, DefaultGraphCell otherCell, DefaultEdge edge) {
		Object oneUserObject = oneCell.getUserObject();
		Object otherUserObject = otherCell.getUserObject();
		// Edges touching a cell that does not hold a Box are always accepted.
		if((oneUserObject instanceof Box) && (otherUserObject instanceof Box)) {
			Box oneBox = (Box)oneCell.getUserObject();
			Box otherBox = (Box)otherCell.getUserObject();
			boolean conRep = hasOtherConnection(oneBox, otherBox, (Arrow)edge.getUserObject());
			// This reads conRep and (one or other is Subsystem), so a further connection is
			// accepted only when either end is a Subsystem.
			if(conRep && (oneBox.getRef() instanceof Subsystem
				|| otherBox.getRef() instanceof Subsystem)) {
				return true;
			} else if(conRep) {
				return false;
			} else {
				return isAllowedBetween(oneBox, otherBox);
			}
		} else {
			return true;
		}
	}

	private boolean hasOtherConnection(Box oneBox, Box otherBox,
		Arrow connectorEdge) {
			BoxReference boxRef1 = new BoxReference(oneBox);
			BoxReference boxRef2 = new BoxReference(otherBox);
			ModelElement dECBReal = kit.getEditorContext().findConnector(boxRef1, boxRef2, true);
			// Comparing against the dragged arrow's own reference keeps an edge from blocking
			// itself, so reconnecting an arrow between the boxes it already joins counts as no
			// other connection.
			if(dECBReal == null || dECBReal == connectorEdge.getRef()) {
				// no or same connector is exactly OK
				return false;
			} else {
				return true;
			}
		}

	private boolean isAllowedBetween(Box box1, Box box2) {
		if(restricted) return false;
		return kit.canConnect(box1, box2, false);
	}
	
	public Object valueForCellChanged (Object node, Object userObject) {
		if(node instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)node;
			Object oldUserObject = treeNode.getUserObject();
			if(oldUserObject instanceof ModelElement && userObject instanceof ModelElement) {
				treeNode.setUserObject(userObject);
			} else if(oldUserObject instanceof ModelElement && userObject instanceof String) {
				ModelElement objectNode = (ModelElement)oldUserObject;
				// Elements without a parent are not renamed; the old user object comes back
				// unchanged.
				if(objectNode.getParentElement() == null) return oldUserObject;
				// The rename runs inside an undo session; a failing setProperty is reported to the
				// session rather than thrown, and dispose runs on both paths.
				UndoSession us = objectNode.getStorage().beginUndoSession(I18N.get("Undo").getString("UndoableEdit.DecisiveGraphModel.valueForCellChanged_renaming_{0}", objectNode.getName()), false);
				try {
					objectNode.setProperty("name", userObject);
				} catch (Exception e) {
					us.reportError(e, "UndoableEdit.DecisiveGraphModel.valueForCellChanged");
				} finally {
					us.dispose();
				}
			}
			// After a rename the cell keeps the same ModelElement; other combinations of old and
			// new values change nothing but still return the old object, while non-tree nodes get
			// null.
			return oldUserObject;
		}
		return null;
	}

}
