/*
 * Keeps subsystem diagrams consistent when a factor is refined into a new subsystem, moved between
 * subsystems, copied into a diagram or deleted. Four decisive actions are registered in initialize
 * and wrap the public operations in undo transactions. The operations bracket diagram changes with
 * beginUpdate and endUpdate, then recompute derived arrows: visible boxes are classified through
 * BoxClass, model interactions between their contents are searched, missing arrows are added as
 * aliases and obsolete ones are deleted. The fields model, interactionCache and aggregateArrow
 * carry state between calls. Deletions go through removeElement and deleteWithReference, and
 * DerivedUpdateVisitor destroys stale derived interactions and refreshes the diagram of the common
 * ancestor subsystem.
 */
package de.fenmedor.methods.editor;

import de.fenmedor.AbstractComponent;
import de.fenmedor.AppUtils;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.IDiagramControl;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.exchange.ExchangeMethods;
import de.fenmedor.methods.graph.GraphLayout;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Label;
import de.fenmedor.model.elems.LoopLabel;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Its collaborators come from the children map in initialize, so initialize has to run before any
 * action or public method uses componentFactory or editing.
 */
public class SubsystemEditing extends AbstractComponent implements SubsystemEditor {

	/**
	 * The logger is named after the package rather than the class, so its output follows the
	 * package's logging level.
	 */
	private Logger logger = Logger.getLogger(this.getClass().getPackage()
			.getName());

	/**
	 * Set in initialize and used to look up tools and components by name.
	 */
	private ComponentLookup componentFactory;
	/**
	 * Null until the first call to getEdgeSplitting, which caches it.
	 */
	private ArrowBoxCreator edgeSplitting;
	/**
	 * Null until the first call to getGhostEditing, which caches it.
	 */
	private EditingComponent ghostEditing;

	/**
	 * Refines one internal box into a new subsystem inside a single undo transaction, then shows
	 * the new diagram.
	 */
	private final IDecisiveAction newSubsystemAction = new AbstractDecisiveAction(
			"SubsystemEditing.newSubsystem") {
		@Override
		public void actionPerformed(ActionEvent event) {
			logger.fine("Inside Editor.NEWSUBSYSTEM_ACTION");
			// Argument 0 is cast to Box. withArguments only binds the action for elements that
			// pass isRefinable.
			Box box = (Box) getArgument(0);
			// The transaction is opened on the box's storage before anything changes, so one
			// rollback covers both the loop-label update and the refinement.
			UndoTransaction transaction = box.getStorage().createEdit(
					I18N.get("Undo").getString("UndoableEdit.newSubsystem_{0}",
							box.getName()), true);
			SheetTool diagramTool = componentFactory.findTool("DiagramTool");
			try {
				IDiagramControl control = (IDiagramControl) diagramTool
						.getActiveSheet();
				// Loop labels are updated on the diagram of the active sheet, or on the box's
				// parent when no sheet is active. That parent is cast to Diagram.
				Diagram abstraction;
				if (control != null) {
					abstraction = (Diagram) control.getAbstraction();
				} else {
					abstraction = (Diagram) box.getParentElement();
				}
				GraphLayout.updateLoopLabels(abstraction, SubsystemEditing.this);
				// newSubsystem returns null for a box that is not refinable or for a refinement
				// that failed early, and then no diagram is shown.
				Diagram diagram = newSubsystem(box);
				// After showDiagram the active sheet is expected to be the new diagram, and its
				// edge navigation coordinates are saved.
				if (diagram != null) {
					((ScreenState2) children.get("Screenstate"))
							.showDiagram(diagram);
					((IDiagramControl) diagramTool.getActiveSheet())
							.saveNavcoordsForAllEdges(true);
				}
			} catch (Throwable error) {
				// Any Throwable, including Errors, rolls the edit back. The finally block still
				// calls end, so end also runs after a rollback.
				transaction.rollback(error, "SubsystemEditing.newSubsystem");
				return;
			} finally {
				transaction.end();
			}
		}

		@Override
		public IDecisiveAction withArguments(Object[] arguments) {
			// With no arguments, about is null and isRefinable returns false, so null is returned
			// instead of a bound action.
			Element2 about = arguments.length > 0 ? (Element2) arguments[0]
					: null;
			logger.log(Level.FINE, "{0}: about=\"{1}\"", new Object[] {
					"SubsystemEditing.newSubsystem", about });
			if (isRefinable(about)) {
				return super.withArguments(arguments);
			}
			return null;
		}
	};

	/**
	 * Copies an Aggregate into a diagram as a new box. The arguments are (aggregate, diagram,
	 * coord), and coord may be null, in which case createBox places the box at (10, 10).
	 */
	private final AbstractDecisiveAction aggregateToDiagramAction = new AbstractDecisiveAction(
			"SubsystemEditing.aggregateToDiagram") {
		@Override
		public void actionPerformed(ActionEvent event) {
			Aggregate aggregate = (Aggregate) getArgument(0);
			Diagram diagram = (Diagram) getArgument(1);
			Coord coord = (Coord) getArgument(2);
			// When the aggregate or the diagram is missing, nothing happens and no transaction is
			// opened.
			if (diagram != null && aggregate != null) {
				logger.log(Level.FINE, "{0}: copying {1} to {2}.",
						new Object[] { "SubsystemEditing.aggregateToDiagram",
								aggregate, diagram });
				UndoTransaction transaction = aggregate.getStorage()
						.createEdit(
								I18N.get("Undo").getString(
										"UndoableEdit.factorToDiagram"), false);
				try {
					createBoxAt(aggregate, diagram, coord);
				} catch (Throwable error) {
					transaction.rollback(error,
							"SubsystemEditing.aggregateToDiagram");
					return;
				} finally {
					transaction.end();
				}
			}
		}
	};

	/**
	 * Copies a Factor into a diagram as a new box. It takes the same argument layout as
	 * aggregateToDiagramAction: (factor, diagram, coord).
	 */
	private final AbstractDecisiveAction factorToDiagramAction = new AbstractDecisiveAction(
			"SubsystemEditing.factorToDiagram") {
		@Override
		public void actionPerformed(ActionEvent event) {
			Factor factor = (Factor) getArgument(0);
			Diagram diagram = (Diagram) getArgument(1);
			Coord coord = (Coord) getArgument(2);
			if (diagram != null && factor != null) {
				// The isLoggable check avoids building the argument array when FINE is off.
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "{0}: copying {1} to {2}.",
							new Object[] { "SubsystemEditing.factorToDiagram",
									factor, diagram });
				}
				UndoTransaction transaction = factor.getStorage()
						.createEdit(
								I18N.get("Undo").getString(
										"UndoableEdit.factorToDiagram"), true);
				try {
					createBoxAt(factor, diagram, coord);
				} catch (Throwable error) {
					transaction.rollback(error,
							"SubsystemEditing.factorToDiagram");
					return;
				} finally {
					transaction.end();
				}
			}
		}
	};

	/**
	 * Moves a factor into the subsystem of the target diagram. Argument 0 may be the Box itself or
	 * the Factor, and argument 1 is the target diagram.
	 */
	private final AbstractDecisiveAction moveFactorAction = new AbstractDecisiveAction(
			"SubsystemEditing.moveFactor") {
		@Override
		public void actionPerformed(ActionEvent event) {
			Object about = getArgument(0);
			Diagram diagram = (Diagram) getArgument(1);
			// If argument 0 is neither a Box nor a Factor, box stays null. placeBoxInDiagram then
			// throws on it, and the catch below rolls the edit back.
			Box box = null;
			if (about instanceof Box) {
				box = (Box) about;
			} else if (about instanceof Factor) {
				// For a Factor, the principal box found through EditingUtilities.locateFactor is
				// the one that is moved.
				box = EditingUtilities.locateFactor((Factor) about)
						.getPrincipalBox();
			}
			// The undo edit is recorded on the target diagram's storage, not on the source's
			// storage.
			UndoTransaction transaction = diagram.getStorage()
					.createEdit(
							I18N.get("Undo").getString(
									"UndoableEdit.moveFactor"), true);
			try {
				placeBoxInDiagram(box, diagram);
			} catch (Throwable error) {
				transaction.rollback(error, "SubsystemEditing.moveFactor");
				return;
			} finally {
				transaction.end();
			}
		}
	};

	/**
	 * Resolved lazily because the component may not be registered yet when initialize runs.
	 */
	private ArrowBoxCreator getEdgeSplitting() {
		if (edgeSplitting == null) {
			edgeSplitting = (ArrowBoxCreator) componentFactory
					.findComponent("EdgeSplitting");
		}
		return edgeSplitting;
	}

	/**
	 * Lazily looks up the component that merges ghost boxes, in the same way getEdgeSplitting
	 * does.
	 */
	private EditingComponent getGhostEditing() {
		if (ghostEditing == null) {
			ghostEditing = (EditingComponent) componentFactory
					.findComponent("GhostEditing");
		}
		return ghostEditing;
	}

	/**
	 * super.initialize runs before children is read. The actions are registered only after
	 * componentFactory and editing are assigned.
	 */
	@Override
	public void initialize() {
		super.initialize();
		componentFactory = (ComponentLookup) children.get("ComponentFactory");
		editing = (ElementFactory) componentFactory.findComponent("Editing");
		registerActions();
	}

	/**
	 * Publishes the four actions to the shared action registry under their command names.
	 */
	private void registerActions() {
		IActionRegistry actions = (IActionRegistry) children
				.get("ActionRegistry");
		actions.registerAction(newSubsystemAction);
		actions.registerAction(factorToDiagramAction);
		actions.registerAction(moveFactorAction);
		actions.registerAction(aggregateToDiagramAction);
	}

	/**
	 * Brackets the refinement with beginUpdate and endUpdate on the diagram containing about. On a
	 * Throwable the update is rolled back and the partial result, possibly null, is returned
	 * without endUpdate. Non-refinable elements return null without touching the diagram. about
	 * must not be null, because the first log statement calls getClass on it.
	 */
	public Diagram newSubsystem(Element2 about) {
		logger.fine("Entered newSubsystem(\"" + about + "\"); class of arg="
				+ about.getClass());
		Diagram result = null;
		// source is resolved before the refinability check but is used only inside it.
		Diagram source = (Diagram) about.getAncestorByClass(Diagram.class);
		if (isRefinable(about)) {
			try {
				source
						.beginUpdate("UndoableEdit.diagram_beginUpdate_newSubsystem");
				if (about instanceof Box) {
					result = refineFactor((Box) about);
				} else if (about instanceof Arrow) {
					result = refineArrow((Arrow) about);
				}
			} catch (Throwable error) {
				source.rollbackUpdate(
						"UndoableEdit.diagram_beginUpdate_newSubsystem", error);
				return result;
			}
			source.endUpdate("UndoableEdit.diagram_beginUpdate_newSubsystem");
		}
		return result;
	}

	/**
	 * Arrows are never refinable here, so the refineArrow branch of newSubsystem is not reached
	 * through this check.
	 */
	private boolean isRefinable(Element2 aboutRef) {
		if (aboutRef instanceof Arrow) {
			return false;
		} else if (aboutRef instanceof Box) {
			Box aboutBox = (Box) aboutRef;
			// Only boxes whose isInternal is true qualify. Any element that is neither an Arrow
			// nor a Box is also rejected.
			return aboutBox.isInternal();
		}
		return false;
	}

	/**
	 * Creates a child Subsystem under child, gives it a project-unique external id and a diagram
	 * of kind "cld", then names the diagram. The title is passed through uniqueNameDashed against
	 * every Subsystem in the project, so a title that is already taken is altered rather than
	 * duplicated.
	 */
	public Diagram createDiagram(Subsystem child, String diagramTitle) {
		Scenario scenario = ModelUtilities.getScenario(child);
		Subsystem newchild = new Subsystem();
		// The new subsystem is attached under child before its id is made unique, so it already
		// sits in the project tree when the id check runs.
		child.addElement(newchild);
		Project p = (Project) child.getAncestorByClass(Project.class);
		ModelUtilities.ensureUniqueExternalId(newchild, p, "e1");
		Diagram newdiag = editing.createDiagramFor(scenario, newchild, "cld");
		diagramTitle = ModelUtilities.uniqueNameDashed(diagramTitle, p
				.findElementsByClass(Subsystem.class));
		newdiag.setName(diagramTitle);
		return newdiag;
	}

	/**
	 * Makes the factor behind an internal box the content of a new child subsystem. In the current
	 * diagram the old box is replaced by a box for the new subsystem, and in the new diagram the
	 * factor gets a box. Both new boxes take the old box's position, colour, font colour, width
	 * and height.
	 */
	private Diagram refineFactor(Box aboutBox) {
		Factor aboutFactor = null;
		Diagram newsubsystem = null;
		// Any box that does not both refer to a Factor and report isInternal returns null without
		// changes.
		if (aboutBox.getRef() instanceof Factor && aboutBox.isInternal()) {
			aboutFactor = (Factor) aboutBox.getRef();
			Diagram currentDiagram = (Diagram) aboutBox
					.getAncestorByClass(Diagram.class);
			// The factor's parent is cast to Subsystem, so refinement expects a factor that sits
			// directly in a subsystem.
			Subsystem oldsubsystem = (Subsystem) aboutFactor.getParentElement();
			try {
				currentDiagram
						.beginUpdate("UndoableEdit.diagram_beginUpdate_graphChanged");
				EditingComponent ghostEditing = getGhostEditing();
				// Ghost boxes of the factor are merged into aboutBox before its appearance is read
				// and the box is destroyed.
				ghostEditing.mergeGhostBoxes(aboutBox);
				newsubsystem = createDiagram(oldsubsystem, aboutBox.getName());
				Subsystem newchild = (Subsystem) newsubsystem.getRef();
				try {
					newsubsystem.beginUpdate("refineFactor");
					// Position and appearance are read out before destroy removes the box, because
					// they are copied onto both new boxes afterwards.
					Point2D oldpos = EditingUtilities.toPoint(aboutBox
							.getCoord());
					java.awt.Color BoxColor = aboutBox.getColor();
					java.awt.Color BoxFontcolor = aboutBox.getFontcolor();
					int BoxWidth = aboutBox.getWidth();
					int BoxHeight = aboutBox.getHeight();
					aboutBox.destroy();
					// The factor moves into the new subsystem after its old box is gone and before
					// any new box is made for it.
					oldsubsystem.moveElement(aboutFactor, newchild);
					// newBox1 represents the new subsystem in the current diagram, and newBox
					// shows the factor inside the new diagram. Both use oldpos.
					Box newBox1 = editing.createBoxAt(currentDiagram, newchild,
							oldpos);
					Box newBox = editing.createBoxAt(newsubsystem, aboutFactor,
							oldpos);
					newBox1.setColor(BoxColor);
					newBox1.setFontcolor(BoxFontcolor);
					newBox1.setWidth(BoxWidth);
					newBox1.setHeight(BoxHeight);
					newBox.setColor(BoxColor);
					newBox.setFontcolor(BoxFontcolor);
					newBox.setWidth(BoxWidth);
					newBox.setHeight(BoxHeight);
					// Adds the external neighbours the factor needs in the new diagram and
					// reconciles its arrows there.
					BoxClass boxClass = new BoxClass(newBox, newsubsystem);
					refreshElement(newsubsystem, boxClass);
				} catch (Throwable error) {
					newsubsystem.rollbackUpdate("refineFactor", error);
					currentDiagram.endUpdate("refineFactor");
					return newsubsystem;
				}
				newsubsystem.endUpdate("refineFactor");
				// The current diagram's derived arrows are recomputed after the new diagram is
				// closed but while the outer update is still open.
				refreshDiagram(currentDiagram);
			} catch (Throwable error) {
				// If the outer step fails, the current diagram's update is rolled back and
				// whatever newsubsystem holds is returned, possibly null.
				currentDiagram.rollbackUpdate(
						"refineFactor", error);
				return newsubsystem;
			}
			currentDiagram.endUpdate("refineFactor");
			return newsubsystem;
		}
		return null;
	}

	/**
	 * Refreshes the internal boxes of the diagram and destroys the boxes that
	 * are not contained or external and empty.
	 * 
	 * @param updateDiagram
	 */
	public void refreshDiagramBoxes(Diagram updateDiagram) {
		List untreated = EditingUtilities.listVisibleBoxes(updateDiagram);
		for (int i = 0; i < untreated.size(); i++) {
			BoxClass boxClass = (BoxClass) untreated.get(i);
			// Boxes of any category other than "internal", "notContained" or "external_empty" are
			// left unchanged.
			String category = boxClass.classify();
			if ("internal".equals(category)) {
				refreshElement(updateDiagram, boxClass);
			}
			if ("notContained".equals(category)
					|| "external_empty".equals(category)) {
				boxClass.destroyBoxes();
			}
		}
	}

	/**
	 * Boxes are added before arrows are reconciled, so updateArrowsOf, which lists visible boxes
	 * again, also connects the boxes added here.
	 */
	private void refreshElement(Diagram updateDiagram, BoxClass boxClass) {
		addExternalClasses(updateDiagram, boxClass);
		updateArrowsOf(boxClass);
	}

	/**
	 * Picks the factor whose links matter: a Resource's level factor, a Producer's process-all
	 * factor, or otherwise the class reference itself. For each dependency source and each cause
	 * target, producers and resources get their related arrows, and an "external_nonempty" element
	 * with no boxes gets a box at its principal box's position.
	 */
	private void addExternalClasses(Diagram updateDiagram, BoxClass boxClass) {
		List added = new ArrayList();
		Resource resource;
		Producer producer;
		Factor extraction0;
		Factor extraction;
		if (boxClass.getClassRef() instanceof Resource) {
			resource = (Resource) boxClass.getClassRef();
			extraction = resource.getLevelFactor();
			extraction0 = null;
		} else if (boxClass.getClassRef() instanceof Producer) {
			producer = (Producer) boxClass.getClassRef();
			extraction = producer.getProcessAllFactor();
			extraction0 = producer.getProcessFactor();
		} else {
			// Any other class reference is cast to Factor. A Subsystem reference would throw
			// ClassCastException here.
			extraction = (Factor) boxClass.getClassRef();
			extraction0 = null;
		}
		// Only producers set extraction0. Causes of the process factor that lead to a resource get
		// related arrows only, and no box is added for them.
		if (extraction0 != null) {
			for (Interaction dep : (List<Interaction>) extraction0.getCauses()) {
				Factor to = (Factor) dep.getTo();
				BoxClass bClass = new BoxClass(to, updateDiagram);
				if ("resource".equals(bClass.classify())) {
					addRelatedArrows(updateDiagram, to);
				}
			}
		}
		for (Interaction dependency : (List<Interaction>) extraction.getDependencies()) {
			Factor from = (Factor) dependency.getFrom();
			BoxClass bClass = new BoxClass(from, updateDiagram);
			if ("producer".equals(bClass.classify()) || "resource".equals(bClass.classify())) {
				addRelatedArrows(updateDiagram, from);
			}
			if ("external_nonempty".equals(bClass.classify()) && bClass.hasNoBoxes()) {
				Element2 from2;
				Box pBox = EditingUtilities.locateFactor(from)
						.getPrincipalBox();
				if (pBox != null) {
					// A factor inside an Aggregate is shown by a box for the Aggregate. Such
					// factors are not recorded in added.
					if (from.getParentElement() instanceof Aggregate) {
						from2 = from.getParentElement();
						editing.createBoxAt(updateDiagram, from2, EditingUtilities.toPoint(pBox.getCoord()));
					} else {
						editing.createBoxAt(updateDiagram, from,
								EditingUtilities.toPoint(pBox.getCoord()));
						// added holds the factors that received their own box, so the causes loop
						// below skips them.
						added.add(from);
					}
				} else {
					// A dependency source without a principal box is reported and ends the whole
					// method, so later dependencies and all causes are skipped. The causes loop
					// below only skips that one factor instead.
					LogConfigurator.getErrorHandler().printMessage("SubsystemEditing.addExternalClasses_noPrincipalBoxFor_{0}", 
							new Object[] { from.getName() });
					return;
				}
			}
		}
		for (Interaction dep : (List<Interaction>) extraction.getCauses()) {
			Factor to = (Factor) dep.getTo();
			if (!added.contains(to)) {
				BoxClass bClass = new BoxClass(to, updateDiagram);
				if ("producer".equals(bClass.classify()) || "resource".equals(bClass.classify())) {
					addRelatedArrows(updateDiagram, to);
				}
				if ("external_nonempty".equals(bClass.classify()) && bClass.hasNoBoxes()) {
					Element2 to2;
					// A factor without a principal box has no position to copy and is skipped.
					Box pBox = EditingUtilities.locateFactor(to)
							.getPrincipalBox();
					if (pBox == null) {
						continue;
					}
					if (to.getParentElement() instanceof Aggregate) {
						to2 = to.getParentElement();
						editing.createBoxAt(updateDiagram, to2, EditingUtilities.toPoint(pBox.getCoord()));
					} else {
						editing.createBoxAt(updateDiagram, to, EditingUtilities.toPoint(pBox.getCoord()));
					}
				}
			}
		}
	}

	/**
	 * Copies the arrows that boxes of the factor's Aggregate have elsewhere in the scenario into
	 * updateDiagram. Each copy joins a ghost box for the aggregate to the box already present in
	 * updateDiagram for the other end. The factor's parent must be an Aggregate.
	 */
	private void addRelatedArrows(Diagram updateDiagram, Factor factor) {
		Aggregate aggregate = (Aggregate) factor.getParentElement();
		Subsystem subsystem = aggregate.getParentSubsystem();
		// The scenario is the search space for both the aggregate's diagram and all of its boxes.
		Scenario scenario = (Scenario) subsystem
				.getAncestorByClass(Scenario.class);
		// Aggregate related bounding Diagram (cld = causalLoopDiagram), where
		// all
		// Boxes of an Aggregate are contained
		Diagram aggregateDiagram = (Diagram) scenario.findElementsByRef(
				subsystem, Diagram.class).get(0);

		// The internal and principal Box of the Aggregate
		Box principalBox = (Box) aggregateDiagram.getElementsByClassAndProperty(
				Box.class, "ref", aggregate, 2)
				.get(0);

		// The external and Ghost Box of the Aggregate
		List ghostBoxes = updateDiagram.getElementsByClassAndProperty(Box.class,
				"ref", aggregate, 2);
		// ghostBox is the first box for the aggregate already in updateDiagram, or null. It is
		// created on first need and then reused for every later arrow.
		Box ghostBox = null;
		if (ghostBoxes.size() > 0) {
			ghostBox = (Box) ghostBoxes.get(0);
		}
		// Every box for the aggregate in the scenario contributes its arrows, including boxes in
		// other diagrams and the principal box.
		List boxes = scenario.findElementsByRef(aggregate, Box.class);
		for (int i = 0; i < boxes.size(); i++) {
			Box box = (Box) boxes.get(i);
			// getDependencies gives the incoming arrows, so getFrom is the far end.
			List incomings = box.getDependencies();
			for (int j = 0; j < incomings.size(); j++) {
				Arrow incomingArrow = (Arrow) incomings.get(j);
				// The far end is matched by model element, not by box: the first box for that
				// element in updateDiagram stands in for it.
				Element2 from = (Element2) incomingArrow.getFrom().getProperty(
						"ref");
				List fromBoxes = updateDiagram
						.getElementsByClassAndProperty(Box.class, "ref", from,
								2);
				if (fromBoxes.size() > 0) {
					Box fromGhost = (Box) fromBoxes.get(0);
					boolean exists = false;
					List fromGhostArrows = updateDiagram.getElementsByClassAndProperty(
							Arrow.class, "from", fromGhost,
							2);
					List all = updateDiagram.getElementsByClassAndProperty(
							Arrow.class, "ref", incomingArrow.getRef(),
							2);
					if (all.size() > 0) // there is already a corresponding arrow
						continue;
					// exists becomes true if any arrow from fromGhost already ends at ghostBox,
					// whichever interaction it refers to.
					for (int k = 0; k < fromGhostArrows.size(); k++) {
						Arrow arrow = (Arrow) fromGhostArrows.get(k);
						if (ghostBox != null && ghostBox.equals(arrow.getTo())) {
							exists = true;
						}
					}
					// Nothing is added when the aggregate itself lies in updateDiagram's
					// subsystem.
					if (!exists
							&& !ModelUtilities.isInSubsystem((Subsystem) updateDiagram
									.getRef(), (Element2) aggregate)) {
						// ghostBox is not included for internal incoming arrows of
						// the aggregate
						if (fromGhost.isInternal() || ghostBox != null && ghostBox.isInternal()) {
							if (ghostBox == null) {
								// A new ghost box is placed at the coordinate of the aggregate's
								// principal box.
								ghostBox = editing.createBoxAt(updateDiagram,
										aggregate, EditingUtilities.toPoint(principalBox
												.getCoord()));
							}

							// In pmMode the PMExchangeMethods component also places the ghost box.
							// On the incoming side this runs for each added arrow; on the outgoing
							// side below it runs only when the box is created.
							if (AppUtils.pmMode) {
								ExchangeMethods exchangeMethods = (ExchangeMethods) componentFactory
										.findComponent("PMExchangeMethods");
								exchangeMethods.placeBox(
										(Diagram) ghostBox.getParentElement(),
										ghostBox, false);
							}
							// The copy aliases the same interaction as the source arrow, which is
							// how the check at "all" recognises it on later passes.
							EditingUtilities.createArrow(
									updateDiagram, fromGhost, ghostBox,
									incomingArrow.getRef());
						}
					}

				}
			}
			// Outgoing arrows mirror the incoming case, with the ghost box at the from end and the
			// existing box for the target at the to end.
			List outgoings = box.getCauses();
			for (int j = 0; j < outgoings.size(); j++) {
				Arrow outgoingArrow = (Arrow) outgoings.get(j);
				Element2 to = (Element2) outgoingArrow.getTo().getProperty(
						"ref");
				List toBoxes = updateDiagram
						.getElementsByClassAndProperty(Box.class, "ref", to,
								2);
				if (toBoxes.size() > 0) {
					Box toGhost = (Box) toBoxes.get(0);
					boolean exists = false;
					List toGhostArrows = updateDiagram.getElementsByClassAndProperty(
							Arrow.class, "to", toGhost,
							2);
					List all = updateDiagram.getElementsByClassAndProperty(
							Arrow.class, "ref", outgoingArrow.getRef(),
							2);
					if (all.size() > 0) // there is already a corresponding arrow
						continue;
					for (int k = 0; k < toGhostArrows.size(); k++) {
						Arrow arrow = (Arrow) toGhostArrows.get(k);
						if (ghostBox != null && ghostBox.equals(arrow.getFrom())) {
							exists = true;
						}
					}
					if (!exists
							&& !ModelUtilities.isInSubsystem((Subsystem) updateDiagram
									.getRef(), (Element2) aggregate)) {
						if (toGhost.isInternal() || ghostBox != null && ghostBox.isInternal()) {
							if (ghostBox == null) {
								Coord coord = principalBox.getCoord();
								ghostBox = editing.createBoxAt(updateDiagram,
										aggregate, EditingUtilities
												.toPoint(coord));
								if (AppUtils.pmMode) {
									ExchangeMethods exchangeMethods = (ExchangeMethods) componentFactory
											.findComponent("PMExchangeMethods");
									exchangeMethods.placeBox(
											(Diagram) ghostBox.getParentElement(),
											ghostBox, false);
								}
							}

							EditingUtilities.createArrow(
									updateDiagram, ghostBox, toGhost,
									outgoingArrow.getRef());
						}
					}
				}
			}
		}
	}

	/**
	 * Splits the arrow with a middle box from the edge-splitting component and refines that box.
	 * Returns null when no box could be made. refineFactor also returns null unless the middle box
	 * refers to a Factor and is internal.
	 */
	private Diagram refineArrow(Arrow aboutArrow) {
		Box middle = getEdgeSplitting().createBoxForArrow(aboutArrow, true);
		if (middle == null) {
			return null;
		}
		return refineFactor(middle);
	}

	/**
	 * Same as createBox with no source box to copy appearance from.
	 */
	public Box createBoxAt(Element2 aboutElem, Diagram diagram,
			Coord coord)
	{
		return createBox(aboutElem, diagram, null, coord);
	}

	/**
	 * Creates a box for aboutElem inside its own update bracket, optionally copies colour, font
	 * style, height and width from sourceBox, then reconciles derived arrows for the new box. On a
	 * Throwable the update is rolled back and the box made so far, possibly null, is returned.
	 */
	public Box createBox(Element2 aboutElem, Diagram diagram,
			Box sourceBox, Coord coord) {
		Box newBox = null;
		try {
			diagram.beginUpdate("UndoableEdit.diagram_beginUpdate_copyFactorToDiagram");
			// A null coord gets a fresh Coord at (10, 10). A coordinate supplied by the caller is
			// used as is.
			if (coord == null) {
				coord = new Coord();
				coord.setXpos(10);
				coord.setYpos(10);
			}
			newBox = editing.createBoxAt(diagram,
					aboutElem, EditingUtilities.toPoint(coord));
			if (sourceBox != null) {
				newBox.setColor(sourceBox.getColor());
				newBox.setFontstyle(sourceBox.getFontstyle());
				newBox.setHeight(sourceBox.getHeight());
				newBox.setWidth(sourceBox.getWidth());
			}
			// updateArrows does nothing when the diagram may not hold subsystems.
			updateArrows(newBox);
		} catch (Throwable error) {
			diagram.rollbackUpdate("copyFactorToDiagram", error);
			return newBox;
		}
		diagram.endUpdate("copyFactorToDiagram");
		return newBox;
	}

	/**
	 * Acts only when the target diagram's subsystem differs from the factor's current parent; a
	 * move within the same subsystem does nothing. Both subsystems are compared by identity.
	 */
	public void placeBoxInDiagram(Box aboutBox, Diagram aboutDiagram) {
		Factor aboutFactor = (Factor) aboutBox.getRef();
		Subsystem oldSubsystem = (Subsystem) aboutFactor.getParentElement();
		Diagram oldDiagram = (Diagram) aboutBox.getParentElement();
		Subsystem newSubsystem = (Subsystem) aboutDiagram.getRef();
		if (oldSubsystem != newSubsystem) {
			// Loop labels on the old diagram are updated before the box leaves it.
			GraphLayout.updateLoopLabels(oldDiagram, this);
			// mergeGhostBoxes returns the single box that is then moved.
			Box movedBox = getGhostEditing().mergeGhostBoxes(aboutBox);
			oldSubsystem.moveElement(aboutFactor, newSubsystem);
			moveBoxToDiagram(movedBox, aboutDiagram);
			// Every diagram under the lowest common ancestor of the two subsystems is refreshed.
			// For example, a move from subsystem A/B to A/C refreshes the diagrams of the
			// subsystems that findElementsByClass returns for A.
			Subsystem minimalSubsystem = (Subsystem) ModelUtilities
					.findCommonAncestor(oldSubsystem, newSubsystem);
			updateSubsystemDiagrams(minimalSubsystem);
		}
	}

	/**
	 * Reuses the target diagram's principal box for the element, or creates one at the moved box's
	 * position when the element has no box there. The principal box takes the moved box's colour,
	 * font colour and size, the moved box is destroyed, and the element's arrows in the target
	 * diagram are reconciled.
	 */
	private Box moveBoxToDiagram(Box movedBox, Diagram aboutDiagram) {
		BoxClass boxClass = new BoxClass(movedBox.getRef(), aboutDiagram);
		Box principalBox;
		// hasNoBoxes is evaluated before movedBox is destroyed.
		if (boxClass.hasNoBoxes()) {
			principalBox = editing.createBoxAt(aboutDiagram, movedBox.getRef(),
					EditingUtilities.toPoint(movedBox.getCoord()));
		} else {
			principalBox = boxClass.getPrincipalBox();
		}
		principalBox.setColor(movedBox.getColor());
		principalBox.setFontcolor(movedBox.getFontcolor());
		principalBox.setWidth(movedBox.getWidth());
		principalBox.setHeight(movedBox.getHeight());
		movedBox.destroy();
		updateArrowsOf(boxClass);
		return principalBox;
	}

	/**
	 * For each Subsystem returned by findElementsByClass, boxes are pruned before derived arrows
	 * are recomputed, so no arrows are computed for boxes that are about to be destroyed.
	 */
	private void updateSubsystemDiagrams(Subsystem subsystem) {
		List loopvector = subsystem.findElementsByClass(Subsystem.class);
		for (int i = 0; i < loopvector.size(); i++) {
			Diagram loopDiagram = EditingUtilities
					.findDiagram((Subsystem) loopvector.get(i));
			refreshDiagramBoxes(loopDiagram);
			refreshDiagram(loopDiagram);
		}
	}

	/**
	 * Applies the same prune-then-refresh pair to each Diagram that getElementsByClass returns for
	 * the scenario.
	 */
	public void addScenario(Scenario scenario) {
		List loopDiagrams = scenario.getElementsByClass(Diagram.class);
		for (int i = 0; i < loopDiagrams.size(); i++) {
			Diagram d = (Diagram) loopDiagrams.get(i);
			refreshDiagramBoxes(d);
			refreshDiagram(d);
		}
	}

	public void deleteElement(Element2 e) {
		// We are interested only in deletions of elements within subsystem
		// diagrams
		Diagram subsystemDiagram = (Diagram) e.getParentElement();
		// Only arrows are handled. The parent must be a Diagram that may have subsystems and that
		// refers to a Subsystem.
		if (subsystemDiagram != null && subsystemDiagram.mayHaveSubsystems()
				&& subsystemDiagram.getRef() instanceof Subsystem) {
			if (e instanceof Arrow) {
				Arrow arrow = (Arrow) e;
				Box source2 = (Box) arrow.getFrom();
				Box target2 = (Box) arrow.getTo();
				if (source2.isAggregate() || target2.isAggregate()) {
					// An arrow touching an aggregate box is remembered in aggregateArrow, which
					// applyDerivedRule, findMilestoneLink and findResourceLink read later. It is
					// not cleared here.
					aggregateArrow = arrow;
				}

				Box source = (Box) arrow.getFrom();
				Box target = (Box) arrow.getTo();
				// Only arrows between an internal and a non-internal box matter. After the swap,
				// source is always the internal end.
				if (isCrossingBoundary(source, target)) {
					if (!source.isInternal()) {
						Box swap = source;
						source = target;
						target = swap;
					}
					// Derived arrows, and arrows whose internal end is a subsystem box, need no
					// refresh here.
					if (!arrow.isDerived() && !source.isSubsystem()) {
						Subsystem subsystem = (Subsystem) subsystemDiagram
								.getRef();
						Subsystem foreignSubsystem = (Subsystem) target
								.getRef().getParentElement();
						Subsystem foreignSuperSubsystem = (Subsystem) ModelUtilities
								.findCommonAncestor(subsystem,
										foreignSubsystem);
						// refresh diagram of foreignSubsystem
						Diagram foreignDiagram = EditingUtilities
								.findDiagram(foreignSubsystem);
						// refresh diagram of foreignSuperSubsystem
						Diagram superDiagram = EditingUtilities
								.findDiagram(foreignSuperSubsystem);
						// The target's subsystem equalling this diagram's subsystem, or being a
						// descendant of it (common ancestor equals this subsystem), throws. If the
						// target's subsystem is the common ancestor, only that ancestor's diagram
						// is refreshed. Otherwise the target diagram's boxes are pruned first and
						// then the ancestor's diagram is refreshed.
						if (subsystem == foreignSubsystem) {
							throw new RuntimeException(
									"assertion failed, just seen three identical model elements");
						} else if (subsystem == foreignSuperSubsystem) {
							throw new RuntimeException(
									"Exogenous box from a child subsystem --- impossible");
						} else if (foreignSubsystem == foreignSuperSubsystem) {
							refreshDiagram(superDiagram);
						} else {
							logger
									.log(
											Level.FINE,
											"SubsystemEditing.updateAfterInsertion():All three different");
							refreshDiagramBoxes(foreignDiagram);
							refreshDiagram(superDiagram);
						}
					}
				}
			}
		}
	}

	/**
	 * A null end never counts as crossing. Two internal boxes or two non-internal boxes do not
	 * cross either.
	 */
	private boolean isCrossingBoundary(Box from, Box to) {
		return (from != null && to != null && (from.isInternal() != to
				.isInternal()));
	}

	/**
	 * Boxes outside any diagram, and diagrams that may not hold subsystems, are ignored.
	 */
	public void updateArrows(Box aboutBox) {
		Diagram aboutDiagram = (Diagram) aboutBox
				.getAncestorByClass(Diagram.class);
		if (aboutDiagram == null || !aboutDiagram.mayHaveSubsystems()) {
			return;
		}
		logger.log(Level.FINEST, "updateArrows entering, box={0}", aboutBox);
		updateArrowsOf(new BoxClass(aboutBox, aboutDiagram));
	}

	/**
	 * Reconciles the box class against every visible box class of its own diagram.
	 */
	private void updateArrowsOf(BoxClass boxClass) {
		updateArrowsAgainst(boxClass, EditingUtilities.listVisibleBoxes(boxClass
				.getDiagram()));
	}

	/**
	 * Both directions are reconciled for each pair. The box class itself is skipped by equals.
	 */
	private void updateArrowsAgainst(BoxClass boxClass1, List boxes) {
		for (int j = 0; j < boxes.size(); j++) {
			BoxClass boxClass2 = (BoxClass) boxes.get(j);
			if (!boxClass1.equals(boxClass2)) {
				updateConnection(boxClass1, boxClass2);
				updateConnection(boxClass2, boxClass1);
			}
		}
	}

	/**
	 * True for an aggregate box class and a subsystem box class in either order. Such pairs are
	 * never connected or disconnected by updateConnection.
	 */
	private boolean isAggregateSubsystemPair(BoxClass boxClass1,
			BoxClass boxClass2) {
		if (boxClass1.classify().equals("aggregate")
				&& boxClass2.classify().equals("subsystem")) {
			return true;
		}
		if (boxClass2.classify().equals("aggregate")
				&& boxClass1.classify().equals("subsystem")) {
			return true;
		}

		return false;

	}

	/**
	 * Searches for a model interaction from boxClass1 to boxClass2. Because forExistingConnection
	 * is true, the search is direction-sensitive and does not accept reverse links. The result is
	 * filtered by validInteraction. With no valid interaction, arrows from boxClass1 into
	 * boxClass2 are removed; with one, a derived arrow is added if none exists.
	 */
	private void updateConnection(BoxClass boxClass1, BoxClass boxClass2) {
		if (isAggregateSubsystemPair(boxClass1, boxClass2)) {
			return;
		}
		boolean existing = (validInteraction((Interaction) createConnection(
				boxClass1, boxClass2, true)) != null);
		if (!existing) {
			reattachArrows(boxClass1, boxClass2);
		} else {
			addMissingArrows(boxClass1, boxClass2);
		}
	}

	/**
	 * Between two aggregate factors only two links count: resource level factor to producer
	 * process-all factor, and producer process factor to resource level factor. Any other link
	 * between two aggregate factors gives null. An interaction with at least one non-aggregate end
	 * passes unchanged.
	 */
	private Interaction validInteraction(Interaction interaction) {
		if (interaction == null) {
			return null;
		}
		Element2 from = interaction.getFrom();
		Element2 to = interaction.getTo();
		if (AggregateUtilities.isAggregateFactor(interaction.getFrom())
				&& AggregateUtilities.isAggregateFactor(interaction.getTo())) {
			if (from.getParentElement() instanceof Resource
					&& to.getParentElement() instanceof Producer) {
				Resource underlying = (Resource) from.getParentElement();
				Producer producer = (Producer) to.getParentElement();
				if (from == underlying.getLevelFactor()
						&& (to == producer.getProcessAllFactor())) {
					return interaction;
				} else {
					return null;
				}
			} else if (from.getParentElement() instanceof Producer
					&& to.getParentElement() instanceof Resource) {
				Producer producer = (Producer) from.getParentElement();
				Resource underlying = (Resource) to.getParentElement();
				if (from == producer.getProcessFactor()
						&& (to == underlying.getLevelFactor())) {
					return interaction;
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return interaction;
		}
	}

	/**
	 * Recomputes derived arrows for every subsystem box in the diagram against all visible boxes.
	 * The model's interactions are cached in interactionCache for findConnection during the pass
	 * and cleared afterwards. model stays set to this scenario's model for findConnectionBetween.
	 */
	public void refreshDiagram(Diagram updateDiagram) {
		if (!updateDiagram.mayHaveSubsystems()) {
			return;
		}
		model = ModelUtilities.getScenario(updateDiagram).getModel();
		interactionCache = model.getElementsByClass(Interaction.class);
		// On failure, rollbackUpdate runs and the finally block still calls endUpdate.
		try {
			updateDiagram
					.beginUpdate("UndoableEdit.diagram_beginUpdate_graphChanged");
			List untreated = EditingUtilities
					.listVisibleBoxes(updateDiagram);
			for (int i = 0; i < untreated.size(); i++) {
				BoxClass boxClass1 = (BoxClass) untreated.get(i);
				String category1 = boxClass1.classify();
				// Only subsystem boxes drive this pass. Links between two ordinary boxes are
				// reconciled by updateArrows and refreshElement.
				if ("subsystem".equals(category1)) {
					updateArrowsAgainst(boxClass1, untreated);
				}
			}
		} catch (Throwable e) {
			updateDiagram.rollbackUpdate(
					"updateDerivedArrows", e);
		} finally {
			updateDiagram.endUpdate("updateDerivedArrows");
		}
		interactionCache = null;
	}

	private void reattachArrows(BoxClass boxClass1, BoxClass boxClass2) {
		// obsolete arrows found, we destroy them all ...
		Iterator outgoingIter = boxClass1.getOutgoingArrows().iterator();
		// An arrow is deleted only when it leaves boxClass1 and also enters boxClass2. Deletion
		// goes through deleteWithReference, so the referenced interaction may be deleted as well.
		List inputs = boxClass2.getIncomingArrows();
		while (outgoingIter.hasNext()) {
			Arrow outgoing = (Arrow) outgoingIter.next();
			if (inputs.contains(outgoing)) {
				deleteWithReference(outgoing);
			}
		}
	}

	/**
	 * Adds a derived arrow only when no arrow already runs from boxClass1 into boxClass2 and
	 * shouldConnect allows the pair.
	 */
	private void addMissingArrows(BoxClass boxClass1, BoxClass boxClass2) {
		boolean existing = false;
		Iterator outgoingIter = boxClass1.getOutgoingArrows().iterator();
		for (List inputs = boxClass2.getIncomingArrows(); outgoingIter
				.hasNext();) {
			Arrow outgoing = (Arrow) outgoingIter.next();
			if (inputs.contains(outgoing)) {
				existing = true;
				break;
			}
		}
		if (!existing && shouldConnect(boxClass1, boxClass2)) {
			createDerivedArrow(boxClass1, boxClass2);
		}
	}

	/**
	 * Refuses an arrow into a Producer unless it comes from a Subsystem. Also refuses any arrow
	 * between a subsystem box class and an external one, in either direction. For example,
	 * subsystem to producer is accepted unless the producer is classified as external.
	 */
	private boolean shouldConnect(BoxClass boxClass1, BoxClass boxClass2) {
		boolean result = true;
		if (boxClass2.getClassRef() instanceof Producer
				&& !(boxClass1.getClassRef() instanceof Subsystem)) {
			result = false;
		}
		String class1 = boxClass1.classify();
		String class2 = boxClass2.classify();
		if ("subsystem".equals(class1)
				&& ("external_empty".equals(class2) || "external_nonempty"
						.equals(class2))) {
			result = false;
		}
		if ("subsystem".equals(class2)
				&& ("external_empty".equals(class1) || "external_nonempty"
						.equals(class1))) {
			result = false;
		}
		return result;
	}

	/**
	 * Reuses the interaction between the two class references when findInteraction finds one.
	 * Otherwise the type is chosen and applyDerivedRule may handle the pair on its own. Only when
	 * it does not is a new interaction created. The alias arrow joins the two principal boxes.
	 */
	private void createDerivedArrow(BoxClass boxClass1, BoxClass boxClass2) {
		Diagram diagram = boxClass1.getDiagram();
		Model model = ModelUtilities.getScenario(diagram).getModel();
		Element2 from = boxClass1.getClassRef();
		Box box1 = boxClass1.getPrincipalBox();
		Element2 to = boxClass2.getClassRef();
		Box box2 = boxClass2.getPrincipalBox();
		Interaction existing = findInteraction(model, from, to);
		if (existing == null) {
			String namePrefix = interactionType(boxClass1, boxClass2);
			if (applyDerivedRule(boxClass1, boxClass2, namePrefix)) {
				return;
			}
			existing = EditingUtilities.createInteraction(model, from, to,
					null, namePrefix);
		}
		EditingUtilities.createArrowAlias(diagram, box1, box2, existing);
	}

	
	/**
	 * Acts only for "derived" interactions while aggregateArrow holds an arrow with both ends
	 * present. The source element of that remembered arrow decides the direction of the new arrow.
	 * Returning true tells createDerivedArrow to stop. Several branches return true after only
	 * clearing aggregateArrow, so no arrow is made.
	 */
	private boolean applyDerivedRule(BoxClass boxClass1, BoxClass boxClass2, String namePrefix) 
	{
		Diagram diagram = boxClass1.getDiagram();
		Model model = ModelUtilities.getScenario(diagram).getModel();
		Element2 from = boxClass1.getClassRef();
		Box box1 = boxClass1.getPrincipalBox();
		Element2 to = boxClass2.getClassRef();
		Box box2 = boxClass2.getPrincipalBox();
		findInteraction(model, from, to);
		if ("derived".equals(namePrefix) && aggregateArrow != null
				&& aggregateArrow.getFrom() != null
				&& aggregateArrow.getTo() != null) {
			Element2 prodFactor = (Element2) aggregateArrow.getFrom()
					.getProperty("ref");
			// For a Producer source: if the remembered arrow did not start at a Producer, the
			// arrow is reversed (to to from). If it did, from to from-to is kept, but only for an
			// internal box1. A non-internal box1 falls through to false, and createDerivedArrow
			// then creates the arrow itself.
			if (from instanceof Producer) {
				if (!(prodFactor instanceof Producer)) {
					if (!hasInteraction(model, to, from)
							&& hasSubsystemPath(model, from, to)) {
						EditingUtilities.createArrowAlias(diagram, box2, box1,
								EditingUtilities.createInteraction(model, to, from,
										null, namePrefix));
						return true;
					}
					else {
						aggregateArrow = null;
						return true;
					}
				} else if (!hasInteraction(model, from, to)
						&& hasSubsystemPath(model, from, to)) {
					if (box1.isInternal()) {
						EditingUtilities.createArrowAlias(diagram, box1, box2,
								EditingUtilities.createInteraction(model, from, to,
										null, namePrefix));
						return true;
					}
				} else {
					aggregateArrow = null;
					return true;
				}
			} else if (from instanceof Resource) {
				// For a Resource source, the direction from to to is kept when the remembered
				// arrow started at a Resource, and reversed otherwise. Each branch needs no
				// existing interaction in that direction and a subsystem path, or it clears
				// aggregateArrow instead.
				if (prodFactor instanceof Resource) {
					if (!hasInteraction(model, from, to)
							&& hasSubsystemPath(model, from, to)) {
						EditingUtilities.createArrowAlias(diagram, box1, box2,
								EditingUtilities.createInteraction(model, from, to,
										null, namePrefix));
						return true;
					}
					else {
						aggregateArrow = null;
						return true;
					}
				} else if (!hasInteraction(model, to, from)
						&& hasSubsystemPath(model, from, to)) {
					EditingUtilities.createArrowAlias(diagram, box2, box1,
							EditingUtilities.createInteraction(model, to, from,
									null, namePrefix));
					return true;
				} else {
					aggregateArrow = null;
					return true;
				}
			}
		}
		return false;
	}	
		
	/**
	 * Looks only for a direct Interaction whose from property is from and whose to is to. Unlike
	 * findInteraction, no mapping to aggregate factors is done.
	 */
	private boolean hasInteraction(Model model, Element2 from,
			Element2 to) {
		boolean existing = false;
		List itl = model.getElementsByClassAndProperty(
				Interaction.class, "from", from,
				2);
		for (int i = 0; i < itl.size(); i++) {
			Interaction inter = (Interaction) itl.get(i);
			if (inter.getTo() == to) {
				existing = true;
				break;
			}
		}
		return existing;
	}

	/**
	 * Two subsystems always count as connected. An aggregate and a subsystem count as connected
	 * when a Producer's process factor, or a Resource's level factor, causes something inside to.
	 * A Producer also qualifies through its process-all dependencies. Every other pair gives
	 * false.
	 */
	private boolean hasSubsystemPath(Model model, Element2 from,
			Element2 to) {
		if (from instanceof Subsystem && to instanceof Subsystem) {
			return true;
		}
		if (from instanceof Aggregate && to instanceof Subsystem) {
			if (from instanceof Producer) {
				Producer prod = (Producer) from;
				List list = prod.getProcessFactor()
						.getCauses();
				for (int i = 0; i < list.size(); i++) {
					Element2 toelement = ((Interaction) list
							.get(i)).getTo();
					// findCommonAncestor(x, to) == to holds when x lies within to or is to itself.
					if (ModelUtilities.findCommonAncestor(toelement,
							to) == to) {
						return true;
					}
				}
				List list0 = prod.getProcessAllFactor()
						.getDependencies();
				for (int i = 0; i < list0.size(); i++) {
					Element2 fromelement = ((Interaction) list0
							.get(i)).getFrom();
					// This test compares against from, not to, so it asks whether a dependency's
					// source lies within the producer itself.
					if (ModelUtilities.findCommonAncestor(fromelement,
							from) == from) {
						return true;
					}
				}
			} else if (from instanceof Resource) {
				Resource res = (Resource) from;
				List list = res.getLevelFactor()
						.getCauses();
				for (int i = 0; i < list.size(); i++) {
					Element2 toelement = ((Interaction) list
							.get(i)).getTo();
					if (ModelUtilities.findCommonAncestor(toelement,
							to) == to) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private Interaction findInteraction(Model model, Element2 from, Element2 to) {
		// For resource and producer elements the final interaction starts and
		// ends at factors, therefore we take the factors for finding the
		// existing
		// interaction for the new arrow
		if (from instanceof Factor && to instanceof NonlevelResource) {
			to = ((NonlevelResource) to).getAmountInputFactor();
		} else if (from instanceof Factor && to instanceof Resource) {
			to = ((Resource) to).getLevelFactor();
		} else if (from instanceof Resource && to instanceof Factor) {
			from = ((Resource) from).getLevelFactor();
		} else if (from instanceof Producer) {
			from = ((Producer) from).getProcessFactor();
		}
		// Linear scan of every model interaction, comparing both ends by identity.
		List<Interaction> itl = model.getElementsByClass(Interaction.class);
		for (Interaction it : itl) {
			if (it.getFrom() == from && it.getTo() == to) {
				return it;
			}
		}
		return null;
	}

	/**
	 * Returns "derived" when either side is a subsystem or aggregate box class, and "information"
	 * for everything else.
	 */
	private String interactionType(BoxClass boxClass1, BoxClass boxClass2) {
		if ("subsystem".equals(boxClass1.classify())
				|| "subsystem".equals(boxClass2.classify())) {
			return "derived";
		} else if ("aggregate".equals(boxClass1.classify())
				|| "aggregate".equals(boxClass2.classify())) {
			return "derived";
		} else {
			return "information";
		}
	}

	/**
	 * Searches for an interaction from any element of fromcontents to any element of tocontents,
	 * where boxes stand for their referenced element. An Aggregate on either side is replaced by
	 * its factors and the search returns the recursive result, even when it is null, so elements
	 * after that aggregate in the same list are not examined.
	 */
	private Element2 findConnection(Model model,
			List fromcontents, List tocontents, boolean forExistingConnection) {
		// interactionCache is only set while refreshDiagram runs. Otherwise the model's
		// interactions are fetched on every call.
		List itl = interactionCache;
		if (itl == null) {
			itl = model.getElementsByClass(Interaction.class);
		}
		for (Iterator from = fromcontents.iterator(); from.hasNext();) {
			Element2 fromElement = nextElement(from);
			if (fromElement instanceof Aggregate) {
				return findConnection(model, ((Aggregate) fromElement)
						.getElementsByClass(Factor.class), tocontents,
						forExistingConnection);
			}
			for (Iterator to = tocontents.iterator(); to.hasNext();) {
				Element2 toElement = nextElement(to);
				if (toElement instanceof Aggregate) {
					return findConnection(model, fromcontents,
							((Aggregate) toElement).getElementsByClass(Factor.class),
							forExistingConnection);
				} else if (fromElement instanceof Factor
						&& toElement instanceof Factor) {
					// Factor pairs use the factor's outgoing links directly rather than the
					// interaction list.
					Factor f = (Factor) fromElement;
					Factor e = (Factor) toElement;
					for (Iterator causes = f.getOutgoing().iterator(); causes
							.hasNext();) {
						Object cause = causes.next();
						if (cause instanceof Interaction) {
							Interaction l = (Interaction) cause;
							if (l.getTo() == e) {
								// Between two process-all factors, the direct link is not
								// returned. The result is the incoming link to e from a resource
								// level factor in f's subsystem. If there is none, the search
								// moves on.
								if (AggregateUtilities.isProcAllFactor(f)
										&& AggregateUtilities.isProcAllFactor(e)) {
									Subsystem subsystem = (Subsystem) f
											.getAncestorByClass(Subsystem.class);
									for (Iterator dependencies = e
											.getIncoming().iterator(); dependencies
											.hasNext();) {
										Object dependency = dependencies.next();
										if (dependency instanceof Interaction) {
											Interaction l2 = (Interaction) dependency;
											Factor dep = (Factor) l2.getFrom();
											if (AggregateUtilities.isResourceLevelFactor(dep)) {
												if (dep != null) {
													if (subsystem
														.equals(dep.getAncestorByClass(Subsystem.class))) {
														return l2;
													}
												}
											}
										}
									}
								} else {
									return l;
								}
							}
						}
					}
					// When not restricted to existing connections, a link from e back into f also
					// counts.
					if (!forExistingConnection) {
						for (Iterator dependencies = f.getIncoming().iterator(); dependencies
							.hasNext();) {
							Object dependency = dependencies.next();
							if (dependency instanceof Interaction) {
								Interaction l2 = (Interaction) dependency;
								if (l2.getFrom() == e) {
									return l2;
								}
							}
						}
					}
				} else {
					// Other pairs, such as subsystems, are matched by scanning the interaction
					// list. Forward links always count; reverse links count only when
					// forExistingConnection is false.
					for (Iterator causes = itl.iterator(); causes.hasNext();) {
						Interaction l = (Interaction) causes.next();
						if (l.getFrom() == fromElement && l.getTo() == toElement) {
							return l;
						}
						if (!forExistingConnection
								&& (l.getFrom() == toElement && l.getTo() == fromElement)) {
							return l;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * A subsystem side contributes every Factor found under it, and any other side contributes its
	 * boxes. A search is made only when at least one side is a subsystem; otherwise the result is
	 * null.
	 */
	private Element2 findConnectionBetween(BoxClass boxClass1,
			BoxClass boxClass2, boolean forExistingConnection) {
		Element2 result = null;
		boolean subsystemInUse = false;
		List fromcontents;
		if ("subsystem".equals(boxClass1.classify())) {
			fromcontents = ((Subsystem) boxClass1.getClassRef()).findElementsByClass(Factor.class);
			subsystemInUse = true;
		} else {
			fromcontents = boxClass1.getBoxes();
		}
		List contents2;
		if ("subsystem".equals(boxClass2.classify())) {
			contents2 = ((Subsystem) boxClass2.getClassRef()).findElementsByClass(Factor.class);
			subsystemInUse = true;
		} else {
			contents2 = boxClass2.getBoxes();
		}
		if (subsystemInUse) {
			// Uses the model left by the last refreshDiagram when set, otherwise the model of
			// boxClass1's scenario.
			Model model = this.model;
			if (model == null) {
				model = ModelUtilities.getScenario(boxClass1.getDiagram())
						.getModel();
			}
			boolean aggregateInvolved = (boxClass1.getClassRef() instanceof Aggregate)
					|| (boxClass2.getClassRef() instanceof Aggregate);
			result = findConnection(model, fromcontents, contents2,
					forExistingConnection);
			if (result == null && aggregateInvolved) {
				// With an aggregate involved and no direct connection, the element connection is
				// tried first, then the milestone link and then the resource link. Each later step
				// only searches while the result is still null.
				result = findElementConnection(model, boxClass1, boxClass2);
				result = findMilestoneLink(result, boxClass1, boxClass2);
				result = findResourceLink(result, boxClass1, boxClass2);
			}
		}
		return result;
	}
	
	/**
	 * Only when nothing has been found yet and the remembered aggregate arrow runs from a Producer
	 * box to a Resource box. In that case it returns the dependency of the resource's level factor
	 * that comes from that producer's process factor, or null if there is none or
	 * isConnectionAllowed rejects it. In every other case the incoming result is returned
	 * unchanged.
	 */
	private Element2 findResourceLink(Element2 result, BoxClass boxClass1, BoxClass boxClass2) {
		if (result == null && aggregateArrow != null
				&& aggregateArrow.getFrom() != null
				&& aggregateArrow.getFrom().getProperty("ref") instanceof Producer
				&& aggregateArrow.getTo() != null
				&& aggregateArrow.getTo().getProperty("ref") instanceof Resource) {
			Producer producer = (Producer) aggregateArrow.getFrom().getProperty("ref");
			Resource resource = (Resource) aggregateArrow.getTo().getProperty("ref");
			List deps = resource.getLevelFactor().getDependencies();
			for (int i = 0; i < deps.size(); i++) {
				Interaction interaction = (Interaction) deps.get(i);
				if (producer == interaction.getFrom().getParentElement()
						&& AggregateUtilities.isProcFactor((Factor) interaction
								.getFrom())) {
					
					result = interaction; 
					break;
				}
			}
			if (result == null
					|| !isConnectionAllowed((Interaction) result, boxClass1, boxClass2)) {
				return null;
			}
			
		} 
		return result;
	}

	/**
	 * Only when nothing has been found yet and the remembered aggregate arrow runs from a
	 * Milestone box to a Producer box. In that case it returns the first cause of the milestone's
	 * level factor that ends at one of that producer's elements, subject to isConnectionAllowed.
	 * Otherwise the incoming result passes through unchanged.
	 */
	private Element2 findMilestoneLink(Element2 result, BoxClass boxClass1, BoxClass boxClass2) {
		if (result == null && aggregateArrow != null
				&& aggregateArrow.getFrom() != null
				&& aggregateArrow.getFrom().getProperty("ref") instanceof  Milestone
				&& aggregateArrow.getTo() != null
				&& aggregateArrow.getTo().getProperty("ref") instanceof  Producer ) {
			Milestone milestone = (Milestone) aggregateArrow.getFrom().getProperty("ref");
			Producer producer = (Producer) aggregateArrow.getTo().getProperty("ref");
			List causes = milestone.getLevelFactor().getCauses();
			for (int i = 0; i < causes.size(); i++) {
				Interaction interaction = (Interaction) causes.get(i);
				if (producer == interaction.getTo().getParentElement()) {
					
					result = interaction; 
					break;
				}
			}
			if (result == null
					|| !isConnectionAllowed((Interaction) result, boxClass1, boxClass2)) {
				return null;
			}
			
		} 
		return result;
	}
	
	/**
	 * Works from the classified pair. A subsystem with a notContained class, or two outside
	 * classes, gives null. A subsystem on either side uses findConnectionBetween. Two
	 * non-aggregates use findConnection over their boxes. Anything else goes to
	 * findElementConnection.
	 */
	public Element2 createConnection(BoxClass boxClass1, BoxClass boxClass2,
			boolean forExistingConnection)
	{
		Element2 result = null;
		String class1 = boxClass1.classify();
		String class2 = boxClass2.classify();
		boolean subsystem1 = "subsystem".equals(class1);
		boolean subsystem2 = "subsystem".equals(class2);
		boolean external1 = "external_nonempty".equals(class1)
				|| "external_empty".equals(class1);
		boolean external2 = "external_nonempty".equals(class2)
				|| "external_empty".equals(class2);
		boolean notcontained1 = "notContained".equals(class1);
		boolean notcontained2 = "notContained".equals(class2);
		// oclass marks a side that lies outside the diagram's subsystem, whether it is external or
		// notContained.
		boolean oclass1 = external1 || notcontained1;
		boolean oclass2 = external2 || notcontained2;
		boolean aggregate1 = boxClass1.getClassRef() instanceof Aggregate;
		boolean aggregate2 = boxClass2.getClassRef() instanceof Aggregate;

		if (subsystem1 && notcontained2 || subsystem2 && notcontained1) {
			result = null;
		} else if (oclass1 && oclass2) {
			// No connection between two external or not contained classes
			result = null;
		} else if (subsystem1 || subsystem2) {
			result = findConnectionBetween(boxClass1, boxClass2,
					forExistingConnection);
		} else if (!aggregate1 && !aggregate2) {
			result = findConnection(ModelUtilities.getScenario(
					boxClass1.getDiagram()).getModel(), boxClass1
					.getBoxes(), boxClass2.getBoxes(),
					forExistingConnection);
		} else {
			result = findElementConnection(ModelUtilities.getScenario(
					boxClass1.getDiagram()).getModel(), boxClass1,
					boxClass2);
		}
		logger.log(Level.FINE, "SubsystemEditing.getConnection(), found : "
				+ result);
		return result;
	}

	/**
	 * Aggregates expand to their factors, and other elements become a one-element list. Two
	 * aggregates use the canonical interaction. Otherwise a direct search result must pass
	 * isConnectionAllowed. Any interaction whose target name ends in "Ex" is dropped.
	 */
	private Element2 findElementConnection(Model model, BoxClass boxClass1,
			BoxClass boxClass2) {
		Interaction rootInteraction0 = null;
		Element2 aggregate1 = boxClass1.getClassRef();
		Element2 aggregate2 = boxClass2.getClassRef();
		List contents1;
		if (aggregate1 instanceof Aggregate) {
			contents1 = ((Aggregate) aggregate1).getElementsByClass(Factor.class);
		} else {
			contents1 = new ArrayList();
			contents1.add(aggregate1);
		}
		List contents2;
		if (aggregate2 instanceof Aggregate) {
			contents2 = ((Aggregate) aggregate2).getElementsByClass(Factor.class);
		} else {
			contents2 = new ArrayList();
			contents2.add(aggregate2);
		}
		if (aggregate1 instanceof Aggregate
				&& aggregate2 instanceof Aggregate) {
			rootInteraction0 = findCanonicalInteraction(
					model, (Aggregate) aggregate1, (Aggregate) aggregate2);
		} else {
			rootInteraction0 = (Interaction) findConnection(
					model, contents1, contents2, true);
			if (rootInteraction0 == null) {
				return null;
			}
			if (!isConnectionAllowed(rootInteraction0, boxClass1,
					boxClass2)) {
				return null;
			}

		}
		if (rootInteraction0 != null) {
			// The suffix is tested on the target element's name, not on the interaction's name.
			if (rootInteraction0.getTo().getName().endsWith("Ex")) {
				return null;
			}
		}
		return rootInteraction0;
	}

	/**
	 * When an end of the interaction lies in an Aggregate, the box of that side must refer to that
	 * same Aggregate. Ends that are not in an Aggregate impose no condition. Both parents are cast
	 * to Group.
	 */
	private boolean isConnectionAllowed(Interaction interaction,
			BoxClass forBox1, BoxClass forBox2) {
		Group sourceContainer = (Group) interaction.getFrom()
				.getParentElement();
		if (sourceContainer instanceof Aggregate) {
			Box box1 = forBox1.getBox();
			if (box1.getRef()!= sourceContainer) {
				return false;
			}
		}
		Group targetContainer = (Group) interaction.getTo()
				.getParentElement();
		if (targetContainer instanceof Aggregate) {
			Box box2 = forBox2.getBox();
			if (box2.getRef()!= targetContainer) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only three pairings have a canonical link: Resource to Resource, from the resource element
	 * itself; Producer to Resource, process factor to level factor; Resource to Producer, level
	 * factor to process-all factor. Producer to Producer gives null. The first match in the
	 * property list wins.
	 */
	private Interaction findCanonicalInteraction(Model model,
			Aggregate aggregate1, Aggregate aggregate2) {
		Interaction result = null;
		List itl;
		int i;
		if (aggregate1 instanceof Resource && aggregate2 instanceof Resource) {
			itl = model.getElementsByClassAndProperty(
					Interaction.class, "from", aggregate1,
					2);
			for (i = 0; i < itl.size(); i++) {
				Interaction next = (Interaction) itl.get(i);
				if (next.getTo() == aggregate2) {
					result = next;
					break;
				}
			}
		} else if (aggregate1 instanceof Producer
				&& aggregate2 instanceof Resource) {
			itl = model.getElementsByClassAndProperty(Interaction.class,
					"from",
					((Producer) aggregate1).getProcessFactor(),
					2);
			for (i = 0; i < itl.size(); i++) {
				Interaction next = (Interaction) itl.get(i);
				if (next.getTo() == ((Resource) aggregate2)
						.getLevelFactor()) {
					result = next;
					break;
				}
			}
		} else if (aggregate1 instanceof Resource
				&& aggregate2 instanceof Producer) {
			itl = model.getElementsByClassAndProperty(Interaction.class,
					"from",
					((Resource) aggregate1).getLevelFactor(),
					2);
			for (i = 0; i < itl.size(); i++) {
				Interaction next = (Interaction) itl.get(i);
				if (next.getTo() == ((Producer) aggregate2)
						.getProcessAllFactor()) {
					result = next;
					break;
				}
			}
		}
		if (result != null) {
			logger.log(Level.FINE, "canonical interaction = " + result);
		}
		return result;
	}

	/**
	 * Replaces a Box by its ref, so lists of boxes and lists of model elements can be searched
	 * alike.
	 */
	private Element2 nextElement(Iterator list) {
		Element2 elem = (Element2) list.next();
		if (elem instanceof Box) {
			return ((Box) elem).getRef();
		} else {
			return elem;
		}
	}

	/**
	 * Iterates over a sorted copy, so removing elements from the diagram does not disturb the
	 * loop. The order comes from the ModelUtilities.defaults comparator.
	 */
	public void deleteDiagram(Diagram d) {
		List allContents = new ArrayList(d.getElements());
		Collections.sort(allContents, ModelUtilities.defaults);
		for (Iterator element = allContents.iterator(); element
				.hasNext();) {
			Element2 elem = (Element2) element.next();
			SubsystemEditing.this.removeElement(elem);
		}
	}

	/**
	 * Set in initialize from the "Editing" component, and used to create boxes and diagrams.
	 */
	private ElementFactory editing;

	/**
	 * Non-null only while refreshDiagram runs.
	 */
	private List interactionCache;

	/**
	 * Holds the model of the scenario of the last diagram passed to refreshDiagram.
	 */
	private Model model;

	/**
	 * Set by deleteElement. Some branches of applyDerivedRule reset it to null.
	 */
	private Arrow aggregateArrow;

	// Destroys the element unless the visitor changed derived interactions
	// for it
	private void destroyIfUnused(Element2 elem) {
		elem.accept(derivedUpdateVisitor);
		if (!derivedUpdateVisitor.isChanged()) {
			elem.destroy();
		}
		// The shared visitor's flag is reset so the next element starts unchanged.
		derivedUpdateVisitor.setChanged(false);
	}

	/**
	 * When elem is the only element referring to its ref, the referenced model element is
	 * destroyed after its dependants are cleaned up: input manipulations for a factor, contained
	 * factors for an aggregate, and producer and resource links for an interaction. This destroy
	 * is skipped when the visitor reports a change. An elem without a single reference goes
	 * through destroyIfUnused.
	 */
	private void deleteWithReference(Element2 elem) {
		if (ModelUtilities.hasSingleRef(elem)) {
			Scenario scenario = ModelUtilities.getScenario(elem);
			Element2 refence = (Element2) elem.getProperty("ref");
			if (refence != null) {
				if (refence instanceof Factor) {
					List simulations = scenario
							.getElementsByClass(SimCockpit.class);
					for (int i = 0; i < simulations.size(); i++) {
						SimCockpit sim = (SimCockpit) simulations.get(i);
						// Every simulation cockpit in the scenario loses its input manipulations
						// for the factor.
						List manips = sim.findElementsByRef(refence,
								InputManip.class);
						for (int j = 0; j < manips.size(); j++) {
							InputManip inputManip = (InputManip) manips
									.get(j);
							inputManip.destroy();
						}
					}
				} else if (refence instanceof Aggregate) {
					removeAggregateElements(scenario, (Aggregate) refence);
				} else if (refence instanceof Interaction) {
					Interaction interaction = (Interaction) refence;
					Element2 to = interaction.getTo();
					Element2 from = interaction.getFrom();
					if (from == null || to == null) {
						// This allows a partial deletion of an
						// inconsistent element
						return;
					}
					// The names reflect the cases tested next: "resource" is the parent of the
					// source element and "producer" is the parent of the target element.
					Element2 producer = to.getParentElement();
					Element2 resource = from.getParentElement();
					Model methodModel = scenario.getModel();
					// For a Resource to Producer link, the resource links are removed, the diagram
					// of the common ancestor is refreshed, and the interaction is unlinked.
					if (resource instanceof Resource
							&& producer instanceof Producer) {
						removeResourceLinks(methodModel,
								(Resource) resource,
								(Producer) producer);
						Diagram methodDiagram2 = EditingUtilities
								.findDiagram((Subsystem) ModelUtilities
										.findCommonAncestor(resource,
												producer));
						refreshDiagram(methodDiagram2);
						EditingUtilities.unlinkInteraction(interaction,
								(Resource) resource,
								(Producer) producer);
					} else if (resource instanceof Producer
							&& to instanceof Factor) {
						// The target factor's outgoing interactions whose target name contains the
						// producer's name are destroyed. When the target's parent is a Resource,
						// the interaction is also unlinked in that direction.
						removeOutgoingInteractions(methodModel,
								(Producer) resource, (Factor) to);
						EditingUtilities
								.unlinkInteraction(interaction,
										(Producer) resource,
										(Factor) to);
						if (producer instanceof Resource) {
							EditingUtilities
									.unlinkInteraction(interaction,
											(Resource) producer,
											(Producer) resource);
						}
					} else if (resource instanceof Producer
							&& to instanceof Resource) {
						// For a Producer source whose target is a Resource, the level factor of
						// that resource stands in as the target.
						removeOutgoingInteractions(methodModel,
								(Producer) resource,
								((Resource) to).getLevelFactor());
						EditingUtilities.unlinkInteraction(interaction,
								(Producer) resource,
								((Resource) to).getLevelFactor());
					}
					Box from2 = ((Box) elem.getProperty("from"));
					Box to2 = ((Box) elem.getProperty("to"));
					// We destroy all other aggregate arrows caused
					// by this external interaction, since we don't
					// allow partial destructions of such arrows
					if (from2 != null && to2 != null) {
						if (from2.isAggregate() || to2.isAggregate()) {
							List aggregateArrows = scenario
									.findElementsByRef(refence,
											Arrow.class);
							for (int j = 0; j < aggregateArrows.size(); j++) {
								Arrow arrow = (Arrow) aggregateArrows
										.get(j);
								if (arrow != elem) {
									arrow.accept(derivedUpdateVisitor);
								}
							}
						}
					}

				}
				if (scenario != null) {
					elem.accept(derivedUpdateVisitor);
				}
				// changed also accumulates from the arrow visits above, so any change made there
				// keeps the reference alive.
				if (!derivedUpdateVisitor.isChanged()) {
					refence.destroy();
				}
				derivedUpdateVisitor.setChanged(false);
			} else if (ModelUtilities.hasPropertyFlag(elem, "ref",
					"X")) {
				// With no ref, nothing is destroyed. A warning is logged only when the "ref"
				// property carries the flag "X".
				logger
						.warning(I18N
								.get("Errors")
								.getString(
										"SubsystemEditing.partial_deletion_of_{0}_only_due_to_null_ref",
										elem.toString()));
			}
		} else {
			destroyIfUnused(elem);
		}
	}

	/**
	 * For a producer, its resource need and duration factors are removed and the producer group
	 * drops its references first. Then every Factor of the aggregate goes through
	 * deleteWithReference.
	 */
	private void removeAggregateElements(Scenario scenario,
			Aggregate refence) {
		if (refence instanceof Producer) {
			Producer producer = (Producer) refence;
			List resources = producer.getResources();
			removeResourceFactors(producer, resources);
			scenario.getModel().getProducerGroup().removeRefs(refence);
		}

		List elements = refence.getElementsByClass(Factor.class);
		for (int j = 0; j < elements.size(); j++) {
			Factor elem1 = (Factor) elements.get(j);
			deleteWithReference(elem1);
		}
	}

	/**
	 * For each resource, the need and duration factors keyed by the producer's name are destroyed
	 * after their input manipulations. Factors that are absent are skipped.
	 */
	private void removeResourceFactors(Producer producer,
			List resources) {
		for (int i = 0; i < resources.size(); i++) {
			Resource r = (Resource) resources.get(i);
			Factor needFactor = r.getNeedFactor(producer.getName());
			if (needFactor != null) {
				EditingUtilities.removeInputManipulations(needFactor);
				needFactor.destroy();
			}
			Factor durationFactor = r.getDurationFactor(producer
					.getName());
			if (durationFactor != null) {
				EditingUtilities
						.removeInputManipulations(durationFactor);
				durationFactor.destroy();
			}
		}
	}

	/**
	 * Matches by name: every outgoing interaction of the factor whose target name contains the
	 * producer's name is destroyed. For example, a producer named "P" removes links to targets
	 * named "P2" or "xP".
	 */
	private void removeOutgoingInteractions(Model methodModel,
			Producer producer, Factor processAllFactor) {
		List outgoing = processAllFactor.getOutgoing();
		String name = producer.getName();
		for (int j = 0; j < outgoing.size(); j++) {
			Interaction interaction = (Interaction) outgoing.get(j);
			if (interaction.getTo().getName().contains(name)) {
				interaction.destroy();
			}
		}
	}

	/**
	 * Detaches the resource's need factor from the producer and destroys several things: the
	 * producer's internal interaction to the resource, every incoming link of the process-all
	 * factor whose source name starts with the resource's name, and finally the need and duration
	 * factors.
	 */
	private void removeResourceLinks(Model methodModel,
			Resource resource, Producer producer) {
		producer.removeRefs(resource.getNeedFactor(producer.getName()));
		Interaction destroyInteraction = producer
				.getInternalInteractionToExtraction(resource);
		if (destroyInteraction != null) {
			destroyInteraction.destroy();
		}
		List incoming = producer.getProcessAllFactor()
				.getIncoming();
		for (int j = 0; j < incoming.size(); j++) {
			Interaction interaction = (Interaction) incoming.get(j);
			if (interaction != null) {
				if (interaction.getFrom().getName().startsWith(
						resource.getName())) {
					interaction.destroy();
				}
			}
		}
		Factor needFactor = resource.getNeedFactor(producer.getName());
		Factor durationFactor = resource.getDurationFactor(producer
				.getName());
		if (needFactor != null) {
			needFactor.destroy();
		}
		if (durationFactor != null) {
			durationFactor.destroy();
		}
	}

	/**
	 * Returns the first diagram in the scenario that refers to the box's subsystem. Returns null
	 * when there is none or when the box is not a subsystem box.
	 */
	private Diagram subsystemDiagramOf(Box box) {
		if (box.isSubsystem()) {
			Subsystem sub = (Subsystem) box.getRef();
			List diags = ModelUtilities.getScenario(sub).findElementsByRef(sub, Diagram.class);
			return diags.isEmpty() ? null : (Diagram) diags.get(0);
		}
		return null;
	}

	/**
	 * Dispatches deletions, and ignores elements outside any diagram. A diagram loses its contents
	 * one by one before itself. A subsystem box removes its subsystem's diagram. Ghost and
	 * external boxes lose their arrows first, and internal non-ghost boxes go with their
	 * reference. Non-derived arrows are destroyed, and derived ones are left alone. Finally, if
	 * the current scenario has producers or resources, every one of its diagrams is refreshed.
	 */
	public void removeElement(Element2 elem) {
		if (elem.getAncestorByClass(Diagram.class) == null)
			return;
		if (elem instanceof Diagram) {
			deleteDiagram((Diagram) elem);
			deleteWithReference(elem);
		} else if (elem instanceof Box) {
			Box boxElement = (Box) elem;
			if (boxElement.isSubsystem()) {
				// Only the subsystem's diagram is passed on here, not the box itself.
				removeElement(subsystemDiagramOf(boxElement));
			} else if (boxElement.isAggregate() && boxElement.isInternal()) {
				if (boxElement.getGhost()) {
					removeElementAndArrows(elem);
				} else {
					removeAggregate(boxElement);
				}
			} else if (!boxElement.isInternal()) {
				// External aggregate boxes also destroy the interactions behind their arrows.
				// Other external boxes only lose their arrows.
				if (boxElement.isAggregate()) {
					removeBoxAndArrows(boxElement);
				} else {
					removeElementAndArrows(elem);
				}
			} else {
				if (boxElement.getGhost()) {
					removeElementAndArrows(elem);
				} else {
					deleteWithReference(elem);
				}
			}
		} else if (elem instanceof Arrow) {
			Arrow regularArrow = (Arrow) elem;
			if (!regularArrow.isDerived()) {
				EditingUtilities.destroyArrow(regularArrow);
				deleteWithReference(elem);
			}
		} else if (elem instanceof LoopLabel) {
			// The reference is deleted too only when no other loop label
			// refers to it
			if (isUnreferenced(elem)) {
				deleteWithReference(elem);
			} else {
				destroyIfUnused(elem);
			}
		} else {
			destroyIfUnused(elem);
		}
		// The refresh uses the scenario of the context manager, which may differ from elem's
		// scenario.
		Scenario scenario = ((ContextManager2) children.get("ContextManager"))
				.getScenario();
		if (AggregateUtilities.hasProducersOrResources(scenario)) {
			List diags = scenario.getElementsByClass(Diagram.class);
			for (int i = 0; i < diags.size(); i++) {
				Diagram diag = (Diagram) diags.get(i);
				refreshDiagram(diag);
			}
		}
	}

	/**
	 * Deleting the principal box destroys every box for the aggregate in the scenario and then the
	 * aggregate itself. Deleting any other box removes only that box. In both cases the
	 * aggregate's factors are deleted, and derived interactions no longer aliased by any arrow are
	 * destroyed.
	 */
	private void removeAggregate(Box box) {
		logger.log(Level.INFO, I18N.get("GUI")
				.getString(
						"SubsystemEditing.startRemoveAggregate_{0}",
						box.getName()));
		Aggregate aggregate = (Aggregate) box.getRef();
		Scenario scenario = ModelUtilities.getScenario(aggregate);
		Box principalBox = new BoxClass(box).findBox();
		// The principal box is found through BoxClass.findBox and compared by identity.
		boolean deletePrincipal = (box == principalBox);
		removeAggregateElements(scenario, aggregate);
		logger.log(Level.FINE, "SubsystemEditing"
				+ ".removeAggregate,now destroy unncessary interactions");
		List ghosts = scenario.findElementsByRef(box.getRef(),
				Box.class);
		if (deletePrincipal) {
			for (int k = 0; k < ghosts.size(); k++) {
				Box aggregateGhost = (Box) ghosts.get(k);
				logger.log(Level.FINER, "SubsystemEditing"
						+ ".removeAggregate:now destroy box "
						+ aggregateGhost);
				ModelUtilities.destroy(aggregateGhost);
			}
		} else {
			Diagram containingDiagram = (Diagram) box.getParentElement();
			for (int i = 0; i < 1; i++) {
				containingDiagram.removeElement(box);
			}
		}
		List interactions = scenario.getModel()
				.getElementsByClassAndProperty(Interaction.class,
						"type", "derived", 2);
		List aggregateArrows = scenario.findElementsByClass(Arrow.class);
		List dead = new ArrayList();
		// An interaction counts as dead when no arrow in the scenario refers to it. It is recorded
		// at the last arrow index, so with no arrows at all nothing is recorded. Dead interactions
		// are destroyed after the scan, so the scanned lists stay intact.
		for (int i = 0; i < interactions.size(); i++) {
			Interaction derivedInteraction = (Interaction) interactions
					.get(i);
			boolean alive = false;
			for (int j = 0; j < aggregateArrows.size(); j++) {
				if (derivedInteraction == ((Arrow) aggregateArrows.get(j))
						.getRef()) {
					alive = true;
				} else if (j == aggregateArrows.size() - 1 && !alive) {
					logger
							.log(
									Level.FINER,
									"SubsystemEditing.removeAggregate:we found "
											+ derivedInteraction);
					dead.add(derivedInteraction);
				}
			}
		}
		for (int i = 0; i < dead.size(); i++) {
			Interaction interaction = (Interaction) dead.get(i);
			ModelUtilities.destroy(interaction);
		}
		if (deletePrincipal) {
			ModelUtilities.destroy(aggregate);
		}
		logger.log(Level.INFO,
				I18N.get("GUI").getString(
						"SubsystemEditing.finishedRemoveAggregate_{0}",
						aggregate.getName()));
	}

	/**
	 * Collects all incoming and outgoing arrows. When an arrow's far end has a ref, the
	 * interaction behind it is removed together with its arrows. The collected arrows are then
	 * removed from the box's diagram in reverse order, and the box is removed last.
	 */
	private void removeBoxAndArrows(Box box) {
		Stack arrows = new Stack();
		List links = box.getDependencies();
		for (int i = 0; i < links.size(); i++) {
			Arrow arrow = (Arrow) links.get(i);
			arrows.push(arrow);
			if (((Element2) arrow.getFrom().getProperty("ref")) != null) {
				Interaction interaction = (Interaction) arrow.getRef();
				if (interaction != null) {
					removeInteractionAndArrows(interaction);
				}
			}
		}
		List backlinks = box.getCauses();
		for (int i = 0; i < backlinks.size(); i++) {
			Arrow arrow = (Arrow) backlinks.get(i);
			arrows.push(arrow);
			if (((Element2) arrow.getTo().getProperty("ref")) != null) {
				Interaction interaction = (Interaction) arrow.getRef();
				if (interaction != null) {
					removeInteractionAndArrows(interaction);
				}
			}
		}
		Diagram diagram = (Diagram) box.getParentElement();
		if (diagram != null) {
			while (!arrows.isEmpty()) {
				diagram.removeElement((Arrow) arrows.pop());
			}
			diagram.removeElement(box);
		}
	}

	/**
	 * Removes every arrow in the scenario that aliases the interaction from its diagram. For a
	 * Resource to Producer link, the resource's need and duration factors for that producer are
	 * also dropped and the producer formula is updated. Then the interaction is destroyed.
	 */
	private void removeInteractionAndArrows(Interaction interaction) {
		Scenario scenario = (Scenario) interaction
				.getAncestorByClass(Scenario.class);
		List arrows = scenario.findElementsByClassAndProperty(
				Arrow.class, "ref", interaction,
				2);
		for (int i = 0; i < arrows.size(); i++) {
			Arrow derivedArrow = (Arrow) arrows.get(i);
			Diagram diagram = (Diagram) derivedArrow.getParentElement();
			diagram.removeElement(derivedArrow);
		}
		Element2 from = interaction.getFrom();
		Element2 to = interaction.getTo();
		if (from != null && from.getParentElement() instanceof Resource) {
			if (to != null && to.getParentElement() instanceof Producer) {
				Producer producer = (Producer) to.getParentElement();
				// The resource list is read before the factors are removed, and is passed to
				// updateProducerFormula together with the list read afterwards.
				List originalResources = producer.getResources();
				Resource resource = (Resource) from.getParentElement();
				List deleted = new ArrayList();
				deleted.add(resource);
				removeResourceFactors(producer, deleted);
				AggregateUtilities.updateProducerFormula(producer,
						originalResources, producer.getResources());
			}
		}
		interaction.destroy();
	}

	/**
	 * Arrows go through removeElement first so each gets full deletion handling. Then elem itself
	 * goes through destroyIfUnused.
	 */
	private void removeElementAndArrows(Element2 elem) {
		Collection ins = elem.getIncoming();
		removeArrows(ins);
		Collection outs = elem.getOutgoing();
		removeArrows(outs);
		destroyIfUnused(elem);
	}

	/**
	 * Iterates over a copy, because removal changes the element's link collections. Only instances
	 * whose class is exactly Arrow are removed.
	 */
	private void removeArrows(Collection ins) {
		List i = new ArrayList(ins);
		for (Iterator j = i.iterator(); j.hasNext();) {
			Element2 link = (Element2) j.next();
			if ((link.getClass() == Arrow.class)) {
				removeElement(link);
			}
		}
	}

	// True unless another element of the same class refers to the same
	// reference
	private boolean isUnreferenced(Element2 elem) {
		boolean unreferenced = true;
		Element2 reference = (Element2) elem.getProperty("ref");
		if (reference != null) {
			for (Iterator references = reference.getReferences().iterator(); references
					.hasNext();) {
				Element2 other = (Element2) references.next();
				// Only references of exactly the same class count. An element with no ref counts
				// as unreferenced.
				if (other != elem && other.getClass() == elem.getClass()) {
					unreferenced = false;
					break;
				}
			}
		}
		return unreferenced;
	}

	/**
	 * One visitor is shared by all deletions, so every user resets its changed flag after reading
	 * it.
	 */
	private final DerivedUpdateVisitor derivedUpdateVisitor = new DerivedUpdateVisitor();

	// Updates derived interactions and arrows that depend on a visited element
	private class DerivedUpdateVisitor extends ElementVisitor2 {

		/**
		 * Set when the visitor destroys an interaction. Callers read it to decide whether to
		 * destroy the element.
		 */
		boolean changed = false;

		public void setChanged(boolean b) {
			changed = b;
		}

		public boolean isChanged() {
			return changed;
		}

		/**
		 * For an external factor box, the diagram common to its own diagram and the diagram of the
		 * factor's internal box is refreshed, then its "information" arrows are visited. For any
		 * other non-ghost box, every box for the same element is handled the same way: external
		 * ones trigger a refresh, and all of them have their information arrows visited. Ghost
		 * boxes are skipped.
		 */
		@Override
		public void visitBox(Box aBox) {
			Element2 element = aBox.getRef();
			if (!aBox.isInternal() && element instanceof Factor) {
				// trigger update to internal recipient items
				propagateInformation((Diagram) aBox
						.getParentElement(),
						(Diagram) findInternalBox(element)
								.getParentElement(), null);
				List interactions = aBox.getDependencies();
				for (int i = 0; i < interactions.size(); i++) {
					Arrow outgoing = (Arrow) interactions.get(i);
					Interaction outInt = (Interaction) outgoing.getRef();
					if ("information".equals(outInt
							.getType())) {
						outgoing.accept(this);
					}
				}
				List inputs = aBox.getCauses();
				for (int i = 0; i < inputs.size(); i++) {
					Arrow ingoing = (Arrow) inputs.get(i);
					Interaction inInt = (Interaction) ingoing.getRef();
					if ("information".equals(inInt
							.getType())) {
						ingoing.accept(this);
					}
				}
			} else if (!aBox.getGhost()) {
				List all = ((Scenario) aBox
						.getAncestorByClass(Scenario.class))
						.findElementsByRef(element, Box.class);
				boolean oldChanged = isChanged();
				// trigger update to external recipient items
				for (int i = 0; i < all.size(); i++) {
					Box sync = (Box) all.get(i);
					if (!sync.isInternal()) {
						propagateInformation((Diagram) sync
								.getParentElement(),
								(Diagram) aBox.getParentElement(),
								null);

					}
					List interactions = sync.getDependencies();
					for (int j = 0; j < interactions.size(); j++) {
						Arrow outgoing = (Arrow) interactions.get(j);
						Interaction outInt = (Interaction) outgoing
								.getRef();
						if ("information".equals(outInt
								.getType())) {
							outgoing.accept(this);
						}
					}

					List inputs = sync.getCauses();
					for (int j = 0; j < inputs.size(); j++) {
						Arrow ingoing = (Arrow) inputs.get(j);
						Interaction inInt = (Interaction) ingoing
								.getRef();
						if ("information".equals(inInt
								.getType())) {
							ingoing.accept(this);
						}
					}
				}
				// Restoring the flag means arrow visits made for other boxes of the element do not
				// count as a change to this element.
				setChanged(oldChanged);
			}
		}

		/**
		 * For an arrow between two internal boxes, its "derived" interaction is destroyed, changed
		 * is set, and the from diagram is refreshed. Otherwise the internal box for the external
		 * end's element is located, and propagateInformation destroys the arrow's interaction and
		 * refreshes the diagram of the common ancestor.
		 */
		@Override
		public void visitArrow(Arrow arrow) {
			Box from = (Box) arrow.getFrom();
			Box to = (Box) arrow.getTo();
			// Arrows missing either end are skipped.
			if (from == null || to == null) {
				return;
			}
			Interaction outInt = (Interaction) arrow.getRef();
			if (from.isInternal() && to.isInternal()) {
				if (outInt != null
						&& "derived".equals(outInt
								.getType())) {
					outInt.destroy();
					changed = true;
					Diagram diagram = (Diagram) from
							.getParentElement();
					refreshDiagram(diagram);
				} else {
					logNoUpdate(arrow.getClass().getName(),
							"from and to are internal");
				}
			} else {
				if (!from.isInternal()) {
					if (from.getRef() instanceof Factor) {
						Box recipientBox = findInternalBox((Factor) from
								.getRef());
						if (recipientBox != null) {
							propagateInformation((Diagram) recipientBox
									.getParentElement(),
									(Diagram) to.getParentElement(),
									arrow.getRef());
						}
					} else if (from.getRef() instanceof Aggregate) {
						Box recipientBox = findInternalBox(
								(Aggregate) from.getRef());
						propagateInformation((Diagram) recipientBox
								.getParentElement(),
								(Diagram) to.getParentElement(),
								arrow.getRef());
					}
				} else {
					if (to.getRef() instanceof Factor) {
						Box recipientBox = findInternalBox((Factor) to
								.getRef());
						if (recipientBox != null) {
							propagateInformation(
									(Diagram) from
											.getParentElement(),
									(Diagram) recipientBox
											.getParentElement(),
									arrow.getRef());
						}
					} else if (to.getRef() instanceof Aggregate) {
						Box recipientBox = findInternalBox(
								(Aggregate) to.getRef());
						propagateInformation((Diagram) from
								.getParentElement(), (Diagram) recipientBox
								.getParentElement(), arrow.getRef());
					}
				}
			}
		}

		/**
		 * Resources, producers, diagrams, subsystems, factors, labels, image boxes and loop labels
		 * need no derived update. Each of them only writes a FINER log entry.
		 */
		@Override
		public void visitResource(Resource resource) {
			logNoUpdate(resource.getClass().getName(), null);
		}

		@Override
		public void visitNonlevelResource(NonlevelResource resource) {
			logNoUpdate(resource.getClass().getName(), null);
		}

		@Override
		public void visitProducer(Producer producer) {
			logNoUpdate(producer.getClass().getName(), null);
		}

		@Override
		public void visitDiagram(Diagram d) {
			logNoUpdate(d.getClass().getName(), null);
		}

		@Override
		public void visitSubsystem(Subsystem element) {
			logNoUpdate(element.getClass().getName(), null);
		}

		@Override
		public void visitFactor(Factor factor) {
			logNoUpdate(factor.getClass().getName(), null);
		}

		@Override
		public void visitLabel(Label label) {
			logNoUpdate(label.getClass().getName(), null);
		}

		@Override
		public void visitImagebox(Imagebox imagebox) {
			logNoUpdate("", null);
		}

		@Override
		public void visitLoopLabel(LoopLabel loopLabel) {
			logNoUpdate(loopLabel.getClass().getName(), null);
		}

		private void logNoUpdate(String clazz, String reason) {
			StringBuffer message = new StringBuffer();
			message
					.append("No derived interaction update needed for elements of type ");
			message.append(clazz);
			if (reason != null) {
				message.append(", ").append(reason);
			}
			logger.log(Level.FINER, message.toString());
		}

		/**
		 * Returns the first box in the element's scenario that refers to it and reports
		 * isInternal, or null if there is none.
		 */
		private Box findInternalBox(Element2 from) {
			List all = ((Scenario) from
					.getAncestorByClass(Scenario.class))
					.findElementsByRef(from, Box.class);
			Box result = null;
			for (int i = 0; i < all.size(); i++) {
				Box box = (Box) all.get(i);
				if (box.isInternal()) {
					result = box;
					break;
				}
			}
			return result;
		}

		/**
		 * Refreshes the diagram of the lowest common subsystem of the two diagrams. For example,
		 * diagrams of A/B and A/C lead to A's first diagram. A non-null ref is destroyed before
		 * the refresh and changed is set, so the refresh works without that interaction.
		 */
		private void propagateInformation(Diagram src, Diagram dest,
				Element2 ref) {
			Subsystem subsystem = (Subsystem) ModelUtilities
					.findCommonAncestor((Subsystem) src.getRef(),
							(Subsystem) dest.getRef());
			// The first diagram of the common subsystem is refreshed
			Diagram commonSys = (Diagram) ((Scenario) subsystem
					.getAncestorByClass(Scenario.class))
					.findElementsByRef(subsystem, Diagram.class).get(0);
			if (ref != null) {
				ref.destroy();
				changed = true;
			}
			refreshDiagram(commonSys);
		}
	}
}
