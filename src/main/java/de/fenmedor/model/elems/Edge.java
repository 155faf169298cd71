/*
 * Connects two model nodes and keeps their link lists in step with its endpoints. Setting an end
 * removes the edge from the old node's outgoing or incoming list, adds it to the new node's list,
 * and then reports the change. The nodes must implement INodeSupport. destroy detaches both ends
 * before the general teardown.
 */
package de.fenmedor.model.elems;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of basic edge functionality.
 *
 */
public abstract class Edge extends Group implements IEdge {
	protected INodeSupport fromNode;
	protected INodeSupport toNode;
	protected Logger logger = Logger.getLogger(getClass().getPackage().getName());

	/**
	 * Creates a new Edge object.
	 */
	public Edge() {}

	/**
	 * Creates a new Edge object.
	 *
	 * @param from the source node
	 * @param to the target node
	 */
	public Edge(Element2 from, Element2 to) {
		setFrom(from);
		setTo(to);
	}

	/**
	 * Name/flag pairs for the two endpoint properties, laid over the parent's property names.
	 */
	private static final String[] propertyNameTable = new String[] {
			"from", "BCIX", "to", "BCIX"
	};

	@Override
	public Map getPropertyNames() {
		if (propertyNameMap == null)
			propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyNameTable);

		return propertyNameMap;
	}

	@Override
	public abstract void accept(ElementVisitor2 visitor);

	public Element2 getFrom() {
		return fromNode;
	}

	public Element2 getTo() {
		return toNode;
	}

	/**
	 * A node that is not an INodeSupport fails the cast and is logged, and this end is then set to
	 * null, so the edge is detached instead of staying on the old node.
	 */
	public void setFrom(Element2 node) {
		INodeSupport old, neu;
		neu = null;
		try {
			neu = (INodeSupport) node;
		} catch (ClassCastException cce) {
			logger.log(Level.SEVERE, I18N.get("Errors").getString("Edge.node_support_type_cast_error_for_{0}", node.toString()), cce);
		}

		old = fromNode;
		if (fromNode != null) {
			fromNode.removeOutgoing(this);
		}
		fromNode = neu;
		if (fromNode != null) {
			fromNode.addOutgoing(this);
		}

		// Compares references: passing the current node again removes and re-adds the edge but
		// fires no event.
		if (old != fromNode) {
			handlePropertyChange("from", old, neu);
		}
	}

	public void setTo(Element2 node) {
		INodeSupport old, neu;
		neu = null;
		try {
			neu = (INodeSupport) node;
		} catch (ClassCastException cce) {
			logger.log(Level.SEVERE, I18N.get("Errors").getString("node_support_type_cast_error_for_{0}", node.toString()), cce);
		}

		old = toNode;
		if (toNode != null) {
			toNode.removeIncoming(this);
		}
		toNode = neu;
		if (toNode != null) {
			toNode.addIncoming(this);
		}

		if (old != toNode) {
			handlePropertyChange("to", old, neu);
		}
	}

	@Override
	public void destroy() {
		// The ends are cleared first so neither node keeps a link to the destroyed edge.
		this.setTo(null);
		this.setFrom(null);
		ModelUtilities.destroy(this);
	}

	@Override
	public String getName() {
		String ret = super.getName();
		// Only an empty inherited name is replaced; the endpoints are concatenated with "", so a
		// missing end shows as null.
		if ("".equals(ret))
			ret = I18N.get("GUI").getString("Edge.{0}_-->_{1}_name", "" + fromNode, "" + toNode);
		return ret;
	}

	@Override
	public String toString() {
		return getName();
	}

	public void dump(String einr) {
		logger.finest(einr + "dump for " + getClass() + " name=" + getName());
		logger.finest(einr + "   from: " + getFrom());
		logger.finest(einr + "     to: " + getTo());
	}

	public void dump() {
		dump("");
	}
}
