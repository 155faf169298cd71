/*
 * Turns a drop of the explorer tree selection onto the target diagram into model edits. handleDrop
 * scales the drop point and checks the selection: either factors and aggregates, or exactly one
 * subsystem. It then dispatches on the drop action to copy or move helpers. Moving a subsystem
 * detaches its box and arrows, places the box in the target diagram and moves the model element.
 * dissolveGroup then replaces arrows in outer diagrams with local links. Most edits run inside
 * UndoTransactions, and user messages are posted to the event thread later.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.AppUtils;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.tools.diagrams.DiagramCellFactory;
import de.fenmedor.gui.tools.diagrams.DiagramKitFactory;
import de.fenmedor.gui.tools.diagrams.IDiagramControl;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.AggregateEditor;
import de.fenmedor.methods.editor.SubsystemEditing;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoRecorder;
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
 * Handles drops of model tree elements onto a diagram.
 */
public class ModelDropHandler  {
  /**
   * Target diagram; its getRef() is used as the subsystem that receives dropped elements.
   */
  private Diagram diagram;
  private ScreenState2 frame;
  private JTree tree;
  private SubsystemEditing subsystemEditor;
  private AggregateEditor aggregateEditor;
  private Logger logger = Logger.getLogger(getClass().getPackage().getName());
  ModelExplorerTool2 modelExplorer;
  private DiagramKitFactory diagramTool;
  /**
   * Assigned at the start of each handleDrop from the currently active sheet, not in the
   * constructor.
   */
  private IDiagramControl diagramControl;
  
  public ModelDropHandler(ScreenState2 sheet, Diagram diagram, JTree mainTree) {
    this.diagram = diagram;
    this.frame = sheet;
    // Collaborators are looked up once by registry name; handleDrop dereferences diagramTool
    // without a null check.
    subsystemEditor = (SubsystemEditing) sheet.getMethods().findComponent("SubsystemEditing");
    aggregateEditor = (AggregateEditor) sheet.getMethods().findComponent("AggregateEditing");
    modelExplorer = (ModelExplorerTool2) sheet.getMethods().findTool("ModelExplorerTool");
    diagramTool =  (DiagramKitFactory) sheet.getMethods().findTool("DiagramTool");
    tree = mainTree;
  }

  /**
   * Called when the tree selection has been dropped at given point on the diagram.
   */
  public void handleDrop(String flavor, Point point, int action) {
    // The flag is reset when the drop handling ends, including every early return below.
    AppUtils.dropInProgress = true;
    try {
    diagramControl = (IDiagramControl) diagramTool.getActiveSheet();
    // The caller's Point is scaled in place, so all later placement uses the zoom-adjusted
    // coordinates.
    GuiUtilities.scalePoint(point, diagramControl.getZoomFactor());
		TreePath[] roots = tree.getSelectionPaths();
		// An empty or missing selection only posts an info message; nothing is changed.
		if (roots == null || roots.length == 0) {
      showMessage("ModelDropTargetListener.noSelection");
			return;
		}
		boolean containsSubsystem = false;
    List  elements = new ArrayList();
		// Subsystem is tested first, so a Subsystem user object is never treated as a factor or
		// aggregate. Any other type logs a warning and aborts the whole drop, even if earlier
		// nodes were valid.
		for (int j = 0; j < roots.length; j++) {
			ElementNode2 root = (ElementNode2) roots[j].getLastPathComponent();
			Object obj = root.getUserObject();
			if (obj instanceof Subsystem) {
				containsSubsystem = true;
        elements.add(obj);
			} else if (obj instanceof Factor || obj instanceof Aggregate) {
        elements.add(obj);
      } else {
        logger.log(Level.WARNING, I18N.get("Errors").
          getString("ModelDropTargetListener.unknownElementType"));
        return;
      }
		}
		// A subsystem must be dropped alone; for example, a subsystem plus one factor gives size 2
		// and is rejected.
		if (containsSubsystem && elements.size() != 1) {
      showMessage("ModelDropTargetListener.pleaseSelect");
			return;
		}
    if (!containsSubsystem) {
      for (int i = 0; i < elements.size(); i++) {
        Element2 element = (Element2) elements.get(i);
        if (element instanceof Factor) {
          Factor factor = (Factor) element;
          // ACTION_COPY of a factor goes to moveModelElement; any other action goes to moveFactor.
          if (action == DnDConstants.ACTION_COPY) {
            moveModelElement(factor, point); // Factor is subclass of Element2!
          } else {
            moveFactor(factor, point);
          }
        } else if (element instanceof Aggregate) {
          if (action == DnDConstants.ACTION_COPY) {
            copyAggregate((Aggregate) element, point);
          } else {
            aggregateEditor.addAggregate(diagram, (Aggregate) element, point);
          }
        }
        // Each following element is shifted diagonally: three elements dropped at (100,100) land
        // at (100,100), (120,120) and (140,140).
        point.x += 20;
        point.y += 20;
      }
    } else {  // containsSubsystem
			if (action == DnDConstants.ACTION_COPY) {
        showMessage("ModelDropTargetListener.subsystemCanNotBeCopied");
      } else { 
			  moveSubsystem((Subsystem) elements.get(0), point);
      }
    }
    // Focus is restored only on paths that reach the end; early returns skip this.
    diagramControl.requestFocus();
    } finally {
      AppUtils.dropInProgress = false;
    }
	}

  /**
   * Creates a box for the aggregate in the target diagram inside one undoable edit of the target
   * subsystem's recorder.
   */
  private void copyAggregate(Aggregate aggregate, Point point) {
    Subsystem subsystem = (Subsystem) diagram.getRef();
    UndoRecorder recorder = subsystem.getStorage();
    String description = I18N.get("Undo").getString("UndoableEdit.copyAggregate");
    UndoTransaction transaction = recorder.createEdit(description, true);
    try {
      Element2 oldParent = aggregate.getParentElement().getParentElement();
      // Refused when ModelUtilities.isAncestor(grandparent of the aggregate, target subsystem)
      // holds; the return still ends the transaction through finally.
      if (ModelUtilities.isAncestor(oldParent, subsystem)) {
        showMessage("ModelDropTargetListener.isAncestorAggregate_{0}_{1}",
          new Object[] {aggregate.getName(), subsystem.getName()});
        return;
      }
      // The same "SubsystemEditing" component is fetched again, but cast to SubsystemEditor for
      // createBoxAt.
      SubsystemEditor subsystemEditor = (SubsystemEditor) frame.getMethods()
          .findComponent("SubsystemEditing");
      Coord coord = new Coord((int) point.getX(), (int) point.getY());
      subsystemEditor.createBoxAt(aggregate, diagram, coord);
    } catch (Exception e) {
      // A failure aborts the edit, and finally still calls end() afterwards.
      transaction.abort(e, description);
    } finally {
      transaction.end();
    }
  }


	/**
	 * Move subsystem to a different parent subsystem.
	 * @param oldSubsystem the subsystem to be moved.
   * @param point the drop position.
	 */
	private void moveSubsystem(Subsystem oldSubsystem, Point point) {
    // Model instances are refused before any target checks.
    if (oldSubsystem instanceof Model) {
      showMessage("ModelDropTargetListener.modelCanNotBeMoved");
			return;
	  }
    Subsystem newSubsystem = (Subsystem) diagram.getRef();
		// Dropping onto itself or onto its current parent would be a no-op, so it is refused.
		if (oldSubsystem == newSubsystem || oldSubsystem.getParentElement() == newSubsystem) {
      showMessage("ModelDropTargetListener.wrongTargetSubsystem");
			return;
	  }
		// Also refused when ModelUtilities.isAncestor(target, moved subsystem) holds, with the
		// same message.
		if (ModelUtilities.isAncestor(newSubsystem, oldSubsystem)) {
      showMessage("ModelDropTargetListener.wrongTargetSubsystem");
			return;
	  }
    // The wait dialog is destroyed in finally, so it closes even if the move throws.
    WaitDialogThread waitDialog = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
    waitDialog.start();
    try {
      moveSubsystemTo(oldSubsystem, newSubsystem, subsystemEditor, point);
			diagramTool.refresh();
    } finally {
      waitDialog.destroy();
    }
	}

  /**
   * Walks from the group's parent up through each parent subsystem. In each diagram, an external
   * box whose factor lies below the group is removed, and each interaction arrow on it is replaced
   * by a link in the factor's own parent subsystem.
   */
  private void dissolveGroup(Group group) {
    Subsystem oldParent = (Subsystem) group.getParentElement();
    Subsystem subsystem = oldParent;
    while (subsystem != null) {
	    List externals = findExternalBoxes(subsystem);
	    for (int i = 0; i < externals.size(); i++) {
  		  Box box = (Box) externals.get(i);
	      Element2 obj = box.getRef();
		    if (obj instanceof Factor) {
	    	  Factor factor = (Factor) obj;
		      // Only factors nested somewhere inside the moved group are affected.
		      if (isDescendantOf(factor, group)) {
            Collection incomings = box.getIncoming();
            Collection outgoings = box.getOutgoing();
            for (Iterator arrows = incomings.iterator(); arrows.hasNext();) {
              Arrow arrow = (Arrow) arrows.next();
              Element2 refObj = arrow.getRef();
              if (refObj instanceof Interaction) {
                Interaction inter = (Interaction) refObj;
                Element2 from = inter.getFrom();
                if (from instanceof Factor) {
                  // The arrow is removed and also detached from its other end's outgoing set
                  // before the replacement link is made.
                  arrow.removeElement();
                  arrow.getFrom().getOutgoing().remove(arrow);
                  // The outer source factor is linked to the inner factor, using the diagram of
                  // the inner factor's parent subsystem.
                  linkFactorBox((Factor) from, factor, (Subsystem) factor.getParentElement());
                }
              }
            }
            for (Iterator arrows = outgoings.iterator(); arrows.hasNext();) {
              Arrow arrow = (Arrow) arrows.next();
              Element2 refObj = arrow.getRef();
              if (refObj instanceof Interaction) {
                Interaction inter = (Interaction) refObj;
                Element2 to = inter.getTo();
                if (to instanceof Factor) {
                  arrow.removeElement();
                  arrow.getTo().getIncoming().remove(arrow);
                  linkFactorBox(factor, (Factor) to, (Subsystem) factor.getParentElement());
                }
              }
            }
            // The external box is removed only after its arrows have been relinked.
            box.removeElement();
          }
  	    } else {
        // An external box that does not reference a factor is skipped.
        continue;
      }
    }
      // Stops once getParentSubsystem returns null.
      subsystem = subsystem.getParentSubsystem();
    }
  }

  /**
   * Link a factor in a subsystem with a factor in a descendant subsystem
   * @param src the factor in the outer subsystem
   * @param dst the factor in the inner subsystem.
   * @param subsystem - the subsystem the arrow shall be created in.
   */
  private void linkFactorBox(Factor src, Factor dst, Subsystem subsystem) {
    // Only the first diagram referencing the subsystem is used; with none, nothing is linked.
    Project project = subsystem.getProject();
    List diagrams = project.findElementsByRef(subsystem, Diagram.class);
    if (diagrams.size() < 1) {
      return;
    }
    Diagram diagram = (Diagram) diagrams.get(0);
    // Factor is local, destination is in an inner group
    if (src.getParentElement() == subsystem) {
      Box srcBox = findInternalBox(diagram, src);
      if (srcBox == null) {
        return;
      }
      // An existing outgoing arrow to a box referencing dst means the link is already present, so
      // no duplicate is added.
      Collection arrows = srcBox.getOutgoing();
      for (Iterator a = arrows.iterator(); a.hasNext();) {
        Arrow arrow = (Arrow) a.next();
        Element2 obj = arrow.getTo();
        if (obj instanceof Box) {
          Box box = (Box) obj;
          if (box.getRef() == dst) {
            return; // Box exists.
          }
        }
      }
      // Create a new destination box
      Box newDstBox = new Box();
      newDstBox.setRef(dst);
      Coord coord = srcBox.getCoord();
      Coord c2 = new Coord();
      c2.setXpos(coord.getXpos() + 20);
      c2.setYpos(coord.getYpos() + 20);
      newDstBox.addElement(c2);
      Arrow arrow = new Arrow();
      arrow.setFrom(srcBox);
      arrow.setTo(newDstBox);
      diagram.addElement(newDstBox);
      diagram.addElement(arrow);
    // Destination factor is local, source is in an inner group
    } else {
      // This branch assumes dst belongs to the subsystem; it does nothing without an internal box
      // for dst.
      Box dstBox = findInternalBox(diagram, dst);
      if (dstBox == null) {
        return;
      }
      Collection arrows = dstBox.getIncoming();
      for (Iterator a = arrows.iterator(); a.hasNext();) {
        Arrow arrow = (Arrow) a.next();
        Element2 obj = arrow.getFrom();
        if (obj instanceof Box) {
          Box box = (Box) obj;
          if (box.getRef() == src) {
            return; // Box exists.
          }
        }
      }
      // Create a new source box
      Box newSrcBox = new Box();
      newSrcBox.setRef(src);
      Coord coord = dstBox.getCoord();
      Coord c2 = new Coord();
      c2.setXpos(coord.getXpos() + 20);
      c2.setYpos(coord.getYpos() + 20);
      newSrcBox.addElement(c2);
      Arrow arrow = new Arrow();
      arrow.setFrom(newSrcBox);
      arrow.setTo(dstBox);
      diagram.addElement(newSrcBox);
      diagram.addElement(arrow);
    }
  }

  /**
   * Matches by identity on the box's ref and requires isInternal(); returns null if no box
   * matches.
   */
  private Box findInternalBox(Diagram diagram, Factor factor) {
    List boxes = diagram.getElementsByClass(Box.class);
    for (int i = 0; i < boxes.size(); i++) {
      Box box = (Box) boxes.get(i);
      if (box.getRef() == factor && box.isInternal()) {
        return box;
      }
    }
    return null;
  }


  /**
   * Starts at the element's parent, so the element itself never counts; returns true once the
   * group appears in the parent chain.
   */
  private boolean isDescendantOf(Element2 elem, Group group) {
    Element2 parent = elem.getParentElement();
    while (parent != null) {
      if (parent == group) {
        return true;
      }
      parent = parent.getParentElement();
    }
    return false;
  }

  /**
   * Returns the non-internal boxes of the first diagram referencing the subsystem, or an empty
   * list if it has no diagram.
   */
  private List findExternalBoxes(Subsystem subsystem) {
    Project project = subsystem.getProject();
    List diagrams = project.findElementsByRef(subsystem, Diagram.class);
    if (diagrams.size() < 1) {
      return new ArrayList(0);
    }
    Diagram diagram = (Diagram) diagrams.get(0);
    List list = new ArrayList();
    List elements = diagram.getElementsByClass(Box.class);
    for (int i = 0; i < elements.size(); i++) {
      Box box = (Box) elements.get(i);
      if (!box.isInternal()) {
        list.add(box);
      }
    }
    return list;
  }

	/**
	 * Insert the factor at the new position.
	 * @param factor
	 * @param point - the new position.
	 */
  private void moveFactor(Factor factor, Point point) {
    Element2 newSubsystem = diagram.getRef();
		Element2 oldSubsystem = factor.getParentElement();
		// Dropping a factor into the subsystem that already owns it only posts a message.
		if (newSubsystem == oldSubsystem) {
      showMessage("ModelDropTargetListener.factorAlreadyInSubsystem_{0}_{1}",
		    new Object[] {factor.getName(), newSubsystem.getName()});
			return;
		}
    DiagramCellFactory diagramEditing = (DiagramCellFactory)
			frame.getMethods().findComponent("DiagramEditing");
    List factors = new ArrayList(1);
    factors.add(factor);
    // Move the factor into the other subsystem.
    diagramEditing.addElements(factors, diagram);
    List l = newSubsystem.getProject().findElementsByRef(factor, Box.class);
    for (Iterator b = l.iterator(); b.hasNext();) {
      Box box = (Box) b.next();
      if (box.isInternal()) {
        UndoRecorder undoRecorder = box.getStorage();
        // The coordinate change is recorded as a deferred edit on the box's own recorder.
        UndoTransaction transaction = undoRecorder.createDeferredEdit("", false);
        try {
          Coord coord = box.getCoord();
          coord.setXpos(point.x);
          coord.setYpos(point.y);
        } catch (Exception e) {
          transaction.abort(e, "move factor");
          return;
        } finally {
          transaction.end();
        }
        // Only the first internal box found is repositioned.
        return;
      }
    }
	}

	/**
	 * Insert the element at the new position.
	 * @param modelElement
	 * @param point - the new position.
	 */
  private void moveModelElement(Element2 modelElement, Point point) {
    Subsystem newSubsystem = (Subsystem) diagram.getRef();
		// The grandparent of the element is checked against the target with
		// ModelUtilities.isAncestor before anything is added.
		Element2 oldSubsystem = modelElement.getParentElement().getParentElement();
		if (ModelUtilities.isAncestor(oldSubsystem, newSubsystem)) {
      showMessage("ModelDropTargetListener.isAncestorModelElement_{0}_{1}",
			  new Object[] {modelElement.getName(),
	      newSubsystem.getName()});
			return;
		}
    DiagramCellFactory diagramEditing = (DiagramCellFactory)
			frame.getMethods().findComponent("DiagramEditing");
    List elements = new ArrayList(1);
    elements.add(modelElement);
    // The layout position is set first, so filterElements places the element at the drop point.
    diagramEditing.updateLayout(point.x, point.y);
    diagramEditing.filterElements(elements, diagram);
	}

  /**
   * Both showMessage variants defer output to the Swing event thread; this variant reports a user
   * error with parameters, and the other reports plain info.
   */
  private void showMessage(final String message, final Object[] params) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        LogConfigurator.getErrorHandler().userError(message, params);
      }
    });
  }
  private void showMessage(final String message) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        LogConfigurator.getErrorHandler().info(message);
      }
    });
  }

  /**
   * Move the subsystem from one subsystem to the other one.
   */
  private void moveSubsystemTo(Subsystem src, Subsystem dst,
                               SubsystemEditing subsystemEditing, Point point) {
    Project project = src.getProject();
    Subsystem oldSubsystem = src.getParentSubsystem();
    // The first box referencing src and the first diagram of dst are used; if either is missing,
    // the method returns silently without opening a transaction.
    List boxes = project.findElementsByRef(src, Box.class);
    if (boxes.size() < 1) {
      return;
    }
    Box box = (Box) boxes.get(0);
    List diagrams = project.findElementsByRef(dst, Diagram.class);
    if (diagrams.size() < 1) {
      return;
    }
    Diagram diagram = (Diagram) diagrams.get(0);
    // Arrows are collected before the box is removed, because findConnectedArrows reads the box's
    // parent diagram.
    List arrows = findConnectedArrows(box);
    UndoRecorder undoRecorder = project.getStorage();
    String description =
      I18N.get("Undo").getString("UndoableEdit.ModelDropTargetListener.moveSubsystem");
    UndoTransaction transaction = undoRecorder.createEdit(description, true);

    try {
      // Each arrow is detached from both end boxes and then removed, so no box keeps a reference
      // to a deleted arrow.
      for (int i = 0; i < arrows.size(); i++) {
        Arrow arrow = (Arrow) arrows.get(i);
        arrow.getFrom().getOutgoing().remove(arrow);
        arrow.getTo().getIncoming().remove(arrow);
        arrow.removeElement();
      }
      box.removeElement();
      // The box's existing Coord is reused and moved to the drop point; one is created only if it
      // has none.
      Coord coord = box.getCoord();
      if (coord == null) {
        coord = new Coord();
        box.addElement(coord);
      }
      coord.setXpos(point.x);
      coord.setYpos(point.y);
      diagram.addElement(box);
      // The box is placed in the target diagram before the model element itself is moved to the
      // destination subsystem.
      oldSubsystem.moveElement(src, dst);
      dissolveGroup((Group) src);
      // Every diagram in the project is refreshed, since dissolveGroup may have changed diagrams
      // above the old parent.
      List l = project.findElementsByClass(Diagram.class);
      for (int i = 0; i < l.size(); i++) {
        Diagram d = (Diagram) l.get(i);
        subsystemEditing.refreshDiagram(d);
      }
    } catch (Exception e) {
      transaction.abort(e, description);
    } finally {
      transaction.end();
    }
  }

  /**
   * Scans the arrows of the box's parent diagram and keeps those with the box at either end; the
   * parent must be a Diagram.
   */
  private List findConnectedArrows(Box box) {
    Diagram diagram = (Diagram) box.getParentElement();
    List elements = diagram.findElementsByClass(Arrow.class);
    List arrows = new ArrayList();
    for (int i = 0; i < elements.size(); i++) {
      Arrow arrow = (Arrow) elements.get(i);
      if (arrow.getFrom() == box || arrow.getTo() == box) {
        arrows.add(arrow);
      }
    }
    return arrows;
  }
}
