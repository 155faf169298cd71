package de.fenmedor.methods.editor;

import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.util.ModelUtilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *  Used to define an equivalence class of boxes according to
 *  the models representation.
 *
 */
public final class BoxClass {
	private Diagram diagram = null;
	private Element2 classRef = null;
	private Box box;

	/**
	 *  Constructor for the BoxClass object
	 *
	 * @param  box  Used to build the equivalence class to which it belongs
	 */
	public BoxClass(Box box) {
		// The diagram is the nearest Diagram ancestor of the box; it stays null for a box not yet
		// placed in a diagram, and classify then answers "unknown".
		this.diagram = (Diagram) box.getAncestorByClass(Diagram.class);
		this.classRef = box.getRef();
		this.box = box;
	}

	/**
	 *  Constructor for the BoxClass object
	 *
	 * @param  diagram  Diagram in which the box belongs to this class is displayed.
	 * @param  box  Used to build the equivalence class to which it belongs
	 */
	public BoxClass(Box box, Diagram diagram) {
		this.diagram = diagram;
		this.classRef = box.getRef();
		this.box = box;
	}

	/**
	 *  Constructor for the BoxClass object
	 *
	 * @param  diagram  Diagram in which the box belongs to this class is displayed.
	 * @param  classRef  Element referenced by the box.
	 */
	public BoxClass(Element2 classRef, Diagram diagram) {
		// No box is known here, so getBox returns null for classes built this way.
		this.diagram = diagram;
		this.classRef = classRef;
	}

	/**
	 *  Find out what kind of class refers to this box class.
	 * This is independent of how many boxes belong to the class or where.
	 *
	 * @return    the kind of class, such as "subsystem", "producer", "internal", "aggregate" etc
	 */
	public final String classify() {
		if (diagram == null)
			return "unknown";
		if (classRef == null) {
			return "unknown";
		}
		if (classRef instanceof Subsystem) {
			if (diagram.getRef() == classRef.getParentElement())
				return "subsystem";
			// diagram of sub-subsystem, box not ref'ed in own subsystem
			return "notContained";
		} else if (classRef instanceof Factor) {
			Factor factor = (Factor) classRef;
			// Special cases for factors
			if (((factor.getParentElement() instanceof Producer
					&& AggregateUtilities.isProcFactor(factor)) ||
					AggregateUtilities.isProcAllFactor(factor)))
				return "producer";
			if (factor.getParentElement() instanceof Resource
					&& AggregateUtilities.isResourceLevelFactor(factor)) {
				return "resource";
			}
			if (diagram.getRef() == classRef.getParentElement())
				// diagram of subsystem, box immediately in subsystem 
				return "internal";
			// The cast assumes a factor is shown only in diagrams that refer to a subsystem or to
			// nothing; any other reference throws a ClassCastException.
			Subsystem ref = (Subsystem) diagram.getRef();
			// diagram of subsystem, box not ref'ed in own subsystem
			if (isInSubsystem(ref, factor)) {
				return "notContained";
			}
			// The related factors are narrowed to those inside the diagram's subsystem; an empty
			// result gives "external_empty". With no subsystem the narrowing is skipped and the
			// result is always "external_nonempty".
			Set set = EditingUtilities.connectedElements(factor);
			if (ref != null) {
				set.retainAll(ref.getElementsByClass(Factor.class));
				if (set.isEmpty()) 
					return "external_empty";
			}
			return "external_nonempty";
		} else if (classRef instanceof Aggregate) {
			if (diagram.getRef() == classRef.getParentElement())
				return "internal";
			return "aggregate";
		}
		return "unknown";
	}

	/**
	 *  Return true if Factor factor is in Subsystem subsystem.
	 */
	private final boolean isInSubsystem(Subsystem subsystem, Factor factor) {
		// The loop stops before the root element, because its condition needs a parent; a
		// subsystem that is itself the root therefore never matches.
		boolean b = false;
		Element2 elem = factor;
		while (elem.getParentElement() != null) {
			if (elem == subsystem) b = true;
			elem = elem.getParentElement();
		}
		return b;
	}

	/**
	 *  Get all boxes in the equivalence class.
	 *
	 * @return    The equivalence class
	 */
	public final List getBoxes() {
		List list = new ArrayList();
		if (classRef == null)
			return Collections.EMPTY_LIST;
		// A factor inside an aggregate is represented by boxes of the aggregate, so the boxes are
		// looked up for the parent instead of the factor itself.
		if (classRef.getParentElement() instanceof Aggregate)
			list =
			ModelUtilities.findReferencesOfClass(((Aggregate) classRef.getParentElement()), diagram, Box.class);
		else
			list = ModelUtilities.findReferencesOfClass(classRef, diagram, Box.class);
		return list;
	}

	/**
	 *  Get all boxes of the equivalence class in the whole project.
	 *
	 * @return    The equivalence class
	 */
	public final List getBoxesInProject() {
		// This needs a diagram; a class built with a null diagram throws here before the classRef
		// check is reached.
		Project project = (Project) diagram.getAncestorByClass(Project.class);
		List list = new ArrayList();
		if (classRef == null)
			return Collections.EMPTY_LIST;
		if (classRef.getParentElement() instanceof Aggregate) {
			list =
				ModelUtilities.findReferencesOfClass(
					(Aggregate) classRef.getParentElement(),
					project,
					Box.class);
		} else {
			list = ModelUtilities.findReferencesOfClass(classRef, project, Box.class);
		}
		return list;
	}

	/**
	 * The first box of the class that is not a ghost.
	 * @return the principal box, or null if there is none
	 */
	public final Box getPrincipalBox() {
		Iterator it = getBoxes().iterator();
		while (it.hasNext()) {
			Box box = (Box) it.next();
			if (!box.getGhost()) {
				return box;
			}
		}
		return null;
	}

	/**
	 * Find a non-ghost box in the diagram of the parent element that refers
	 * to the same element.
	 */
	public final Box findBox() {
		if (classRef instanceof Factor) {
			if (classRef.getParentElement() == null)
				return null;
			if (ModelUtilities.getScenario(classRef) == null)
				return null;
			// Only the first diagram that refers to the parent is searched; an empty result list
			// throws an IndexOutOfBoundsException.
			Diagram diagram = (Diagram) ((ModelUtilities.getScenario(classRef).findElementsByRef(classRef.getParentElement(), Diagram.class)).get(0));
			List boxes = diagram.getElementsByClass(Box.class);
			for (Iterator it = boxes.iterator(); it.hasNext();) {
				Box box = (Box) it.next();
				// A box in the diagram with no reference is skipped, so a later box may still match.
				if (box.getRef() == null) continue;
				if (!box.getGhost())
					if (box.getRef().equals(classRef))
						return box;
			}
		} else {
			Subsystem subsystem = null;
			if (classRef instanceof Aggregate)
				subsystem = ((Aggregate) classRef).getParentSubsystem();
			else if (classRef instanceof Subsystem)
				subsystem = ((Subsystem) classRef).getParentSubsystem();
			if (ModelUtilities.getScenario(classRef) == null || subsystem == null) return null;
			List diagrams = ModelUtilities.getScenario(classRef).findElementsByRef(subsystem, Diagram.class);
			Diagram diagram = (Diagram) diagrams.get(0);
			List boxes = diagram.getElementsByClass(Box.class);
			for (Iterator it = boxes.iterator(); it.hasNext();) {
				Box box = (Box) it.next();
				if (box.getRef() != null && box.getRef().equals(classRef))
					if (!box.getGhost())
						return box;
			}
		}
		return null;
	}
	
	/**
	 * @return true if there is no box belonging to this class
	 */
	public boolean hasNoBoxes() {
		return getBoxes().isEmpty();
	}

	/**
	 * @return an iterator over all boxes belonging to this class
	 */
	public Iterator boxIterator() {
		return getBoxes().iterator();
	}

	/**
	 * @return A list of all arrows incoming to the boxes of this class.
	 */
	public List getIncomingArrows() {
		List arrows = new ArrayList();
		Iterator i = boxIterator();
		while (i.hasNext()) {
			Box box = (Box) i.next();
			Collection incoming = box.getIncoming();
			Iterator arrowIt = incoming.iterator();
			while (arrowIt.hasNext()) {
				Element2 arrow = (Element2) arrowIt.next();
				if (arrow instanceof Arrow) {
					arrows.add(arrow);
				}
			}
		}
		return arrows;
	}

	/**
	 * @return A list of all arrows outgoing from the boxes of this class.
	 */
	public List getOutgoingArrows() {
		List arrows = new ArrayList();
		Iterator i = boxIterator();
		while (i.hasNext()) {
			Box box = (Box) i.next();
			Collection outgoing = box.getOutgoing();
			Iterator arrowIt = outgoing.iterator();
			while (arrowIt.hasNext()) {
				Element2 arrow = (Element2) arrowIt.next();
				if (arrow instanceof Arrow) {
					arrows.add(arrow);
				}
			}
		}
		return arrows;
	}

	/**
	 *  Gets the diagram.
	 *
	 */
	public Diagram getDiagram() {
		return diagram;
	}

	/**
	 *  Gets the classRef.
	 *
	 */
	public Element2 getClassRef() {
		return classRef;
	}

	/**
	 * Remove all boxes belonging to this class
	 */
	public void destroyBoxes() {
		// The boxes are copied first because destroying a box may change the lists the model
		// returns while the loop is still running.
		List boxes = new ArrayList(getBoxes());
		for (Iterator it = boxes.iterator(); it.hasNext();) {
			Box box = (Box) it.next();
			box.destroy();
		}
	}

	/**
	 *  Gets the box used to build this class.
	 *
	 */
	public Box getBox() {
		return this.box;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof BoxClass) {
			BoxClass bc = (BoxClass) o;
			if (bc.getDiagram() == this.diagram && bc.getClassRef() == this.getClassRef()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 31 * System.identityHashCode(diagram) + System.identityHashCode(classRef);
	}
	
	@Override
	public String toString() {
		// The output calls classify, so printing a class does the same model lookups as
		// classifying it.
		return MessageFormat.format("BoxClass[diagram={0}, classRef={1}, type={2}]", 
												new Object[]{diagram, classRef, classify()});
	}
}
