package de.fenmedor.model.elems;

import de.fenmedor.AppUtils;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * Connects two <code>Factor</code>s.
 */
public class Interaction extends Edge implements PropertyChangeListener {
	/**
	 * Plus symbol, read from the glossary resources.
	 */
	public final static String positiveSymbol = I18N.get("Glossary").getString(
			"POLARITY_PLUS");
	/**
	 * Minus symbol, read from the glossary resources.
	 */
	public final static String negativeSymbol = I18N.get("Glossary").getString(
			"POLARITY_MINUS");

	/**
	 * Polarity is only ever +1 or -1; setPolarity rejects anything else.
	 */
	private int polarity = 1;
	private double delay = 0.0;
	private int simulationIndex;
	/**
	 * NaN means no static impact has been set yet; setStaticImpact only stores absolute values.
	 */
	private double staticImpact = Double.NaN;
	private String label = "";
	private boolean userLabel = false;
	private String type = "information";
	private String delayType = "shortterm";
	private String description = "";
	private String plainDescription = "";

	private static final String[] propertyKeys = { "name", "BCX", "type",
			"BCX", "label", "BCX", "userLabel", "BCX", "description", "BCX",
			"plainDescription", "CX", "polarity", "BCX", "delay", "BCX",
			"delaytype", "BCX", "staticImpact", "BCX" };

	@Override
	public Map getPropertyNames() {
		if (propertyNameMap == null) {
			propertyNameMap = new OverlayMap(super.getPropertyNames(),
					propertyKeys);
		}
		return propertyNameMap;
	}

	public int getPolarity() {
		return polarity;
	}

	public String getType() {
		return type;
	}

	public void setType(String interactionType) {
		String oldType = this.type;
		this.type = interactionType;
		handlePropertyChange("type", oldType, interactionType);
		// This branch is empty, so a type change does nothing beyond the property event.
		if (getTo() != null) {
		}
	}

	public String getDelaytype() {
		return delayType;
	}

	public void setDelaytype(String type) {
		String oldType = this.delayType;
		this.delayType = type;
		handlePropertyChange("delaytype", oldType, type);
	}

	/** Setzt Polarity */
	public void setPolarity(int newPolarity) {
		if (newPolarity != 1 && newPolarity != -1) {
			throw new RuntimeException(I18N.get("Errors").getString(
					"Interaction.Invalid_Polarity_{0}",
					newPolarity + ""));
		}
		int oldPol = this.polarity;
		this.polarity = newPolarity;
		handlePropertyChange("polarity", new Integer(oldPol),
				new Integer(newPolarity));
	}

	/** true if polarity is +1 */
	public boolean isPositive() {
		return polarity > 0;
	}

	/** true if polarity is -1 */
	public boolean isNegative() {
		return polarity < 0;
	}

	/**
	 * Creates readable info for this edge.
	 */
	public String logInstance() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("" + getFrom());
		String styleSpan = "";
		if (getDelay() != 0.0) {
			styleSpan = "|";
		}

		// setPolarity never allows 0, so this branch is only reached if polarity is set some other
		// way.
		if (getPolarity() == 0) {
			buffer.append("-/->");

		} else if ("flow".equals(getType())) {
			buffer.append(" =" + styleSpan + "=>");
		} else {
			buffer.append(" -" + styleSpan + " -->");
		}
		// A derived interaction shows "D" in place of the polarity symbol.
		if ("derived".equals(getType())) {
			buffer.append("D");
		} else if (isPositive()) {
			buffer.append(Interaction.positiveSymbol);
		} else if (isNegative()) {
			buffer.append(Interaction.negativeSymbol);
		}
		buffer.append(" ");
		buffer.append("" + getTo());
		return buffer.toString();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		String oldDescription = this.description;
		this.description = description;
		// The plain description is kept in step with every description change and fires no event
		// of its own.
		setPlainDescription(AppUtils.toPlainText(this.description));
		handlePropertyChange("description", oldDescription,
				description);
	}

	public String getPlainDescription() {
		return plainDescription;
	}

	public void setPlainDescription(String plainDescription) {
		this.plainDescription = plainDescription;
	}

	@Override
	public void accept(ElementVisitor2 n) {
		n.visitInteraction(this);
	}

	/**
	 * Get the delay of this interaction.
	 * @return delay value
	 * 
	 */
	public double getDelay() {
		return delay;
	}

	/**
	 * Set the delay of this interaction.
	 * 
	 */
	public void setDelay(double newDelay) {
		Double oldDelay = new Double(getDelay());
		this.delay = newDelay;
		handlePropertyChange("delay", oldDelay, new Double(
				getDelay()));
	}

	/**
	 * Check for delay.
	 * 
	 * @return true if the edge has a delay value
	 */
	public boolean hasDelay() {
		return delay != 0.0;
	}

	/**
	 * @return true, if this Interaction is ok, false otherwise
	 */
	public boolean isOK() {
		// Both ends are cast to Factor; a non-Factor end throws ClassCastException here.
		Factor from = (Factor) getFrom();
		Factor to = (Factor) getTo();
		if (from == null || to == null) {
			return false;
		}
		// A flow must run from a rate to a level; any other type must not point at a level.
		if ("flow".equals(type)) {
			return "rate".equals(from.getType())
					&& "level".equals(to.getType());
		}
		return !"level".equals(to.getType());
	}

	/**
	 * Sets the predecessor node. That is: "from" node of the edge.
	 */
	@Override
	public void setFrom(Element2 newFrom) {
		// Reconnecting from one node to a different node destroys every path that runs through
		// this interaction.
		if (fromNode != null && newFrom != null && fromNode != newFrom) {
			/*
			 * in this case, the from value in the model diagram has changed
			 */
			updatePaths();
		}

		INodeSupport newFromX = null;
		try {
			// A failed cast is logged and the end becomes null, so the old node is still detached;
			// a null newFrom gives a null end without logging.
			newFromX = (INodeSupport) newFrom;
		} catch (ClassCastException e) {
			logger.log(Level.SEVERE, I18N.get("Errors").getString(
					"Edge.node_support_type_cast_error_for_{0}",
					newFrom.toString()), e);
		}
		INodeSupport oldFrom = this.fromNode;
		if (fromNode != null) {
			// remove outgoing of old node.
			fromNode.removeOutgoing(this);
			// remove self from old node prop change listeners.
			fromNode.removePropertyChangeListener(this);
		}
		fromNode = newFromX;
		if (fromNode != null) {
			// add outgoing of new node.
			fromNode.addOutgoing(this);
			// add self to new node prop change listeners.
			fromNode.addPropertyChangeListener(this);
			// update name of the interaction.
			propertyChange(new PropertyChangeEvent(this, null, null, null));
		}
		// An event fires only when the end really changes.
		if (oldFrom != fromNode) {
			handlePropertyChange("from", oldFrom, fromNode);
		}
	}

	/**
	 * Sets the successor node. That is: "to" node of the edge.
	 */
	@Override
	public void setTo(Element2 newTo) {
		/*
		 * in this case, the to value in the model diagram has changed
		 */
		if (toNode != null && newTo != null && toNode != newTo) {
			updatePaths();
		}
		INodeSupport newToX = null;
		try {
			// A failed cast is logged and the end becomes null, so the old node is still detached.
			newToX = (INodeSupport) newTo;
		} catch (ClassCastException e) {
			logger.log(Level.SEVERE, I18N.get("Errors").getString(
					"node_support_type_cast_error_for_{0}",
					newTo.toString()), e);
		}
		INodeSupport oldTo = this.toNode;
		if (toNode != null) {
			// remove incoming of old node.
			toNode.removeIncoming(this);
			// remove self from old node prop change listeners.
			toNode.removePropertyChangeListener(this);
		}
		toNode = newToX;
		if (toNode != null) {
			// add incoming of new node.
			toNode.addIncoming(this);

			// add self to new node prop change listeners.
			toNode.addPropertyChangeListener(this);

			// update name of the interaction.
			propertyChange(new PropertyChangeEvent(this, null, null, null));
		}
		if (oldTo != toNode) {
			handlePropertyChange("to", oldTo, toNode);
		}
	}

	/** destroys all paths of the model that contain this interaction */
	private void updatePaths() {
		Model model = (Model) getAncestorByClass(Model.class);
		if (model != null) {
			Iterator paths = model.getElementsByClass(Path.class)
					.iterator();
			while (paths.hasNext()) {
				Path currentPath = (Path) paths.next();
				if (currentPath.getRefs().contains(this)) {
					currentPath.destroy();
				}
			}
		}
	}

	/**
	 * Sets the name of the interaction. In addition, it notifies every
	 * referring {@link Arrow} of the name change.
	 */
	@Override
	public void setName(String newName) {
		String oldName = getName();
		this.name = newName;
		handlePropertyChange("name", oldName, newName);
		// Referring Arrows fire the same name event so their displays follow the rename.
		for (Iterator it = getReferences().iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof Arrow) {
				INodeSupport n = (INodeSupport) o;
				n.handlePropertyChange("name", oldName, newName);
			}
		}

	}

	/** sets the simulation index */
	public void setSimulationIndex(int index) {
		this.simulationIndex = index;
	}

	/** returns the simulation index */
	public int getSimulationIndex() {
		return simulationIndex;
	}

	/** returns the static impact value
	 * @return static impact value*/
	public double getStaticImpact() {
		return staticImpact;
	}

	/** returns the scaled value of the static impact
	 * @return the scaled static impact - depending on {@link #delayType}.
	 */
	public double getStaticDelayImpact() {
		double result = staticImpact;
		logger.log(Level.FINE,
				"------static delay value for ----------"
						+ getName());
		logger.log(Level.FINE,
				"static delay value before " + result);
		// impact: somewhat weaker
		if ("longterm".equals(delayType)) {
			// Example: an impact of 0.8 gives 0.2 for longterm, 0.4 for mediumterm, and stays 0.8
			// for any other delay type.
			result /= 4.0;
		} else if ("mediumterm".equals(delayType)) {
			result /= 2.0;
		}
		logger.log(Level.FINE, "static delay value after " + result);
		return result;
	}

	/** sets the static impact value */
	public void setStaticImpact(double newStaticImpact) {
		Double oldStaticImpact = new Double(this.staticImpact);
		// The sign is dropped; the direction of the effect comes from polarity.
		this.staticImpact = Math.abs(newStaticImpact);
		// This compares with the unsigned argument, so setting -0.5 when 0.5 is stored still fires
		// an event.
		if (oldStaticImpact.doubleValue() != newStaticImpact) {
			handlePropertyChange("staticImpact", oldStaticImpact,
					new Double(this.staticImpact));
		}
	}

	/** returns the label of this interaction.
	 * @return the label of this interaction
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * sets the interaction label.
	 * @param newLabel new interaction label
	 */
	public void setLabel(String newLabel) {
		String oldLabel = this.label;
		this.label = newLabel;
		// oldLabel must not be null; the field starts as an empty string.
		if (!oldLabel.equals(newLabel)) {
			handlePropertyChange("label", oldLabel, newLabel);
		}
	}

	/**
	 * @return the userLabel value
	 */
	public boolean getUserLabel() {
		return userLabel;
	}

	/**
	 * @param newLabelForUser the userLabel to set
	 */
	public void setUserLabel(boolean newLabelForUser) {
		boolean oldUserLabel = this.userLabel;
		this.userLabel = newLabelForUser;
		if (oldUserLabel != this.userLabel) {
			handlePropertyChange("userLabel", oldUserLabel,
					this.userLabel);
		}
	}

	/** renames the interaction after its from and to nodes */
	public void propertyChange(PropertyChangeEvent p) {
		String name = p.getPropertyName();
		// Reacts to a rename of either end, or to the null-named event sent by setFrom and setTo.
		if (name == null || "name".equals(name)) {
			UndoStorage manager = getStorage();
			if (manager == null) {
				return;
			}
			if (fromNode == null) {
				return;
			}
			if (toNode == null) {
				return;
			}

			String undoLabel = "iaSetName";
			// The rename runs in its own undo transaction; without undo storage or with either end
			// missing, nothing is renamed.
			UndoTransaction tr = manager.createEdit(undoLabel, true);

			try {
				// infix for interaction name
				String infix = " --> ";
				// complete name
				String newname = fromNode.getName()
						+ infix + toNode.getName();
				// Compared first so an unchanged name adds no undo step and fires no event.
				if (!newname.equals(this.name)) {
					setName(newname);
				}
			} catch (Throwable ex) {
				tr.rollback(ex, undoLabel);
				return;
			} finally {
				tr.end();
			}
		}
	}

	@Override
	public void destroy() {
		// The source node is read before super.destroy(), which may clear the ends.
		Element2 from = getFrom();

		super.destroy();

		if (from == null)
			return;
		// A rate left with no outgoing edge to a level is turned back into an auxiliary.
		if ("rate".equals(from.getProperty("type"))
				&& !EditingUtilities.hasLevelTarget(from.getOutgoing())) {
			from.setProperty("type",
					"auxiliary");
		}

	}
}
