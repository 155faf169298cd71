/*
 * Pairs a model element with the diagram it is viewed in, plus the box when built from one, and
 * answers questions about how that element is drawn there. getBoxType classifies the element
 * against the element the diagram references. getBoxes and getBoxesInProject find the boxes
 * referencing the element or its enclosing aggregate, and the iterator, emptiness and arrow
 * helpers all build on getBoxes. The fields are set only in the constructors, and the
 * element-and-diagram constructor leaves box null.
 */
package de.fenmedor.methods.editor;

import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class BoxClassInfo {
	
	private Diagram diagram;
	private Element2 element;
	
	private Box box;

	public BoxClassInfo( Box box) {
		// The diagram comes from the box's ancestor chain, so it is null when the box has no
		// Diagram ancestor; getBoxType then answers "unknown".
		this.diagram = (Diagram) box.getAncestorByClass(Diagram.class);
		this.element = box.getRef();
		this.box = box;
	}

	public BoxClassInfo(Box box, Diagram diagram) {
		this.diagram = diagram;
		this.element = box.getRef();
		this.box = box;
	}

	public BoxClassInfo(Element2 element, Diagram diagram) {
		this.diagram = diagram;
		this.element = element;
	}

	/**
	 * Classifies the element relative to the diagram.
	 */
	public final String getBoxType() {
		if (diagram == null)
			return "unknown";
		if (element == null)
			return "unknown";
		if (element instanceof Subsystem) {
			if (diagram.getRef() == element.getParentElement())
				return "subsystem";
			else
				return "notContained";
		} else if (element instanceof Factor) {
			Factor f = (Factor) element;
			if (diagram.getRef() == element.getParentElement())
				return "internal";
			// The diagram's reference is cast to Subsystem, so a diagram referencing any other
			// non-null type throws ClassCastException here.
			Subsystem sub = (Subsystem) diagram.getRef();
			if (isAncestor(sub, f))
				return "notContained";
			// The factors connected to f are narrowed to those inside the diagram's subsystem. If
			// none remain the result is "external_empty"; if some remain, or the diagram
			// references nothing, it is "external_nonempty".
			Set connected = EditingUtilities.connectedElements( f);
			if (sub != null) {
				connected.retainAll(sub.getElementsByClass(Factor.class));
				if (connected.isEmpty())
					return "external_empty";
			}
			return "external_nonempty";
		} else if (element instanceof Aggregate) {
			if (diagram.getRef() == element.getParentElement())
				return "internal";
			else
				return "aggregate";
		} else
			return "unknown";
	}

	/**
	 * Whether the subsystem lies on the parent chain of the factor.
	 */
	private final boolean isAncestor(Subsystem subsystem, Factor element) {
		Element2 me = element;
		boolean l = false;
		// The walk ends once the current element has no parent, so that root element is never
		// compared; a parentless subsystem therefore never counts as an ancestor.
		while (me.getParentElement() != null) {
			if (me == subsystem)
				l = true;
			me = me.getParentElement();
		}
		return l;
	}

	public final List getBoxes() {
		List boxes = new ArrayList();
		if (element == null)
			return Collections.EMPTY_LIST;
		// When the element's parent is an Aggregate, the search is for boxes referencing that
		// aggregate rather than the element itself.
		if (element.getParentElement() instanceof Aggregate) {
			Aggregate ag = (Aggregate) element.getParentElement();
			boxes = ModelUtilities.findReferencesOfClass(ag, diagram, Box.class);
		} else
			boxes = ModelUtilities.findReferencesOfClass(element, diagram, Box.class);
		return boxes;
	}
			
	public final List getBoxesInProject() {
		// This runs before the element check, so the diagram must be non-null even when element is
		// null.
		Project proj = (Project) diagram.getAncestorByClass(Project.class);
		List boxes = new ArrayList();
		if (element == null)
			return Collections.EMPTY_LIST;
		if (element.getParentElement() instanceof Aggregate) {
			Aggregate ag = (Aggregate) element.getParentElement();
			boxes = ModelUtilities.findReferencesOfClass(ag, proj, Box.class);
		} else
			boxes = ModelUtilities.findReferencesOfClass(element, proj, Box.class);
		return boxes;
	}
			
	public final Box getFirstNonGhostBox() {
		for (Iterator it = getBoxes().iterator(); it.hasNext();) {
			Box b = (Box) it.next();
			if (!b.getGhost())
				return b;
		}
		return null;
	}
			
	public final Box findBox() {
		Scenario sc;
		if (element instanceof Factor) {
			if (element.getParentElement() == null)
				return null;
			if (ModelUtilities.getScenario(element) == null)
				return null;
			// The diagram used is the first Diagram in the scenario that references the factor's
			// parent; get(0) throws when there is none. Only a non-ghost box referencing the
			// factor is returned.
			Diagram d = (Diagram) ModelUtilities.getScenario(element).findElementsByRef(
							element.getParentElement(), Diagram.class).get(0);
			List boxes = d.getElementsByClass(Box.class);
			for (Iterator it = boxes.iterator(); it.hasNext();) {
				Box b = (Box) it.next();
				if (!b.getGhost() && b.getRef().equals(element))
					return b;
			}
		} else {
			// For an aggregate or subsystem the search diagram is the one referencing its parent
			// subsystem; any other element kind leaves ss null and returns null.
			Subsystem ss = null;
			if (element instanceof Aggregate) {
				ss = ((Aggregate) element).getParentSubsystem();
			} else if (element instanceof Subsystem) {
				ss = ((Subsystem) element).getParentSubsystem();
			}
			sc = ModelUtilities.getScenario(element);
			if (sc == null || ss == null)
				return null;
			Diagram d = (Diagram) ModelUtilities.getScenario(element).findElementsByRef(
							ss, Diagram.class).get(0);
			List boxes = d.getElementsByClass(Box.class);
			for (Iterator it = boxes.iterator(); it.hasNext();) {
				Box b = (Box) it.next();
				// Unlike the factor branch, ghost boxes are not skipped here.
				if (b.getRef().equals(element))
					return b;
			}
		}
		return null;
	}
	
	public boolean hasNoBoxes() {
		return getBoxes().isEmpty();
	}
	
	public Iterator boxIterator() {
		return getBoxes().iterator();
	}
	
	public List getIncomingArrows() {
		List arrows = new ArrayList();
		// Only entries that are Arrows are kept from each box's incoming collection, in box order.
		for (Iterator it = boxIterator(); it.hasNext();) {
			Box b = (Box) it.next();
			Collection in = b.getIncoming();
			for (Iterator it2 = in.iterator(); it2.hasNext();) {
				Element2 e = (Element2) it2.next();
				if (e instanceof Arrow) 
					arrows.add( e);
			}
		}
		return arrows;
	}

	public List getOutgoingArrows() {
		List arrows = new ArrayList();
		for (Iterator it = boxIterator(); it.hasNext();) {
			Box b = (Box) it.next();
			Collection out = b.getOutgoing();
			for (Iterator it2 = out.iterator(); it2.hasNext();) {
				Element2 e = (Element2) it2.next();
				if (e instanceof Arrow) 
					arrows.add( e);
			}
		}
		return arrows;
	}

	public Diagram getDiagram() {
		return diagram;
	}

	public Element2 getElement() {
		return element;
	}

	public Box getBox() {
		return box;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality compares diagram and element by identity and ignores box, so infos built from
		// different boxes of one element in the same diagram are equal.
		if( obj instanceof BoxClassInfo) {
			BoxClassInfo other = (BoxClassInfo) obj;
			if( other.getDiagram() == diagram && other.getElement() == getElement())
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// The type shown is recomputed by getBoxType on every call.
		return MessageFormat.format( 
			"BoxClass[diagram={0}, classRef={1}, type={2}]",
			new Object[] { diagram, element, getBoxType()});
	}
}
