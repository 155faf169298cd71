/*
 * Turns a drag from the explorer tree into changes on one diagram, reading the tree's current
 * selection rather than the dragged data. A lone subsystem can only be moved, under an undo
 * transaction, into the subsystem the diagram shows. Factors and aggregates are placed one after
 * another, where copy mode adds a reference box and move mode relocates the element. After a
 * subsystem move, detachFactorsFromGroup and addShadowBox replace boxes in ancestor diagrams with
 * shadow boxes and arrows. AppUtils.dropInProgress is raised for the drop's duration, and user
 * messages are posted to the event thread.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.AppUtils;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.DiagramCellFactory;
import de.fenmedor.gui.tools.diagrams.DiagramKitFactory;
import de.fenmedor.gui.tools.diagrams.IDiagramControl;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.ElementEditor;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * DropTarget where the Elements of JTree are dropped to diagrams.
 */
public class ModelDropTarget {

	/**
	 * The diagram receiving drops. Several methods cast its getRef() to Subsystem.
	 */
	private Diagram diagram;

	private ScreenState2 context;

	private JTree tree;

	private SubsystemEditor subsystemEditor;

	private ElementEditor aggregateEditor;

	private Logger logger;
	

	ModelExplorerTool2 explorerTool;
	private DiagramKitFactory diagramTool;
	private IDiagramControl diagramControl;

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param diagram
	 * @param tree
	 */
	public ModelDropTarget(ScreenState2 context, Diagram diagram, JTree tree) {
		// Logger named after this class's package.
		this.logger = Logger.getLogger(getClass().getPackage().getName());
		this.diagram = diagram;
		this.context = context;
		this.subsystemEditor = (SubsystemEditor) context.getMethods().findComponent(
				"SubsystemEditing");
		this.aggregateEditor = (ElementEditor) context.getMethods()
				.findComponent("AggregateEditing");
		this.explorerTool=(ModelExplorerTool2)context.getMethods().findTool("ModelExplorerTool");
		this.diagramTool=(DiagramKitFactory) context.getMethods().findTool("DiagramTool");
		this.tree = tree;
	}

	
	
	/**
	 * Drops the elements selected in the tree onto the diagram.
	 * 
	 * @param classNames
	 *            the dropped data
	 * @param pt
	 *            the drop location
	 * @param mode
	 *            the drop action
	 */
	public void drop(String classNames, Point pt, int mode) {

		// mark a drop as running
		AppUtils.dropInProgress = true;
		// The active sheet is fetched on every drop. pt is rescaled in place by that sheet's zoom
		// factor before any coordinate is used.
		diagramControl = (IDiagramControl) diagramTool.getActiveSheet();
		GuiUtilities.scalePoint(pt, diagramControl.getZoomFactor());
		boolean containsSubsystem = false;
		List elements = new ArrayList();

		TreePath[] paths = tree.getSelectionPaths();

		// With nothing selected the method clears AppUtils.dropInProgress and returns early.
		if (paths==null || paths.length == 0) {
			showMessage("ModelDropTargetListener.noSelection");
			AppUtils.dropInProgress = false;
			return;
		}
		// create a flat array for convenient handling below
		for (int i = 0; i < paths.length; i++) {
			// Every selected node must be a ModelElementNode, otherwise the cast throws.
			ModelElementNode node = (ModelElementNode) paths[i]
					.getLastPathComponent();
			Object element = node.getUserObject();
			if (element instanceof Subsystem) {
				containsSubsystem = true;
				elements.add(element);
			} else if (element instanceof Factor
					|| element instanceof Aggregate) {
				elements.add(element);
			} else {
				logger.log(Level.WARNING, I18N.get("Errors").getString(
						"ModelDropTargetListener.unknownElementType"));
				AppUtils.dropInProgress = false;
				return;
			}
		}
		// A subsystem may only be dropped alone. For example, a subsystem plus a factor shows a
		// message and nothing is dropped.
		if (containsSubsystem && !(elements.size() == 1)) {
			showMessage("ModelDropTargetListener.pleaseSelect");
			AppUtils.dropInProgress = false;
			return;
		}
		if (containsSubsystem) {
			// Subsystems cannot be copied, only moved.
			if (mode == DnDConstants.ACTION_COPY) {
				showMessage("ModelDropTargetListener.subsystemCanNotBeCopied");
			} else {
				Subsystem subsystem = (Subsystem) elements.get(0);
				dropSubsystem(subsystem, pt);
			}
		} else {
			for (int i = 0; i < elements.size(); i++) {
				Element2 element = (Element2) elements.get(i);
				// Factor: copy goes through dropModelElement and move through dropFactor.
				// Aggregate: copy goes through copyAggregate and move through addAggregate.
				if (element instanceof Factor) {
					if (mode == DnDConstants.ACTION_COPY) {
						dropModelElement(element, pt);
					} else {
						dropFactor((Factor) element, pt);
					}
				} else if (element instanceof Aggregate) {
					if (mode == DnDConstants.ACTION_COPY) {
						copyAggregate((Aggregate) element, pt);
					} else {
						aggregateEditor.addAggregate(diagram,
								(Aggregate) element, pt);
					}
				}
				// Staggers placement so items do not overlap. Starting at (100,100), the third
				// element lands at (140,140).
				pt.x += 20;
				pt.y += 20;
			}
		}
		// Focus goes back to the diagram once all elements are placed.
		diagramControl.requestFocus();
		// drop finished
		AppUtils.dropInProgress = false;
	}

	/**
	 * Places a box for the aggregate on this diagram inside a named undo transaction. It refuses
	 * when isAncestor holds between the aggregate's grandparent and the target subsystem. The
	 * early return still passes through finally, so the transaction is always ended.
	 */
	private void copyAggregate(Aggregate aggregate, Point pt) {
		Subsystem subsystem = (Subsystem) diagram.getRef();
		UndoStorage storage=subsystem.getStorage();
		String name=I18N.get("Undo").getString("UndoableEdit.copyAggregate");
		UndoTransaction transaction = storage.createEdit(name, true);
		try {
			Element2 startNode = aggregate.getParentElement()
					.getParentElement();
			if (ModelUtilities.isAncestor(startNode, subsystem)) {
				showMessage("ModelDropTargetListener.isAncestorAggregate_{0}_{1}",
						new Object[] { aggregate.getName(), subsystem.getName() });
				return;
			}
			SubsystemEditor subsystemEditor = (SubsystemEditor) context
					.getMethods().findComponent("SubsystemEditing");
			Coord boxPosition = new Coord((int) pt.getX(), (int) pt.getY());
			subsystemEditor
					.createBoxAt(aggregate, diagram, boxPosition);
		} catch (Exception expr) {
			// Any exception undoes everything done since createEdit.
			transaction.rollback(expr, name);
		} finally {
			transaction.end();
		}
	}

	/**
	 * Moves the dropped subsystem into the subsystem shown by the diagram.
	 */
	private void dropSubsystem(Subsystem element, Point pt) {
		// Model instances are refused outright.
		if (element instanceof Model) {
			showMessage("ModelDropTargetListener.modelCanNotBeMoved");
			return;
		}
		
		Subsystem parentSubsystem=(Subsystem)diagram.getRef();
		// Rejects a drop onto the subsystem's own diagram or onto its current parent's diagram,
		// where nothing would move. The next check also rejects any target for which
		// isAncestor(parentSubsystem, element) holds.
		if (element == parentSubsystem || element.getParentElement() == parentSubsystem) {
			showMessage("ModelDropTargetListener.wrongTargetSubsystem");
			return;
		}
		if (ModelUtilities
				.isAncestor((Element2) parentSubsystem,(Element2) element)) {
			showMessage("ModelDropTargetListener.wrongTargetSubsystem");
			return;
		}
		// The wait dialog is destroyed in finally, so it closes even when the move throws.
		WaitDialogThread progressDialog = new WaitDialogThread(I18N.get("GUI")
				.getString("WaitMessage.text"));
		progressDialog.start();

		try {
			moveSubsystem(element, parentSubsystem, subsystemEditor, pt);
			diagramTool.refresh();
		} finally {
			progressDialog.destroy();
		}
	}

	/**
	 * Walks from the group's parent subsystem up through every ancestor subsystem, looking at the
	 * first diagram of each. For every external box whose factor sits inside the group, each arrow
	 * linking that factor to another Factor is removed. The link is then recreated as a shadow box
	 * in the factor's own subsystem diagram, and finally the external box itself is removed.
	 */
	private void detachFactorsFromGroup(Group group) {
		Subsystem subsystem = (Subsystem) group.getParentElement();
		while (subsystem != null) {
			List externalBoxes = findExternalBoxes(subsystem);
			for (int i = 0; i < externalBoxes.size(); i++) {
				Box externalBox = (Box) externalBoxes.get(i);
				Element2 element = externalBox.getRef();
				if (!(element instanceof Factor)) {
					// An external box whose ref is not a Factor is skipped.
					continue;
				}
				Factor factor = (Factor) element;
				if (!isInsideGroup(factor, group)) {
					continue;
				}
				Collection incoming = externalBox.getIncoming();
				Collection outgoing = externalBox.getOutgoing();
				for (Iterator iter = incoming.iterator(); iter.hasNext();) {
					Arrow incomingArrow = (Arrow) iter.next();
					Element2 arrowRef = incomingArrow.getRef();
					if (arrowRef instanceof Interaction) {
						Interaction interaction = (Interaction) arrowRef;
						Element2 from = interaction.getFrom();
						if (from instanceof Factor) {
							// The arrow is unlinked from the diagram and also from the opposite
							// box's outgoing list, so that box keeps no stale reference.
							incomingArrow.removeElement();
							incomingArrow.getFrom().getOutgoing().remove(
									incomingArrow);							
							// The shadow goes into the diagram of the inner factor's parent
							// subsystem.
							addShadowBox((Factor) from, factor, (Subsystem) factor.getParentElement());
						}
					}
				}
				for (Iterator iter = outgoing.iterator(); iter.hasNext();) {
					Arrow outgoingArrow = (Arrow) iter.next();
					Element2 arrowRef = outgoingArrow.getRef();
					if (arrowRef instanceof Interaction) {
						Interaction interaction = (Interaction) arrowRef;
						Element2 to = interaction.getTo();
						if (to instanceof Factor) {
							outgoingArrow.removeElement();
							outgoingArrow.getTo().getIncoming().remove(
									outgoingArrow);
							addShadowBox(factor, (Factor)to, (Subsystem) factor.getParentElement());
						}
					}
				}				
				externalBox.removeElement();
			}
			// Stops after the top-level subsystem, whose parent is null.
			subsystem = subsystem.getParentSubsystem();
		}
	}
	
	/**
	 * Adds, on scope's first diagram, a box referencing the factor outside scope, plus an arrow
	 * that keeps the original direction. The new box sits 20 units right and down of the internal
	 * box of the factor inside scope, so a box at (100,50) yields a shadow at (120,70). Nothing
	 * changes when scope has no diagram, the inner factor has no internal box, or an arrow between
	 * the internal box and a box of the other factor already exists.
	 */
	private void addShadowBox(Factor from, Factor to, Subsystem scope) {
		List existingDiagram=scope.getProject().findElementsByRef(scope, Diagram.class);
		if (existingDiagram.size()<1) {
			return;
		}
		Diagram diagram=(Diagram) existingDiagram.get(0);
		// The side that lives in scope decides the direction. If from is in scope the arrow runs
		// internal→shadow, otherwise it runs shadow→internal.
		if (from.getParentElement()==scope) {
			//Im Scope-Subsystem ein Schattenbild des Ziels anlegen
			Box existingBox=findInternalBox(diagram, from);
			if (existingBox==null) {
				return;
			}
			Collection outgoing = existingBox.getOutgoing();
			for (Iterator iter = outgoing.iterator(); iter.hasNext();) {
				Arrow element = (Arrow) iter.next();
				Element2 element2 = element.getTo();
				if (element2 instanceof Box) {
					Box body=(Box) element2; 
					Element2 ref = body.getRef();
					if (ref==to) {
						return;
					}
				}
			}
			Box shadow=new Box();
			shadow.setRef(to);
			Coord shadowCoord;
			Coord originalCoord = existingBox.getCoord();
			shadowCoord=new Coord();
			shadowCoord.setXpos(originalCoord.getXpos()+20);
			shadowCoord.setYpos(originalCoord.getYpos()+20);
			shadow.addElement(shadowCoord);
			Arrow arrow=new Arrow();
			arrow.setFrom(existingBox);
			arrow.setTo(shadow);
			diagram.addElement(shadow);
			diagram.addElement(arrow);
		} else {
			Box existingBox=findInternalBox(diagram, to);
			if (existingBox==null) {
				return;
			}
			Collection incoming = existingBox.getIncoming();
			for (Iterator iter = incoming.iterator(); iter.hasNext();) {
				Arrow element = (Arrow) iter.next();
				Element2 element2 = element.getFrom();
				if (element2 instanceof Box) {
					Box body=(Box) element2; 
					Element2 ref = body.getRef();
					if (ref==from) {
						return;
					}
				}
			}
			Box shadow=new Box();
			shadow.setRef(from);
			Coord shadowCoord;
			Coord originalCoord = existingBox.getCoord();
			shadowCoord=new Coord();
			shadowCoord.setXpos(originalCoord.getXpos()+20);
			shadowCoord.setYpos(originalCoord.getYpos()+20);
			shadow.addElement(shadowCoord);
			Arrow arrow=new Arrow();
			arrow.setFrom(shadow);
			arrow.setTo(existingBox);
			diagram.addElement(shadow);
			diagram.addElement(arrow);
		}
		
	}

	/**
	 * Finds the internal box of the given factor within the diagram
	 * @param diagram the diagram
	 * @param element the factor
	 * @return first box found, null if not found
	 */
	private Box findInternalBox(Diagram diagram, Factor element) {
		// Matches by reference identity and ignores non-internal boxes.
		List boxes=diagram.getElementsByClass(Box.class);
		for (int i = 0; i < boxes.size(); i++) {
			Box element2 = (Box) boxes.get(i);
			if (element2.getRef()==element && element2.isInternal()) {
				return element2;
			}
		}
		return null;
	}

	/**
	 * Checks only strict ancestors, starting at the parent, so an element equal to the group
	 * itself is not inside it.
	 */
	private boolean isInsideGroup(Element2 element, Group group) {
		Element2 e = element.getParentElement();
		while (e != null) {
			if (e == group) {
				return true;
			}
			e = e.getParentElement();
		}
		return false;
	}

	/**
	 * Finds all non-internal boxes on the diagram of a subsystem
	 * @param element the subsystem
	 * @return a list of boxes
	 */
	private List findExternalBoxes(Subsystem element) {
		// Only the first diagram referencing the subsystem is searched. With no diagram the result
		// is an empty list.
		List existingDiagram=element.getProject().findElementsByRef(element, Diagram.class);
		if (existingDiagram.size()<1) {
			return new ArrayList(0);
		}
		Diagram diagram=(Diagram) existingDiagram.get(0);
		List result=new ArrayList();
		List boxes=diagram.getElementsByClass(Box.class);
		for (int i = 0; i < boxes.size(); i++) {
			Box element2 = (Box) boxes.get(i);
			if (!element2.isInternal()) {
				result.add(element2);
			}
		}
		return result;
	}

	/**
	 * Refuses when the diagram's subsystem is already the factor's parent. Otherwise it adds the
	 * factor through addElements and then moves the first internal box referencing it to pt. That
	 * move runs in its own undo transaction and returns after that single box.
	 */
	private void dropFactor(Factor factor, Point pt) {
		Element2 dragTarget = diagram.getRef();
		if (dragTarget == factor.getParentElement()) {
			showMessage("ModelDropTargetListener.factorAlreadyInSubsystem_{0}_{1}",
					new Object[] { factor.getName(), dragTarget.getName() });
			return;
		}
		DiagramCellFactory diagramEditing = (DiagramCellFactory) context
				.getMethods().findComponent("DiagramEditing");
		List l = new ArrayList(1);
		l.add(factor);
		diagramEditing.addElements(l, diagram);
		List boxes = dragTarget.getProject().findElementsByRef(factor,Box.class);
		for (int i = 0; i < boxes.size(); i++) {
			Box box = (Box) boxes.get(i);
			if (box.isInternal()) {
				UndoStorage undoStorage = box.getStorage();
				// The edit gets an empty name.
				String undoName="";
				UndoTransaction undoTransaction = undoStorage.createEdit(undoName, false);
				try {
					Coord coord = box.getCoord();
					coord.setXpos(pt.x);
					coord.setYpos(pt.y);
				} catch (Exception expr) {
					undoTransaction.rollback(expr, "move factor");
				} finally {
					undoTransaction.end();
				}
				return;
			}
		}
	}

	/**
	 * Same as dropFactor, but does not remove it from its parent subsystem but only places a Box on the diagram the element is dropped to
	 * @param element
	 * @param pt
	 */
	private void dropModelElement(Element2 element, Point pt) {
		// Refuses when isAncestor holds between the element's grandparent and the target
		// subsystem. Otherwise it hands the drop point to diagramEditing before passing it the
		// one-element list.
		Subsystem targetSubsystem = (Subsystem)diagram.getRef();
		Element2 startNode = element.getParentElement().getParentElement();
		if (ModelUtilities.isAncestor(startNode, targetSubsystem)) {
			showMessage("ModelDropTargetListener.isAncestorModelElement_{0}_{1}",
					new Object[] { element.getName(), targetSubsystem.getName() });
			return;
		}
		DiagramCellFactory diagramEditing = (DiagramCellFactory) context
				.getMethods().findComponent("DiagramEditing");
		List l = new ArrayList(1);
		l.add(element);
		diagramEditing.updateLayout(pt.x, pt.y);
		diagramEditing.filterElements(l, diagram);
	}

	/**
	 * Both overloads defer to the event thread through invokeLater. The overload with parameters
	 * uses printMessage, and the one without uses errorMessage. message is a resource key.
	 */
	private void showMessage(final String message, final Object[] params) {		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				LogConfigurator.getErrorHandler().printMessage(message, params);
			}
		});
	}

	private void showMessage(final String message) {		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				LogConfigurator.getErrorHandler().errorMessage(message);
			}
		});
	}

	/**
	 * Needs a box referencing element and a diagram for target. If either is missing it returns
	 * without opening a transaction. Inside one undo edit it detaches every arrow touching the
	 * box, removes the box and puts it at pt on the target diagram. It then moves the subsystem in
	 * the model, detaches group factors and refreshes all diagrams, and any exception rolls the
	 * whole edit back.
	 */
	private void moveSubsystem(Subsystem element, Subsystem target,
			SubsystemEditor subsystemEditor, Point pt) {
		Project project = element.getProject();
		Subsystem source = element.getParentSubsystem();
		List l = project.findElementsByRef(element, Box.class);
		if (l.size() < 1) {
			return;
		}
		Box box = (Box) l.get(0);
		List l1 = project.findElementsByRef(target, Diagram.class);
		if (l1.size() < 1) {
			return;
		}
		Diagram targetDiagram = (Diagram) l1.get(0);
		// Collected while the box still sits in its source diagram, because findConnectedArrows
		// reads the box's parent.
		List arrows = findConnectedArrows(box);
		UndoStorage storage = project.getStorage();
		String currentName = "";
		currentName = I18N.get("Undo").getString(
				"UndoableEdit.ModelDropTargetListener.moveSubsystem");
		UndoTransaction undoTransaction = storage.createEdit(currentName,
				true);
		try {
			for (int i = 0; i < arrows.size(); i++) {
				Arrow arrow = (Arrow) arrows.get(i);
				arrow.getFrom().getOutgoing().remove(arrow);
				arrow.getTo().getIncoming().remove(arrow);
				arrow.removeElement();
			}
			box.removeElement();

			Coord coord = box.getCoord();
			// A box without coordinates gets a new Coord, so the position can still be set.
			if (coord == null) {
				coord = new Coord();
				box.addElement(coord);
			}
			coord.setXpos(pt.x);
			coord.setYpos(pt.y);
			targetDiagram.addElement(box);
			source.moveElement(element, target);
			
			// Runs after moveElement, so the group's parent is read once the move has been
			// applied.
			detachFactorsFromGroup((Group)element);
			
			// Every diagram is refreshed, not only the source and target, since shadow boxes may
			// have been added to ancestor diagrams.
			List diagrams = project.findElementsByClass(Diagram.class);
			for (int i = 0; i < diagrams.size(); i++) {
				Diagram element2 = (Diagram) diagrams.get(i);
				subsystemEditor.refreshDiagram(element2);
			}
		} catch (Exception e) {
			undoTransaction.rollback(e, currentName);
		} finally {
			undoTransaction.end();
		}
	}

	/**
	 * Searches the box's parent diagram, which must be a Diagram for the cast to succeed. The
	 * else-if counts a self-loop arrow only once.
	 */
	private List findConnectedArrows(Box box) {
		List allArrows = ((Diagram) box.getParentElement())
				.findElementsByClass(Arrow.class);
		List arrows = new ArrayList();
		for (int i = 0; i < allArrows.size(); i++) {
			Arrow arrow = (Arrow) allArrows.get(i);
			if (arrow.getFrom() == box) {
				arrows.add(arrow);
			} else if (arrow.getTo() == box) {
				arrows.add(arrow);
			}
		}
		return arrows;
	}

}
