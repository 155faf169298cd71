/*
 * Provides the diagram-editor actions that create producer, resource, nonlevel-resource and
 * milestone boxes, that convert a box between a factor and an aggregate reference, and that move
 * an aggregate into another subsystem. initialize() must run first: it fetches the context manager
 * and screen state from the children map and registers every action. Creation actions pass their
 * arguments to createBox or insertProducer. These insert a node inside a silent diagram update and
 * then build the aggregate's own factors and interactions, with producers also getting generated
 * formulas. Conversion actions run as one UndoTransaction: they destroy the old boxes and replay a
 * creation action at each old box's position and size. addAggregate relocates the main box, copies
 * its arrows, pulls inner factors outward and clears the aggregate's boxes from ancestor diagrams.
 */
package de.fenmedor.methods.editor;

import de.fenmedor.AbstractComponent;
import de.fenmedor.LicenceChecks;
import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.Tool;
import de.fenmedor.gui.tools.diagrams.DiagramControl;
import de.fenmedor.gui.tools.diagrams.DiagramKitFactory;
import de.fenmedor.gui.tools.diagrams.IDiagramControl;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.licence.LicenceConstants;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.ProducerGroup;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Workstep;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoRecorder;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogSetup;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgraph.graph.DefaultGraphCell;

/**
 * Editor component that holds ten DecisiveAction instances as fields and builds the model
 * structure behind each new aggregate. The actions share the contextManager and screenState
 * fields, which stay null until initialize() runs.
 */
class AggregateEditing extends AbstractComponent implements AggregateEditor, ElementEditor {

  /**
   * Logger named after the package, not the class, so it shares its level settings with the other
   * classes in this package.
   */
  private Logger log = Logger.getLogger(getClass().getPackage().getName());

  /**
   * Set in initialize() from the children map; every refresh() and the demo limit check
   * dereference it, so these throw if used before initialization.
   */
  private ContextManager2 contextManager;

  /**
   * Set in initialize(); supplies the tool panel used to find the active diagram, the dialog
   * handler, the action registry and the method lookup.
   */
  private ScreenState2 screenState;

  /**
   * Creates a producer box. It reads up to five arguments: 0 a Coord, 1 a name, 2 a target
   * Diagram, 3 an Integer width and 4 an Integer height, any of which may be null. On success it
   * stores the producer model element (the box's ref, not the box) as value
   * "AggregateEditing.userObject", which is where convertFactorToAggregate reads it back.
   */
  private final IDecisiveAction newProducerAction = new DecisiveAction("AggregateEditing.newProducer") {

    @Override
    public void actionPerformed(ActionEvent e) {
      // Returns with no change and no userObject value when the licence is not activated.
      if (!LicenceChecks.isActivated()) {
        return;
      }

      log.fine("Inside Editor.NEW_PRODUCER_ACTION");

      // Demo limit: in the demo version a project that already has 20 or more calculation elements
      // gets a message, and no box is inserted. For example, with 20 elements the check passes at
      // 20 >= 20 and creation stops.
      if (LicenceConstants.demoVersion.equals(LicenceConstants.getCurrentVersion()) &&
          ProjectElements.getCalculationElements(contextManager.getProject()).size() >= 20) {
        screenState.getDialogHandler().showTextMessage(I18N.get("GUI").getString("DiagramControl."
                                         + "info.tooMuchFactors_delete"));
        return;
      }

      // Default drop point (10, 10), used only when argument 0 is null; a Coord of (120, 40) moves
      // it to (120, 40).
      Point2D pos = new Point(10, 10);
      Coord coord = (Coord) getArgument(0);
      String providedName = (String) getArgument(1);
      Diagram parentDiagram = null;
      if ((Diagram) getArgument(2) != null) {
        parentDiagram = (Diagram) getArgument(2);
      }

      Integer width = null;
      if ((Integer) getArgument(3) != null) {
        width = (Integer) getArgument(3);
      }

      Integer height = null;
      if ((Integer) getArgument(4) != null) {
        height = (Integer) getArgument(4);
      }
      if (coord != null) {
        pos.setLocation(coord.getXpos(), coord.getYpos());
      }

      // Box.class picks the node class; insertProducer also registers the producer in the model
      // and builds its factors.
      DefaultGraphCell producer = insertProducer(pos, Box.class, providedName, parentDiagram);
      Box producerBox = (Box) producer.getUserObject();
      // Width and height are applied after insertion, so they override whatever size
      // insertAggregateNode gave the node. Each is applied only when its argument was not null.
      if (producerBox != null) {
        if (height != null) {
          producerBox.setHeight(height.intValue());
        }
        if (width != null) {
          producerBox.setWidth(width.intValue());
        }
        putValue("AggregateEditing.userObject", producerBox.getRef());
      }
    }


    // Aktionen auf Causal Analysis
    @Override
    public void refresh() {
      // The action is enabled only while the current workstep is named exactly "Causal_analysis"
      // or "Quantification". Any other name disables it. A null workstep throws here.
      Workstep workstep = contextManager.getCurrentWorkstep();
      if (
        "Causal_analysis".equals(workstep.getName()) ||
        "Quantification".equals(workstep.getName())
      ) {
        setEnabled(true);
      } else {
        setEnabled(false);
      }
    }
  };

  /**
   * Creates a resource box through createBox, which reads arguments 0 to 2 the same way
   * newProducerAction does.
   */
  private final IDecisiveAction newResourceAction = new DecisiveAction("AggregateEditing.newResource") {

    @Override
    public void actionPerformed(ActionEvent e) {
      if (!LicenceChecks.isActivated()) {
        return;
      }

      Box resourceBox = createBox(this, "resource");
      // The size is applied only when more than four arguments were passed. Arguments 3 and 4 must
      // then be non-null Integers, because intValue() is called on them without a null check. Note
      // that arguments 4 and 3 set height and width, in that order.
      if (resourceBox != null && actionArgs.length > 4) {
        resourceBox.setHeight(((Integer) getArgument(4)).intValue());
        resourceBox.setWidth(((Integer) getArgument(3)).intValue());
        putValue("AggregateEditing.userObject", resourceBox.getRef());
      }
    }


    // Aktionen auf Causal Analysis
    @Override
    public void refresh() {
      // Enabled under the same two workstep names as newProducerAction.
      Workstep workstep = contextManager.getCurrentWorkstep();
      if (
        "Causal_analysis".equals(workstep.getName()) ||
        "Quantification".equals(workstep.getName())
      ) {
        setEnabled(true);
      } else {
        setEnabled(false);
      }
    }
  };

  /**
   * Creates a milestone box; the argument layout and size handling match newResourceAction.
   */
  private final IDecisiveAction newMilestoneAction = new DecisiveAction("AggregateEditing.newMilestone") {

    @Override
    public void actionPerformed(ActionEvent e) {
      if (!LicenceChecks.isActivated()) {
        return;
      }

      Box milestoneBox = createBox(this, "milestone");
      // As for resources, five or more arguments require non-null Integers at positions 3 (width)
      // and 4 (height).
      if (milestoneBox != null && actionArgs.length > 4) {
        milestoneBox.setHeight(((Integer) getArgument(4)).intValue());
        milestoneBox.setWidth(((Integer) getArgument(3)).intValue());
        putValue("AggregateEditing.userObject", milestoneBox.getRef());
      }
    }


    // Aktionen auf Causal Analysis
    @Override
    public void refresh() {
      // Same enabling rule as the other creation actions.
      Workstep workstep = contextManager.getCurrentWorkstep();
      if (
        "Causal_analysis".equals(workstep.getName()) ||
        "Quantification".equals(workstep.getName())
      ) {
        setEnabled(true);
      } else {
        setEnabled(false);
      }
    }
  };

  /**
   * Creates a nonlevel resource box; createBox dispatches to insertNonlevelResource, which also
   * builds its stock-and-flow factors.
   */
  private final IDecisiveAction newNonlevelResourceAction = new DecisiveAction("AggregateEditing.newNonlevelResource") {

    @Override
    public void actionPerformed(ActionEvent e) {
      if (!LicenceChecks.isActivated()) {
        return;
      }

      Box nonlevelResourceBox = createBox(this, "nonlevelResource");
      // With five or more arguments, positions 3 and 4 must hold Integers, or the unboxing throws.
      if (nonlevelResourceBox != null && actionArgs.length > 4) {
        nonlevelResourceBox.setHeight(((Integer) getArgument(4)).intValue());
        nonlevelResourceBox.setWidth(((Integer) getArgument(3)).intValue());
        putValue("AggregateEditing.userObject", nonlevelResourceBox.getRef());
      }
    }


    // Aktionen auf Causal Analysis
    @Override
    public void refresh() {
      // Same workstep-based enabling as the other actions.
      Workstep workstep = contextManager.getCurrentWorkstep();
      if (
        "Causal_analysis".equals(workstep.getName()) ||
        "Quantification".equals(workstep.getName())
      ) {
        setEnabled(true);
      } else {
        setEnabled(false);
      }
    }
  };

  /**
   * Transforms a box with an aggregate reference to a box with
   * a factor reference (factor a), which is created instead.
   * This box is of the same size and placed at the same position as beforehand;
   * its name is the aggregate name.
   * All boxes pointing to the aggregate are removed. For every removed box,
   * a new box is created with reference factor a. These boxes are
   * placed at the positions of the removed boxes.
   * The aggregate is deleted.
   */
  private final IDecisiveAction aggregateToFactorAction = new DecisiveAction("AggregateEditing.aggregate2FactorAction") {

    // Argument 0 may be a Box or null. Any other type makes the action return before the wait
    // dialog starts.
    @Override
    public void actionPerformed(ActionEvent e) {
      if (!LicenceChecks.isActivated()) {
        return;
      }

      Object arg = getArgument(0);
      if (arg != null && !(arg instanceof Box)) {
        // falscher Typ
        return;
      }

      // The wait dialog is started before any lookup, so each later exit path destroys it
      // explicitly.
      WaitDialogThread wait = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
      wait.start();

      Box box = (Box) arg;
      // currentDiagramTool() is evaluated twice, and the second call can see a different tool
      // panel than the first only if the screen state changes in between.
      Object selection = currentDiagramTool() != null ? currentDiagramTool().getSelection() : null;
      // Without a Box argument, the current selection is used only when the tool panel is a
      // DiagramKitFactory and the selection is a Box; otherwise nothing changes.
      if (box == null) {
        if (currentDiagramTool() instanceof DiagramKitFactory && selection instanceof Box) {
          box = (Box) selection;
        } else {
          wait.destroy();
          return;
        }
      }
      // The box's undo recorder groups every change of the conversion into one named edit. An
      // exception rolls the whole edit back, and end() runs on success and on failure alike.
      UndoRecorder storage = box.getStorage();
      String editName = I18N.get("Undo").getString("UndoableEdit.aggregate2Factor");
      UndoTransaction tx = storage.createEdit(editName, true);
      try {
        convertAggregateToFactor(e, box);
      } catch (Exception ex) {
        tx.rollback(ex, editName);
      } finally {
        tx.end();
      }

      wait.destroy();
    }

    // Replaces every box that shows the aggregate in this scenario with a box for a newly inserted
    // factor that keeps the aggregate's name, then destroys the aggregate. A box whose ref is not
    // an Aggregate leaves the model untouched.
    private void convertAggregateToFactor(ActionEvent e, Box box) {

      String name = box.getName();
      if (!(box.getRef() instanceof Aggregate)) {
        return;
      }
      Aggregate formerAggregate = (Aggregate) box.getRef();
      Scenario scenario = (Scenario) box.getAncestorByClass(Scenario.class);

      // When a factor with the aggregate's name already exists in the scenario, the new factor
      // gets box.getUniqueName(name), and the change is reported through the error handler with
      // the new and old names.
      List otherFactors =
        scenario.findElementsByClassAndProperty(Factor.class,
                                                "name", name, 2);
      if (otherFactors.size() > 0) {
        String oldName = name;
        name = box.getUniqueName(name);
        LogSetup.getErrorHandler().printMessage("AggregateEditing."+
                                                 "changeAggregateToFactor_willSetName_" +
                                                 "{0}_insteadOf{1}", new Object[] {name, oldName});
      }
      // Every box in the scenario that refers to the aggregate is gathered at once. The loop then
      // splits them into three groups: internal visible boxes, internal ghost boxes and external
      // boxes.
      List boxes = scenario.findElementsByRef(box.getRef(), Box.class);

      Factor newReference = null;
      Map externalBoxes = new HashMap();
      Stack internalGhostBoxes = new Stack();
      // Internal visible boxes are replaced straight away. Ghosts wait on a stack until a factor
      // exists to point them at, and external boxes are recorded so they can be recreated after
      // the aggregate is destroyed.
      for (int i = 0; i < boxes.size(); i++) {
        Box b = (Box) boxes.get(i);
        if (b.isInternal()) {
          if (b.getGhost()) {
            internalGhostBoxes.push(b);
            continue;
          }
          // Diagram, position and size are read before destroy(), because the box cannot be
          // queried once it is gone.
          Diagram diagram = (Diagram) b.getAncestorByClass(Diagram.class);
          Coord coord = b.getCoord();
          int boxHeight = b.getHeight();
          int boxWidth = b.getWidth();
          Point pos = new Point(coord.getXpos(), coord.getYpos());
          // Remove box.
          b.destroy();
          // Insert factor instead.
          IActionRegistry actionRegistry =
            (IActionRegistry) children.get("ActionRegistry");
          // The factor is inserted through the registered "DiagramEditing.insertFactor" action
          // with arguments position, name and diagram. The inserted box is then read back from its
          // "DiagramEditing.userObject" value.
          IDecisiveAction newAction = actionRegistry.getAction("DiagramEditing.insertFactor");
          newAction = newAction.withArguments(new Object[] {
                                               pos, name, diagram});
          newAction.actionPerformed(e);
          Box newBox = (Box) newAction.getValue(
            "DiagramEditing.userObject");
          // The replacement takes over the old box's height and width, so the diagram layout is
          // kept.
          newBox.setHeight(boxHeight);
          newBox.setWidth(boxWidth);
          // When several internal visible boxes exist, each one triggers its own insertion, and
          // newReference ends up holding the factor of the last one inserted.
          newReference = (Factor) newBox.getRef();
        }
        else {
          // Keyed by diagram, so only one external position per diagram survives. If two external
          // boxes sit in the same diagram, the later one overwrites the earlier, and only one
          // replacement is created there.
          externalBoxes.put(
            (Diagram) b.getAncestorByClass(Diagram.class), b.getCoord());
        }
      }
      // Each ghost is swapped for a new ghost box at the same coordinates and size that refers to
      // newReference, in the ghost's own parent diagram. This runs whether or not a factor was
      // inserted.
      while (!internalGhostBoxes.isEmpty()) {
        Box b = (Box) internalGhostBoxes.pop();
        Coord coord = b.getCoord();
        Diagram diagram = (Diagram) b.getParentElement();
        Box tempBox = new Box();
        Coord posPointBox = new Coord();
        posPointBox.setXpos(coord.getXpos());
        posPointBox.setYpos(coord.getYpos());
        tempBox.addElement(posPointBox);
        tempBox.setRef(newReference);
        tempBox.setWidth(b.getWidth());
        tempBox.setHeight(b.getHeight());
        tempBox.setGhost(true);
        diagram.addElement(tempBox);
        diagram.removeElement(b);
      }
      // The aggregate is destroyed only after all internal boxes have been replaced or rebuilt.
      formerAggregate.destroy();
      // External boxes are recreated with copied coordinates only when a factor was inserted;
      // otherwise a SEVERE message is logged and no external box is added.
      if (newReference != null) {
        Iterator iter = externalBoxes.keySet().iterator();
        while (iter.hasNext()) {
          Diagram diagram = (Diagram) iter.next();
          Coord coord = (Coord) externalBoxes.get(diagram);
          Box b = new Box();
          b.setRef(newReference);
          b.addElement(new Coord(coord));
          diagram.addElement(b);
        }
      }
      else {
        AggregateEditing.this.log.log(Level.SEVERE,
                         I18N.get("Errors").getString(
                           "AggregateEditing.changeAggregate2Factor_" +
                           "noFactorFound"));
      }
    }


    // Aktionen auf Causal Analysis
    @Override
    public void refresh() {
      Workstep workstep = contextManager.getCurrentWorkstep();
      if (
        "Causal_analysis".equals(workstep.getName()) ||
        "Quantification".equals(workstep.getName())
      ) {
        setEnabled(true);
      } else {
        setEnabled(false);
      }
    }
  };

  /**
   * Wandelt Factor zu Aggregate.
   * Die neue Box bleibt an gleicher Position.
   */
  private final IDecisiveAction factorToAggregateAction = new DecisiveAction("AggregateEditing.factor2AggregateAction") {

    // Ignores argument 0 and works on the diagram tool's current selection. Argument 1 names the
    // target aggregate type as a localized glossary word.
    @Override
    public void actionPerformed(ActionEvent e) {
      if (!LicenceChecks.isActivated()) {
        return;
      }

      WaitDialogThread wait = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
      wait.start();

      // Without a diagram tool, or when the selection is not a Box, the action closes the wait
      // dialog and stops.
      Object selection = currentDiagramTool() != null ? currentDiagramTool().getSelection() : null;
      Box box = selection instanceof Box ? (Box) selection : null;
      if (box == null) {
        wait.destroy();
        return;
      }

      // The conversion forms one undoable edit, recorded by the selected box's storage.
      UndoRecorder storage = box.getStorage();
      // do as one undoable edit:
      String msg = I18N.get("Undo").getString("UndoableEdit."
                                              + "factor2Aggregate");
      UndoTransaction tx = storage.createEdit(msg, true);
      try {
        convertFactorToAggregate(e, box);
      } catch (Exception x) {
        tx.rollback(x, msg);
      } finally {
        tx.end();
      }

      // repaint diagram:
      ComponentLookup cf = (ComponentLookup) children.get("ComponentFactory");
      SubsystemEditing se = (SubsystemEditing) cf.findComponent("SubsystemEditing");
      ContextManager2 cm = (ContextManager2) children.get("ContextManager");
      se.addScenario(cm.getScenario());
      DiagramControl dc = (DiagramControl) cf.findTool("DiagramTool").getActiveSheet();
      if (dc != null) {
        dc.refresh(null);
      }
      wait.destroy();
    }

    // Replaces each box that shows the selected factor with an aggregate of the requested type,
    // then destroys the factor and the selected box. Argument 1 is compared with the localized
    // glossary words Producer, Milestone, NonlevelResource and Resource. Any other word creates no
    // aggregate, yet the old internal boxes and the factor are still destroyed and a SEVERE
    // message is logged.
    private void convertFactorToAggregate(ActionEvent e, Box box) {
      String name = box.getName();
      String type = (String) getArgument(1);

      // A box that does not refer to a Factor is left unchanged.
      if (!(box.getRef() instanceof Factor)) {
        return;
      }
      Factor formerFactor = (Factor) box.getRef();
      Scenario scenario = (Scenario) box.getAncestorByClass(Scenario.class);

      // As in the reverse conversion, boxes are split into internal visible, internal ghost and
      // external, with external positions keyed by diagram.
      List boxes = scenario.findElementsByRef(box.getRef(), Box.class);

      Aggregate newReference = null;
      Map externalBoxes = new HashMap();
      Stack internalGhostBoxes = new Stack();
      for (int i = 0; i < boxes.size(); i++) {
        Box b = (Box) boxes.get(i);
        if (b.isInternal()) {
          if (b.getGhost()) {
            internalGhostBoxes.push(b);
            continue;
          }
          // Position and size are captured before destroy(). They are then passed to the creation
          // action, so the new aggregate takes the old box's place and dimensions.
          Diagram diagram = (Diagram) b.getAncestorByClass(Diagram.class);
          Coord coord = b.getCoord();
          int boxWidth = b.getWidth();
          int boxHeight = b.getHeight();
          // Remove box.
          b.destroy();

          // A producer name is made unique only against other producers, using
          // ModelUtilities.uniqueNameDashed, and the rename is reported.
          if (I18N.get("Glossary").getString("Producer").equals(type)) {
            List otherProducers =
              scenario.findElementsByClassAndProperty(Producer.class,
                                                      "name", name, 2);
            if (otherProducers.size() > 0) {
              String oldName = name;
              name = ModelUtilities.uniqueNameDashed(name, otherProducers);
              LogSetup.getErrorHandler().printMessage("AggregateEditing." +
                                                       "changeFactorToProducer_" +
                                                       "willSetName_{0}_insteadOf{1}",
                                                       new Object[] {name, oldName});
            }

            // Arguments are in the order coord, name, diagram, width, height, which is the order
            // newProducerAction reads them with getArgument(0) to getArgument(4).
            IDecisiveAction newAction = newProducerAction.withArguments(new Object[] {
                                                                       coord, name, diagram, new Integer(boxWidth), new Integer(boxHeight)});
            // The creation action stores its result on newAction, the instance it runs as, so the
            // value is read from newAction and not from newProducerAction.
            newAction.actionPerformed(e);
            // Insert aggregate instead.
            newReference = (Aggregate) newAction.getValue("AggregateEditing.userObject");
            // A new producer is added to the producer list of its process factor and its
            // process-all factor, when these exist. The cast assumes the returned aggregate is a
            // Producer, which holds because it came from newProducerAction.
            if (newReference != null) {
              Producer producer = (Producer) newReference;
              Factor processFactor = producer.getProcessFactor();
              if (processFactor != null) {
                processFactor.addToProducerPCList(producer);
              }
              Factor processAllFactor = producer.getProcessAllFactor();
              if (processAllFactor != null) {
                processAllFactor.addToProducerPCList(producer);
              }
            }
          }
          else {
            if (I18N.get("Glossary").getString("Milestone").equals(type)) {
              // Milestones, nonlevel resources and resources share one name space, which
              // resolveResourceName checks across all three classes.
              name = resolveResourceName(box, name, scenario);
              IDecisiveAction newAction = newMilestoneAction.withArguments(new Object[] {
                coord, name, diagram, new Integer(boxWidth), new Integer(boxHeight)});
              newAction.actionPerformed(e);
              // Insert new aggregate instead.
              newReference = (Aggregate) newAction.getValue(
                "AggregateEditing.userObject");
            } else {
              if (I18N.get("Glossary").getString("NonlevelResource").
                  equals(type)) {
                name = resolveResourceName(box, name, scenario);
                IDecisiveAction newAction = newNonlevelResourceAction.withArguments(new Object[] {
                  coord, name, diagram, new Integer(boxWidth), new Integer(boxHeight)});
                newAction.actionPerformed(e);
                // Insert aggregate instead.
                newReference = (Aggregate) newAction.getValue(
                  "AggregateEditing.userObject");
              } else {
                if (I18N.get("Glossary").getString("Resource").equals(type)) {
                  name = resolveResourceName(box, name, scenario );
                  IDecisiveAction newAction = newResourceAction.withArguments(new Object[] {
                    coord, name, diagram, new Integer(boxWidth), new Integer(boxHeight)});
                  newAction.actionPerformed(e);
                  newReference = (Aggregate) newAction.getValue("AggregateEditing.userObject");
                }
              }
            }
          }
        }
        else {
          externalBoxes.put(
            (Diagram) b.getAncestorByClass(Diagram.class), b.getCoord());
        }
      }
      // Ghost boxes are rebuilt only when an aggregate was created. Otherwise they stay on the
      // stack and their diagrams keep them.
      if (newReference != null) {
        while (!internalGhostBoxes.isEmpty()) {
          Box b = (Box) internalGhostBoxes.pop();
          Coord coord = b.getCoord();
          Diagram diagram = (Diagram) b.getParentElement();
          Box tempBox = new Box();
          Coord posPointBox = new Coord();
          posPointBox.setXpos(coord.getXpos());
          posPointBox.setYpos(coord.getYpos());
          tempBox.addElement(posPointBox);
          tempBox.setRef(newReference);
          tempBox.setWidth(b.getWidth());
          tempBox.setHeight(b.getHeight());
          tempBox.setGhost(true);
          diagram.addElement(tempBox);
          diagram.removeElement(b);
        }
      }
      // The factor is destroyed first, then the selected box. That box was also among the boxes
      // gathered above.
      formerFactor.destroy();
      box.destroy();
      // Every diagram recorded in externalBoxes gets one new box for the aggregate at a copy of
      // the recorded coordinates.
      if (newReference != null) {
        Iterator iter = externalBoxes.keySet().iterator();
        while (iter.hasNext()) {
          Diagram diagram = (Diagram) iter.next();
          Coord coord = (Coord) externalBoxes.get(diagram);
          Box b = new Box();
          b.setRef(newReference);
          b.addElement(new Coord(coord));
          diagram.addElement(b);
        }
      }
      else {
        AggregateEditing.this.log.log(Level.SEVERE,
                         I18N.get("Errors").getString(
                           "AggregateEditing.changeFactor2Aggregate_" +
                           "noAggregateFound"));
      }
    }


    // Aktionen auf Causal Analysis
    @Override
    public void refresh() {
      Workstep workstep = contextManager.getCurrentWorkstep();
      if (
        "Causal_analysis".equals(workstep.getName()) ||
        "Quantification".equals(workstep.getName())
      ) {
        setEnabled(true);
      } else {
        setEnabled(false);
      }
    }

    /**
     * Makes the name unique among resources, nonlevel resources and milestones.
     */
    private String resolveResourceName(Box box,
        String name, Scenario scenario) {
      List otherResources =
            new ArrayList();
      otherResources.addAll(scenario.findElementsByClassAndProperty(
        de.fenmedor.model.elems.Resource.class,
        "name", name, 2));
      otherResources.addAll(scenario.findElementsByClassAndProperty(
        de.fenmedor.model.elems.NonlevelResource.class,
        "name", name, 2));
      otherResources.addAll(scenario.findElementsByClassAndProperty(
        de.fenmedor.model.elems.Milestone.class,
        "name", name, 2));
      if (otherResources.size() > 0) {
        String oldName = name;
        name = ModelUtilities.uniqueNameDashed(name, otherResources);
        LogSetup.getErrorHandler().printMessage("AggregateEditing." +
                                                 "changeResourceToProducer_" +
                                                 "willSetName_{0}_insteadOf{1}",
                                                 new Object[] {name, oldName});
      }
      return name;
    }

  };

  /**
   * Wandelt den ausgewählten Factor zu einem Producer.
   */
  private IDecisiveAction showFactorToProducerAction = 
                    new DecisiveAction(
                      "AggregateEditing.showFactor2Producer") {

    // Converts a factor box into a producer by running factor2AggregateAction with the localized
    // word for Producer. factor2AggregateAction reads the current selection itself, so the box
    // resolved here only chooses the undo recorder and decides whether to go on.
    @Override
    public void actionPerformed(ActionEvent e) {
      if (!LicenceChecks.isActivated()) {
        return;
      }

      WaitDialogThread wait = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
      wait.start();

      Box box = (Box) getArgument(0);
      Object selection = currentDiagramTool() != null ? currentDiagramTool().getSelection() : null;
      // Without a Box in argument 0, a Box selection in a DiagramKitFactory tool is required;
      // otherwise the action stops.
      if (box == null) {
        if (currentDiagramTool() instanceof DiagramKitFactory && selection instanceof Box) {
          box = (Box) selection;
        } else {
          wait.destroy();
          return;
        }
      }
      // This outer edit wraps the inner transaction that factor2AggregateAction opens on the same
      // box's storage, so both are recorded under this action's message.
      UndoRecorder storage = box.getStorage();
      // do as one undoable edit:
      String msg = I18N.get("Undo").getString("UndoableEdit.aggregate2Factor");
      UndoTransaction tx = storage.createEdit(msg, true);
      try {
        // set type and call factor2Aggregate action
        runAction("AggregateEditing.factor2AggregateAction", 
                  new Object[] { selection, I18N.get("Glossary").
                                 getString("Producer")});
      } catch (Exception x) {
        tx.rollback(x, msg);
      } finally {
        tx.end();
      }
      wait.destroy();
    }

    // Aktionen auf Causal Analysis
    @Override
    public void refresh() {
      // Same workstep-based enabling as the creation actions.
      Workstep workstep = contextManager.getCurrentWorkstep();
      if (
        "Causal_analysis".equals(workstep.getName()) ||
        "Quantification".equals(workstep.getName())
      ) {
        setEnabled(true);
      } else {
        setEnabled(false);
      }
    }

    // Asks the screen state's action registry to create an action for the key with the given
    // arguments, then fires it synchronously. The synthetic ActionEvent uses this action as
    // source, id 0, and the key as command string.
    private void runAction(String actionKey, Object[] args) {
      ScreenState2 controller = screenState;
      IDecisiveAction action = 
                        controller.getActionRegistry().createAction(actionKey, args);
      action.actionPerformed(new ActionEvent(
        this, 0, actionKey));
    }

  };

  /**
   * Wandelt den ausgewählten Factor zu einer Nonlevel Resource.
   */
  private IDecisiveAction showFactorToNLResourceAction = new DecisiveAction(
                    "AggregateEditing.showFactor2NLResource") {

    // Same flow as showFactorToProducerAction, but passes the localized word for NonlevelResource,
    // which routes the conversion through newNonlevelResourceAction.
    @Override
    public void actionPerformed(ActionEvent e) {

      if (!LicenceChecks.isActivated()) {
        return;
      }

      WaitDialogThread wait =
             new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
      wait.start();

      Box box = (Box) getArgument(0);
      Object selection = currentDiagramTool() != null ? currentDiagramTool().getSelection() : null;
      // The same fallback to a Box selection applies as in the producer variant.
      if (box == null) {
        if (currentDiagramTool() instanceof DiagramKitFactory && selection instanceof Box) {
          box = (Box) selection;
        } else {
          wait.destroy();
          return;
        }
      }
      // Grouped into one undo edit on the box's storage, with rollback on any exception.
      UndoRecorder storage = box.getStorage();
      // do as one undoable edit:
      String msg = I18N.get("Undo").getString("UndoableEdit.aggregate2Factor");
      UndoTransaction tx = storage.createEdit(msg, true);
      try {
        // set type and call factor2Aggregate action
        runAction("AggregateEditing.factor2AggregateAction", 
                  new Object[] { selection, I18N.get("Glossary").getString(
                    "NonlevelResource")});
      } catch (Exception x) {
        tx.rollback(x, msg);
      } finally {
        tx.end();
      }
      wait.destroy();
    }

    // Aktionen auf Causal Analysis
    @Override
    public void refresh() {
      // Enabled only in the two named worksteps.
      Workstep workstep = contextManager.getCurrentWorkstep();
      if (
        "Causal_analysis".equals(workstep.getName()) ||
        "Quantification".equals(workstep.getName())
      ) {
        setEnabled(true);
      } else {
        setEnabled(false);
      }
    }

    // Creates the action through the registry and fires it at once with a synthetic event whose
    // command is the key.
    private void runAction(String actionKey, Object[] args) {
      ScreenState2 controller = screenState;
      IDecisiveAction action = 
                        controller.getActionRegistry().createAction(actionKey, args);
      action.actionPerformed(new ActionEvent(
        this, 0, actionKey));
    }

  };

  /**
   * Wandelt den ausgewählten Factor zu einer Resource.
   */
  private IDecisiveAction showFactorToResourceAction = new DecisiveAction(
                    "AggregateEditing.showFactor2Resource") {

    // Same flow as the other show actions, with the localized word for Resource as the target
    // type.
    @Override
    public void actionPerformed(ActionEvent e) {

      if (!LicenceChecks.isActivated()) {
        return;
      }

      WaitDialogThread wait =
              new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
      wait.start();

      Box box = (Box) getArgument(0);
      Object selection = currentDiagramTool() != null ? currentDiagramTool().getSelection() : null;
      // Falls back to the selected Box only when a DiagramKitFactory is active.
      if (box == null) {
        if (currentDiagramTool() instanceof DiagramKitFactory && selection instanceof Box) {
          box = (Box) selection;
        } else {
          wait.destroy();
          return;
        }
      }
      // One undo edit covers the whole conversion.
      UndoRecorder storage = box.getStorage();
      // do as one undoable edit:
      String msg = I18N.get("Undo").getString("UndoableEdit.aggregate2Factor");
      UndoTransaction tx = storage.createEdit(msg, true);
      try {
        // set type and call factor2Aggregate action
        runAction("AggregateEditing.factor2AggregateAction", 
                  new Object[] { selection, I18N.get("Glossary").getString(
                    "Resource")});
      } catch (Exception x) {
        tx.rollback(x, msg);
      } finally {
        tx.end();
      }
      wait.destroy();
    }

    // Aktionen auf Causal Analysis
    @Override
    public void refresh() {
      // Enabled only in the two named worksteps.
      Workstep workstep = contextManager.getCurrentWorkstep();
      if (
        "Causal_analysis".equals(workstep.getName()) ||
        "Quantification".equals(workstep.getName())
      ) {
        setEnabled(true);
      } else {
        setEnabled(false);
      }
    }

    // Registry-created action fired synchronously, as in the other show actions.
    private void runAction(String actionKey, Object[] args) {
      ScreenState2 controller = screenState;
      IDecisiveAction action = 
                        controller.getActionRegistry().createAction(actionKey, args);
      action.actionPerformed(new ActionEvent(
        this, 0, actionKey));
    }

  };

  /**
   * Wandelt den ausgewählten Factor zu einem Milestone.
   */
  private IDecisiveAction showFactorToMilestoneAction = new DecisiveAction(
                     "AggregateEditing.showFactor2Milestone") {

    // Same flow as the other show actions, with the localized word for Milestone, so
    // newMilestoneAction creates the replacement box.
    @Override
    public void actionPerformed(ActionEvent e) {

      if (!LicenceChecks.isActivated()) {
        return;
      }

      WaitDialogThread wait =
             new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
      wait.start();

      Box box = (Box) getArgument(0);
      Object selection = currentDiagramTool() != null ? currentDiagramTool().getSelection() : null;
      // The selection fallback matches the other show actions.
      if (box == null) {
        if (currentDiagramTool() instanceof DiagramKitFactory && selection instanceof Box) {
          box = (Box) selection;
        } else {
          wait.destroy();
          return;
        }
      }
      // One undo edit covers the conversion.
      UndoRecorder storage = box.getStorage();
      // do as one undoable edit:
      String msg = I18N.get("Undo").getString("UndoableEdit.aggregate2Factor");
      UndoTransaction tx = storage.createEdit(msg, true);
      try {
        // set type and call factor2Aggregate action
        runAction("AggregateEditing.factor2AggregateAction", 
                  new Object[] { selection, I18N.get("Glossary").getString(
                    "Milestone")});
      } catch (Exception x) {
        tx.rollback(x, msg);
      } finally {
        tx.end();
      }
      wait.destroy();
    }

    // Aktionen auf Causal Analysis
    @Override
    public void refresh() {
      // Enabled only in the two named worksteps.
      Workstep workstep = contextManager.getCurrentWorkstep();
      if (
        "Causal_analysis".equals(workstep.getName()) ||
        "Quantification".equals(workstep.getName())
      ) {
        setEnabled(true);
      } else {
        setEnabled(false);
      }
    }

    // Registry-created action fired synchronously, as in the other show actions.
    private void runAction(String actionKey, Object[] args) {
      ScreenState2 controller = screenState;
      IDecisiveAction action = 
                        controller.getActionRegistry().createAction(actionKey, args);
      action.actionPerformed(new ActionEvent(
        this, 0, actionKey));
    }

  };

  /**
   * super.initialize() runs first, so the children map is ready before the collaborators are
   * fetched. Registration comes last, because a registered action may be fired and needs
   * contextManager and screenState set.
   */
  @Override
  public void initialize() {
    super.initialize();
    contextManager = (ContextManager2) children.get("ContextManager");
    screenState = (ScreenState2) children.get("Screenstate");

    registerActions();
  }

  /**
   * Registers all ten action fields with the shared registry. The show actions find
   * factor2AggregateAction through this registry, by its key.
   */
  private void registerActions() {

    IActionRegistry actionRegistry =
      (IActionRegistry) children.get("ActionRegistry");

    actionRegistry.registerAction(newProducerAction);
    actionRegistry.registerAction(newResourceAction);
    actionRegistry.registerAction(newNonlevelResourceAction);
    actionRegistry.registerAction(newMilestoneAction);
    actionRegistry.registerAction(aggregateToFactorAction);
    actionRegistry.registerAction(factorToAggregateAction);
    actionRegistry.registerAction(showFactorToProducerAction);
    actionRegistry.registerAction(showFactorToResourceAction);
    actionRegistry.registerAction(showFactorToNLResourceAction);
    actionRegistry.registerAction(showFactorToMilestoneAction);
  }

  /**
   * 
   * @param action the IDecisiveAction to use.
   * @param type "nonlevelResource", "milestone", or "resource"
   * @return the box which holds the resource, or null.
   */
  private Box createBox(IDecisiveAction action, String type) {
    log.fine("Inside createResourceOfType");
    // The same demo limit as newProducerAction: 20 or more calculation elements in a demo version
    // blocks creation.
    if (LicenceConstants.demoVersion.equals(LicenceConstants.getCurrentVersion()) &&
        ProjectElements.getCalculationElements(contextManager.getProject()).size() >= 20) {
      screenState.getDialogHandler().showTextMessage(I18N.get("GUI").getString("DiagramControl."
                                       + "info.tooMuchFactors_delete"));
      return null;
    }

    // Defaults to (10, 10) when argument 0 is null.
    Point2D pos = new Point(10, 10);
    Coord coord = (Coord) action.getArgument(0);
    String providedName = (String) action.getArgument(1);
    Diagram parentDiagram = (Diagram) action.getArgument(2);

    if (coord != null) {
      pos.setLocation(coord.getXpos(), coord.getYpos());
    }

    if ("nonlevelResource".equals(type)) {
      return (Box) insertNonlevelResource(pos, Box.class, providedName, parentDiagram).getUserObject();
    }
    if ("milestone".equals(type)) {
      return (Box) insertMilestone(pos, Box.class, providedName, parentDiagram).getUserObject();
    }
    if ("resource".equals(type)) {
      return (Box) insertResource(pos, Box.class, providedName, parentDiagram).getUserObject();
    }
    return null;
  }

  /**
   * Appends the producer to the model's producer group, creating the group on first use. Priority
   * is the group's size before the append, so the first producer gets 0 and the third gets 2.
   * Factors must exist before updateProducerFormulas runs, because that method reads the start,
   * stop and process-all factors.
   */
  public void addProducer(Producer producer) {
    Model model = contextManager.getScenario().getModel();

    ProducerGroup pg = model.getProducerGroup();
    if (pg == null) {
      pg = new ProducerGroup();
      model.addElement(pg);
    }
    producer.setPriority(new Integer(pg.getRefs().size()));
    pg.addRefs(producer);

    createProducerFactors(producer);
    updateProducerFormulas(producer);
  }

  /**
   * Takes the producer out of the model's producer group again.
   */
  public void removeProducer(Producer producer) {
    // Only the group membership is removed; the producer element and its factors stay in the
    // model.
    ProducerGroup pg = contextManager.getScenario().getModel().getProducerGroup();
    if (pg != null) {
      pg.removeRefs(producer);
    }
  }

  /**
   * Inserts a Producer model element into the provided diagram.
   *
   * @param pos the position of the new box.
   * @param type the class of the box node.
   * @param providedName the name for the new element.
   * @param diagram the parent diagram of the new element.
   * @return a reference to the inserted default graph cell.
   */
  private DefaultGraphCell insertProducer(Point2D pos, 
      Class type, String providedName, Diagram diagram) {
    // With no diagram argument, the active sheet of the current diagram tool is used, so a
    // DiagramKitFactory must be active or getAbstraction() throws. With a diagram, a sheet view is
    // created for it.
    DefaultGraphCell producerBox = null;
    IDiagramControl diagramControl = null;
    Diagram parentDiagram = null;
    if (diagram == null) {
      diagramControl = currentDiagramControl();
      parentDiagram = (Diagram)diagramControl.getAbstraction();
    } else {
      parentDiagram = diagram;
        diagramControl = (IDiagramControl)
                         currentDiagramTool().createSheetView(parentDiagram);
    }

    // Insertion and factor building run inside one silent update. Any Throwable logs the error,
    // rolls the update back and returns what was inserted so far, which is null if
    // insertAggregateNode itself failed. endUpdate is reached only on success.
    try {
      parentDiagram.beginSilentUpdate("UndoableEdit." +
                                      "diagram_beginUpdate_insertBox", false);
      producerBox = diagramControl.insertAggregateNode(
                                               pos, type, "producer", providedName);

      Producer p = (Producer) ((Box) producerBox.getUserObject()).getRef();
      addProducer(p);
    } catch (Throwable ex) {
      LogSetup.getErrorHandler().errorWithCause(
        "DiagramEditing.rollback_INSERT", ex);
      parentDiagram.rollbackUpdate("UndoableEdit." +
                                   "diagram_beginUpdate_insertBox", ex);
        return producerBox;
    }
    parentDiagram.endUpdate("UndoableEdit." +
                            "diagram_beginUpdate_insertBox");
    return producerBox;
  }

  /**
   * Chooses the absolute or relative stop wiring from producer.getStopAbsolute(). It then
   * regenerates the start and stop formulas, rebuilds the aggregate formulas, and refreshes the
   * formula dependencies of the stop, start and process-all factors, in that order.
   */
  public void updateProducerFormulas(Producer producer) {

    if (producer.getStopAbsolute()) {
      handleAbsoluteCase( producer);

    } else {

      handleRelativeCase( producer);

    }
    producer.generateStartFormula();
    producer.generateStopFormula();
    AggregateUtilities.rebuildAggregateFormulas(producer);
    AggregateUtilities.updateFormulaDependencies(producer.getStopFactor());
    AggregateUtilities.updateFormulaDependencies(producer.getStartFactor());
    AggregateUtilities.updateFormulaDependencies(producer.getProcessAllFactor());
  }


  /**
   * Relative stop mode: the producer's production level acts as the stock. If the producer has
   * none, one is taken from AggregateUtilities. Each start, stop and process-all dependency that
   * comes from a "level" factor is then pointed at it.
   */
  private void handleRelativeCase( Producer producer) {
    Factor productionLevelStock;// Ist Stock in diesem Fall
    Factor stopFactor = producer.getStopFactor();
    Factor startFactor = producer.getStartFactor();
    productionLevelStock = producer.getProductionLevel();
    Factor processAllFactor = producer.getProcessAllFactor();
    // A production level is looked up only once. Dependencies that pointed at the previous
    // level-like factor are then moved to it.
    if (productionLevelStock == null) {
      productionLevelStock = AggregateUtilities.getProductionLevelFactor( producer);
      // make previous relative dependencies use the new level stock:
      redirectDependency(productionLevelStock, startFactor);
      redirectDependency(productionLevelStock, stopFactor);
      redirectDependency(productionLevelStock, processAllFactor);
    }
    Model model = (Model) producer.getAncestorByClass(Model.class);
    log.log(Level.FINE, "AggregateEditing.handleRelativeCase():"
            + "productionLevel, relative = " +
            productionLevelStock);
    // The rest runs only when a production level was found. Otherwise the relative case makes no
    // further changes.
    if (productionLevelStock != null) {
      // A stop factor fed by a factor named "...stopAbsoluteStock" (the suffix
      // createProducerFactors uses) was last wired for absolute mode, so an interaction from the
      // level to the stop factor is added. The break limits this to at most one new interaction
      // per factor.
      List oldInteraction = stopFactor.getDependencies();
      for (int i = 0; i < oldInteraction.size(); ++i) {
        Interaction inter = (Interaction) oldInteraction.get(i);
        Factor from = (Factor) inter.getFrom();
        // Dependencies with no source factor are skipped rather than dereferenced.
        if (from == null) {
          continue;
        }
        if (from.getName().endsWith("stopAbsoluteStock")) {
          // dramatic special case:
          // Previously absolute - now relative: stock goes back to level:
          EditingUtilities.createInteraction(model, productionLevelStock, stopFactor,
                                                null, null);
          break;
        }
      }

      // The same check and single added interaction, done for the start factor.
      oldInteraction = startFactor.getDependencies();
      for (int i = 0; i < oldInteraction.size(); ++i) {
        Interaction inter = (Interaction) oldInteraction.get(i);
        Factor from = (Factor) inter.getFrom();
        if (from == null) {
          continue;
        }
        if (from.getName().endsWith("stopAbsoluteStock")) {
          // dramatic special case:
          // Previously absolute - now relative: stock goes back to level:
          EditingUtilities.createInteraction(model, productionLevelStock,
                                                startFactor, null, null);
          break;
        }
      }
      // When the production level belongs to a Resource, that resource must hold a need factor for
      // this producer. If it is missing, an auxiliary factor named by
      // Resource.createNeedName(resource, producer) is created with formula "1.0".
      if (productionLevelStock.getParentElement() instanceof de.fenmedor.model.elems.Resource) {
        de.fenmedor.model.elems.Resource needParent =
                                        (de.fenmedor.model.elems.Resource)
                                        productionLevelStock.getParentElement();
        // create the need factor if it is missing
       if (needParent.getNeedFactor(producer.getName()) == null) {
         String newNeedName = Resource.createNeedName(
                                    needParent.getName(), producer.getName());

         Factor needFlow = EditingUtilities.createFactor((Group) needParent, newNeedName,
                                                           "auxiliary");
         needFlow.setFormulaText("1.0");


       }
      }
    }
  }

  /**
   * 
   * @param producer the producer to deal with.
   */
  private void handleAbsoluteCase(Producer producer) {
    Factor stopAbsoluteStockFactor =
           producer.getStopAbsoluteStockFactor();

    Factor stopFactor = producer.getStopFactor();
    Factor startFactor = producer.getStartFactor();
    Factor processAllFactor = producer.getProcessAllFactor();
    if (stopAbsoluteStockFactor == null) {
      createAbsoluteStockFlow(producer);
      stopAbsoluteStockFactor = producer.getStopAbsoluteStockFactor();
      // make previous relative dependencies use the new absolute stock:
      redirectDependencyCopy(stopAbsoluteStockFactor, startFactor);
      redirectDependencyCopy(stopAbsoluteStockFactor, stopFactor);
      redirectDependencyCopy(stopAbsoluteStockFactor, processAllFactor);
    }

    Model model = (Model) producer.getAncestorByClass(Model.class);
    // Without a separate production level, the stock takes that role. If no interaction in the
    // model leaves the stock, it is wired to both start and stop.
    if (producer.getProductionLevel() == null) { // i.e. stopAbsoluteStock is production level
      List depStartFactor = model.getElementsByClassAndProperty(Interaction.class,
            "from", stopAbsoluteStockFactor, 2);
      if (depStartFactor.size() == 0) {
        // dramatic special case:
        // Special dramatic Case: Previously relative now absolute
        // stock replaces original production level
        EditingUtilities.createInteraction(model, stopAbsoluteStockFactor,
                                              startFactor, null, null);
        EditingUtilities.createInteraction(model, stopAbsoluteStockFactor,
                                              stopFactor, null, null);
      }
    }
    log.log(Level.FINE, "AggregateEditing.handleAbsoluteCase():"
            + "productionLevel, absolute = " +
            producer.getProductionLevel());
  }


  /**
   * Finds the first interaction into factor whose source has property type "level", and makes
   * productionLevelStock its source. Nothing changes when either is null. Every dependency checked
   * before the match must have a non-null source, because getProperty is called on it directly.
   */
  private void redirectDependency(Factor productionLevelStock, Factor factor) {
    Interaction dependency = null;
    List inter = factor.getDependencies();
    for (int i = 0; i < inter.size(); i++) {
      Interaction maybe = (Interaction) inter.get(i);
      Factor interFactor = (Factor) maybe.getFrom();
      if ("level".equals(interFactor.getProperty("type"))) {
        dependency = maybe;
        break; // should only be one such factor
      }
    }
    if (productionLevelStock != null && dependency != null) {
      dependency.setFrom(productionLevelStock);
    }
  }

  /**
   * Same lookup and redirect as redirectDependency, applied to the absolute stock; again only the
   * first "level" dependency is moved.
   */
  private void redirectDependencyCopy(Factor stopAbsoluteStockFactor, Factor factor) {
    Interaction dependency = null;
    List inter = factor.getDependencies();
    for (int i = 0; i < inter.size(); i++) {
      Interaction maybe = (Interaction) inter.get(i);
      Factor interFactor = (Factor) maybe.getFrom();
      if ("level".equals(interFactor.getProperty("type"))) {
        dependency = maybe;
        break; // should only be one such factor
      }
    }
    if (stopAbsoluteStockFactor != null && dependency != null) {
      dependency.setFrom(stopAbsoluteStockFactor);
    }
  }

  /**
   * Creates ten factors inside the producer, named after it. For a producer "Press" they are
   * PressProcAll (auxiliary, formula "1.0"), PressProc (rate, "1.0"), PressStartLev (level,
   * initial 1.0), PressStartInfo (auxiliary, "0"), PressStartVal (auxiliary, "0.0"), PressStart
   * (rate), PressStopVal (auxiliary, "1.0"), PressStop (rate), PressstopAbsoluteFlow (rate) and
   * PressstopAbsoluteStock (level, initial 0.0). Input series and interactions are added
   * afterwards.
   */
  private void createProducerFactors(Producer aggregate) {
    String name = aggregate.getName();
    Factor processAllFactor = EditingUtilities.createFactor((Group) aggregate,
      name+"ProcAll", "auxiliary");
    processAllFactor.setFormulaText((new Double(1.0)).toString());

    Factor procFactor = EditingUtilities.createFactor((Group) aggregate,
                                             name+"Proc",
                                             "rate");
    procFactor.setFormulaText((new Double(1.0)).toString());

    Factor startLevel = EditingUtilities.createFactor((Group) aggregate,
                                             name+"StartLev",
                                             "level");
    startLevel.setInitialValue(1.0);

    Factor startInfoFactor = EditingUtilities.createFactor((Group) aggregate,
                                            name+"StartInfo",
                                             "auxiliary");
    //Start Info an false (start Linear)
    startInfoFactor.setFormulaText("0");

    Factor startVal = EditingUtilities.createFactor((Group) aggregate,
                                           name+"StartVal",
                                           "auxiliary");
    startVal.setFormulaText(new Double(0.0).toString());

    Factor startFactor = EditingUtilities.createFactor((Group) aggregate,
                                              name+"Start",
                                              "rate");
    
    Factor stopVal = EditingUtilities.createFactor((Group) aggregate,
                                          name+"StopVal",
                                          "auxiliary");
    stopVal.setFormulaText(new Double(1.0).toString());

    Factor stopFactor = EditingUtilities.createFactor((Group) aggregate,
                                             name+"Stop",
                                             "rate");
    
    Factor stopAbsoluteFlowFactor = EditingUtilities.createFactor((Group) aggregate,
        name + "stopAbsoluteFlow",
        "rate");
  
    Factor stopAbsoluteStockFactor = EditingUtilities.createFactor((Group) aggregate,
        name+"stopAbsoluteStock",
        "level");
  
    stopAbsoluteStockFactor.setInitialValue(0.0);

    // The current scenario must contain at least one Simulation, which addInputSeries needs for
    // its time range.
    Scenario scen = contextManager.getScenario();
    addInputSeries(scen, stopVal, startVal);
    wireProducerFlows(scen, processAllFactor, procFactor, 
        startLevel, startInfoFactor,
        startFactor, startVal, stopFactor, stopVal, stopAbsoluteFlowFactor, 
        stopAbsoluteStockFactor);
  }

  /**
   * Builds the absolute stock and flow for a producer that lacks them. Process-all feeds the flow,
   * the flow feeds the stock, and the stock feeds both start and stop. The flow's formula
   * references process-all by name, for example "[PressProcAll]".
   */
  private void createAbsoluteStockFlow(Producer producer) {
    String producerName = producer.getName();
    Model model = (Model) producer.getAncestorByClass(Model.class);
    Factor processAllFactor = producer.getProcessAllFactor();
    Factor stopAbsoluteFlowFactor = EditingUtilities.createFactor((Group) producer,
        producerName + "stopAbsoluteFlow",
        "rate");
  
    Factor stopAbsoluteStockFactor = EditingUtilities.createFactor((Group) producer,
        producerName + "stopAbsoluteStock",
        "level");
  
    stopAbsoluteStockFactor.setInitialValue(0.0);
  
    EditingUtilities.createInteraction(model, processAllFactor,
                                          stopAbsoluteFlowFactor, null, null);
  
    stopAbsoluteFlowFactor.setFormulaText("["+processAllFactor.getName()+"]");
    EditingUtilities.createInteraction(model, stopAbsoluteFlowFactor, 
          stopAbsoluteStockFactor, null, null);
  
    EditingUtilities.createInteraction(model, stopAbsoluteStockFactor, 
          producer.getStartFactor(), null, null);
  
    EditingUtilities.createInteraction(model, stopAbsoluteStockFactor, 
          producer.getStopFactor(), null, null);
  }

  /**
   * Wires the start/stop cycle. Start fills StartLev, and StartVal drives start. StartLev and
   * StopVal drive stop, and stop acts back on StartLev with polarity -1. StartInfo reads StartLev,
   * start and stop and drives process-all. Process-all feeds the absolute flow, and the flow feeds
   * the absolute stock, but unlike createAbsoluteStockFlow that stock is not linked to start or
   * stop here.
   */
  private void wireProducerFlows(Scenario scen, Factor processAllFactor,
      Factor procFactor, Factor startLevel, Factor startInfoFactor,
      Factor startFactor, Factor startVal, Factor stopFactor, Factor stopVal,
      Factor stopAbsoluteFlowFactor, Factor stopAbsoluteStockFactor) {
    Model model = scen.getModel();
    
    EditingUtilities.createInteraction(model, processAllFactor, procFactor, null, null);

    EditingUtilities.createInteraction(model, startFactor, startLevel, null, null);
    EditingUtilities.createInteraction(model, startVal, startFactor, null, null);
    EditingUtilities.createInteraction(model, startLevel, stopFactor, null, null);
    EditingUtilities.createInteraction(model, stopVal, stopFactor, null, null);
    EditingUtilities.createInteraction(model, stopFactor, startLevel, null, null).setPolarity(-1);

    EditingUtilities.createInteraction(model, startLevel, startInfoFactor, null, null);
    EditingUtilities.createInteraction(model, startInfoFactor, processAllFactor, null, null);
    EditingUtilities.createInteraction(model, startFactor, startInfoFactor, null, null);
    EditingUtilities.createInteraction(model, stopFactor, startInfoFactor, null, null);

    EditingUtilities.createInteraction(model, processAllFactor, stopAbsoluteFlowFactor, null, null);
    stopAbsoluteFlowFactor.setFormulaText(
        "["+processAllFactor.getName()+"]");
    EditingUtilities.createInteraction(model, stopAbsoluteFlowFactor, 
       stopAbsoluteStockFactor, null, null);
  }

  /**
   * Uses the first Simulation of the scenario. It gives StartVal a constant 0.0 input and StopVal
   * a constant 1.0 input, each as two points at the simulation's start and end times.
   */
  private void addInputSeries(Scenario scen, Factor stopVal, Factor startVal) {
    Simulation sim = (Simulation) scen.getElementsByClass(Simulation.class).get(0);

    XYSeries sFunc = EditingUtilities.createXYSeries(startVal, "input");
    sFunc.addValue(sim.getStartTime(), 0.0);
    sFunc.addValue(sim.getEndTime(), 0.0);
    XYSeries mFunc = EditingUtilities.createXYSeries(stopVal, "input");
    mFunc.addValue(sim.getStartTime(), 1.0);
    mFunc.addValue(sim.getEndTime(), 1.0);
  }

  /**
   * Inserts the resource into the provided diagram, holding that resource in a box.
   * The resource will also be added to the model.
   * @param pos
   * @param type
   * @param providedName
   * @param diagram
   */
  private DefaultGraphCell insertResource(Point2D pos, Class type,
                                   String providedName, Diagram diagram) {
    DefaultGraphCell resourceBox = null;
    IDiagramControl diagramControl = null;
    Diagram parentDiagram = null;
    if (diagram == null) {
      diagramControl = currentDiagramControl();
      parentDiagram = (Diagram)diagramControl.getAbstraction();
      if (parentDiagram == null) {
        parentDiagram = diagram;
      }
    } else {
      parentDiagram = diagram;
      diagramControl = (IDiagramControl)currentDiagramTool().createSheetView(parentDiagram);
    }
    try {
      parentDiagram.beginSilentUpdate("UndoableEdit."
                                      + "diagram_beginUpdate_insertBox", false);
      resourceBox = diagramControl.insertAggregateNode(pos,
                                                type, "resource", providedName);
      getResourceDetails((Resource)((Box) resourceBox.getUserObject()).getRef());
    } catch (Throwable ex) {
      LogSetup.getErrorHandler().errorWithCause(
        "DiagramEditing.rollback_INSERT", ex);
      parentDiagram.rollbackUpdate("UndoableEdit."
                                   + "diagram_beginUpdate_insertBox", ex);
        return resourceBox;
    }
    parentDiagram.endUpdate("UndoableEdit."
                            + "diagram_beginUpdate_insertBox");
    return resourceBox;
  }

  /**
   * Same insertion pattern as insertProducer, ending in addMilestone, which adds the milestone's
   * single level factor.
   */
  private DefaultGraphCell insertMilestone(Point2D pos, Class type,
                                    String providedName, Diagram diagram) {
    DefaultGraphCell resourceBox = null;
    IDiagramControl diagramControl = null;
    Diagram parentDiagram = null;
    if (diagram == null) {
      diagramControl = currentDiagramControl();
      parentDiagram = (Diagram)diagramControl.getAbstraction();
    } else {
      parentDiagram = diagram;
      diagramControl = (IDiagramControl)currentDiagramTool().createSheetView(parentDiagram);

    }
    try {
      parentDiagram.beginSilentUpdate("UndoableEdit."
                                      + "diagram_beginUpdate_insertBox", false);
      resourceBox = diagramControl.insertAggregateNode(pos,
                                                type, "milestone", providedName);
      addMilestone((Milestone)((Box) resourceBox.getUserObject()).getRef());
    } catch (Throwable ex) {
      LogSetup.getErrorHandler().errorWithCause(
        "DiagramEditing.rollback_INSERT", ex);
      parentDiagram.rollbackUpdate("UndoableEdit."
                                   + "diagram_beginUpdate_insertBox", ex);
        return resourceBox;
    }
    parentDiagram.endUpdate("UndoableEdit."
                            + "diagram_beginUpdate_insertBox");
    return resourceBox;
  }

  /**
   * Same insertion pattern as insertProducer, ending in addNonlevelResource, which builds the
   * nonlevel resource's stock and flow structure.
   */
  private DefaultGraphCell insertNonlevelResource(Point2D pos, Class type,
                                           String providedName, Diagram diagram) {
    DefaultGraphCell nonlevelResourceBox = null;
    IDiagramControl diagramControl = null;
    Diagram parentDiagram = null;
    if (diagram == null) {
      diagramControl = currentDiagramControl();
      parentDiagram = (Diagram)diagramControl.getAbstraction();
    } else {
      parentDiagram = diagram;
      diagramControl = (IDiagramControl)currentDiagramTool().createSheetView(parentDiagram);

    }
    try {
      parentDiagram.beginSilentUpdate("UndoableEdit."
                                      + "diagram_beginUpdate_insertBox", false);
      nonlevelResourceBox = diagramControl.insertAggregateNode(pos,
                                   type, "nonlevelResource", providedName);
      addNonlevelResource((NonlevelResource)((Box)
                                                        nonlevelResourceBox.getUserObject()).getRef());
    } catch (Throwable ex) {
      LogSetup.getErrorHandler().errorWithCause(
        "DiagramEditing.rollback_INSERT", ex);
      parentDiagram.rollbackUpdate("UndoableEdit."
                                   + "diagram_beginUpdate_insertBox", ex);
        return nonlevelResourceBox;
    }
    parentDiagram.endUpdate("UndoableEdit."
                            + "diagram_beginUpdate_insertBox");
    return nonlevelResourceBox;
  }

  /**
   * Creates an excess rate factor name+"Ex" and a level factor name+"Lev" with initial value 0.0,
   * for example "SteelEx" and "SteelLev". It links Ex to Lev with polarity -1 and returns both
   * under the keys "Ex" and "Lev", which addNonlevelResource reads.
   */
  public Map getResourceDetails(Resource newAggregate) {
    Map results = new HashMap();
    String name = newAggregate.getName();

    Factor resExcessFactor = EditingUtilities.createFactor((Group) newAggregate,
                                                      name + 
                                                      "Ex",
                                                      "rate");
    results.put("Ex", resExcessFactor);

    Factor resLevelFactor = EditingUtilities.createFactor((Group) newAggregate, name +
                                                     "Lev",
                                                     "level");

    resLevelFactor.setInitialValue(0.0);//Initial = 0
    results.put("Lev", resLevelFactor);

    Model model = contextManager.getScenario().getModel();
    EditingUtilities.createInteraction(model, resExcessFactor,
                                          resLevelFactor, null, null).setPolarity(-1);
                                          
    return results;                                                    
  }


  /**
   * A milestone gets only one level factor, name+"Lev", starting at 0.0, with no interactions.
   */
  public void addMilestone(Milestone newAggregate) {
    String name = newAggregate.getName();
    Factor resLevelFactor = EditingUtilities.createFactor((Group) newAggregate,
        name + "Lev", "level");
    resLevelFactor.setInitialValue(0.0); // Initial = 0
  }
    //Erzeugt die Factoren, Arrows und Formeln fuer die Nonlevel Resource
    public void addNonlevelResource(NonlevelResource aggregate) {

    // Starts from the plain resource structure (Ex and Lev), then adds AmountInput, AmountRate,
    // NotUsedStock and NotUsedRate. AmountInput informs AmountRate, and AmountRate flows into Lev.
    // NotUsedRate flows into NotUsedStock with +1 and out of Lev with -1, and is informed by Lev
    // and Ex.
    Map results = getResourceDetails(aggregate);
    String name = aggregate.getName();
    Factor amountInputFactor =
                   EditingUtilities.createFactor((Group) aggregate, name + "AmountInput",
                                              "auxiliary");
//     Rate = Change der Adjustmen Rate (Zum Levelwert)
    Factor amountRate = EditingUtilities.createFactor((Group) aggregate, name + "AmountRate",
                                                     "rate");

    Factor notResourceLevelFactor = EditingUtilities.createFactor((Group) aggregate,
                                             name + "NotUsedStock",
                                             "level");
    notResourceLevelFactor.setInitialValue(0.0);//Initial = 0

    Factor rateNRLev = EditingUtilities.createFactor((Group) aggregate,
                                         name + "NotUsedRate",
                                         "rate");
       
    Model model = contextManager.getScenario().getModel();
    //Verbindungnen in der modell hinzufügen
    EditingUtilities.createInteraction(model, amountInputFactor,
                                        amountRate, null, "information").setPolarity(1);
    
    EditingUtilities.createInteraction(model, amountRate, (Factor) results.get("Lev"),
                                        null, "flow").setPolarity(1);

    EditingUtilities.createInteraction(model, rateNRLev, notResourceLevelFactor,
                                        null, "flow").setPolarity(1);
    EditingUtilities.createInteraction(model, rateNRLev, (Factor) results.get("Lev"),
                                        null, "flow").setPolarity(-1);
    EditingUtilities.createInteraction(model, (Factor) results.get("Lev"),
                                        rateNRLev, null, "information").setPolarity(1);
    EditingUtilities.createInteraction(model, (Factor) results.get("Ex"),
                                        rateNRLev, null, "information").setPolarity(1);

    // AmountRate's formula is its input by name. NotUsedRate's formula is built from
    // Factor.toString() of Lev and Ex instead of getName(), giving "[Lev] - [Ex]" in that
    // notation.
    amountRate.setFormulaText("[" + amountInputFactor.getName() + "]");
    rateNRLev.setFormulaText("[" + ((Factor)results.get(
      "Lev")).toString() + "] - [" + 
        ((Factor)results.get("Ex")).toString() + "]");
    ((Factor)results.get("Lev")).setInitialValue(0.0);
  }

  /**
   * Returns the active sheet of the current diagram tool, or null when the tool panel is not a
   * DiagramKitFactory.
   */
  private IDiagramControl currentDiagramControl() {
    IDiagramControl result = null;
    DiagramKitFactory provider = currentDiagramTool();
    if (provider != null) {
      result = (IDiagramControl) provider.getActiveSheet();
    }
    return result;
  }

  /**
   * Returns the screen state's tool panel only when it is a DiagramKitFactory, and null for every
   * other panel.
   */
  private DiagramKitFactory currentDiagramTool() {
    Tool toolPanel = screenState.getToolPanel();
    if (toolPanel instanceof DiagramKitFactory) {
      return (DiagramKitFactory) toolPanel;
    }
    return null;
  }

  /**
   * Moves a dragged aggregate into the subsystem shown by the drop diagram; diagram.getRef() must
   * be a Subsystem. Placement runs before removal inside one undo edit, because placeAggregate
   * needs the aggregate's old parent and its main box still in the old diagram. The selection is
   * cleared afterwards, and the wait dialog is closed in the outer finally block even when a
   * lookup throws.
   */
  public void addAggregate(
      Diagram diagram, Aggregate dragged, Point drop) {

    WaitDialogThread wait = 
               new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
    wait.start();
    try {
      Subsystem subsystem = (Subsystem) diagram.getRef();
      SubsystemEditing subsysMethod =
            (SubsystemEditing) screenState.getMethods().findComponent("SubsystemEditing");

      UndoRecorder storage = subsystem.getProject().getStorage();
      // do as one edit:
      String msg = I18N.get("Undo").getString("UndoableEdit.ModelDropTargetListener.moveAggregate");
      UndoTransaction tx = storage.createEdit(msg, true);
      try {
        placeAggregate(dragged, subsystem, subsysMethod, drop);
        removeAggregateFromParent(dragged, subsystem);
      } catch (Exception ex) {
       tx.rollback(ex, msg);
      } finally {
       tx.end();
      }

      // deselect
      DiagramKitFactory dkp = currentDiagramTool();
      if (dkp != null) {
        dkp.setSelection(null);
      }
    } finally {
      wait.destroy();
    }
  }

  /**
   * Walks up from the target subsystem's parent and removes, from every diagram of each ancestor,
   * the boxes showing the aggregate together with their arrows. For target S2 inside S1 inside a
   * root subsystem, it clears S1's diagrams, then the root's, and stops when getParentSubsystem()
   * returns null.
   */
  private void removeAggregateFromParent(Aggregate aggregate, Subsystem subsystem) {
    Scenario scen = (Scenario) subsystem.getAncestorByClass(Scenario.class);
    Subsystem parent = subsystem.getParentSubsystem();
    if (parent == null) {
      return;
    }
    List diagrams = scen.findElementsByRef(parent, Diagram.class);
    for (int i = 0; i < diagrams.size(); i++) {
      Diagram diagram = (Diagram) diagrams.get(i);
      List boxes = diagram.findElementsByRef(aggregate, Box.class);
      for (Iterator iter = boxes.iterator(); iter.hasNext(); ) {
        Box box = (Box) iter.next();
        // Each arrow is first unlinked from the outgoing list of its source and the incoming list
        // of its target, and only then removed, so neither end keeps a reference to it.
        List arrows = arrowsOf(box);
        for (int j = 0; j < arrows.size(); j++) {
          Arrow arrow = (Arrow) arrows.get(j);
          arrow.getFrom().getOutgoing().remove(arrow);
          arrow.getTo().getIncoming().remove(arrow);
          arrow.removeElement();
        }
        diagram.removeElement(box);
      }
    }
    removeAggregateFromParent(aggregate, parent); // higher level
  }

  /**
   * Returns without change when the target subsystem has no diagram, when the aggregate has no
   * parent subsystem, or when no internal visible box shows it. The first diagram that refers to
   * the subsystem is the target.
   */
  private void placeAggregate(Aggregate aggregate, Subsystem subsystem,
                              SubsystemEditing subsysMethod, Point drop) {
    Project project = subsystem.getProject();
    Subsystem oldParent = aggregate.getParentSubsystem();

    List newDiagrams = project.findElementsByRef(subsystem, Diagram.class);
    if (newDiagrams.size() < 1) {
      return;
    }
    Diagram targetDiagram = (Diagram) newDiagrams.get(0);
    if (aggregate.getParentSubsystem() == null) {
      return;
    }
    List boxes = project.findElementsByRef(aggregate, Box.class);
    if (boxes.size() < 1) {
      return;
    }
    Box mainBox = null;
    // The main box is the first box that is internal and not a ghost.
    for (int i = 0; i < boxes.size(); i++) {
      Box maybeBox = (Box) boxes.get(i);
      if (!maybeBox.isInternal() || maybeBox.getGhost()) {
        continue;
      }
      mainBox = maybeBox;
      break;
    }
    if (mainBox == null) {
      return;
    }

    // Here we have the main box of the aggregate in the scenario.

    List arrows = arrowsOf(mainBox);
    // Runs while the main box is still in its old diagram. Non-derived arrows are copied to the
    // target first, and copyArrowToDiagram depends on the main box's parent still being the old
    // diagram. Every arrow, copied or not, is then unlinked and removed.
    for (int i = 0; i < arrows.size(); i++) {
      Arrow arrow = (Arrow) arrows.get(i);
      // if arrow is derived, it will be wiped out below...
      if (!arrow.isDerived()) {
        // record arrow in new diagram
        copyArrow(mainBox, arrow, targetDiagram);
      }
      // remove arrow from old diagram
      arrow.getFrom().getOutgoing().remove(arrow);
      arrow.getTo().getIncoming().remove(arrow);
      arrow.removeElement();
    }
    // The same Box object is moved, so arrows just copied into the target that point at mainBox
    // stay valid.
    mainBox.removeElement();
    targetDiagram.addElement(mainBox);

    // Captured after the move, so this list includes mainBox and any box already in the target
    // that shows the same element.
    List newParentBoxes = targetDiagram.getElementsByClassAndProperty(
                                  Box.class, "ref", mainBox.getRef(), 2);
    // A box without a Coord gets one, then is placed at the drop point.
    Coord pos = mainBox.getCoord();
    if (pos == null) {
      pos = new Coord();
      mainBox.addElement(pos);
    }
    pos.setXpos(drop.x);
    pos.setYpos(drop.y);


    // Here we have the main box of the aggregate in new parent diagram,
    // placed at the drop point.


    // change sub/super relation finally:

    oldParent.moveElement(aggregate, subsystem);
    moveFactorsOut(aggregate);

    List diagrams = project.findElementsByClass(Diagram.class);
    for (int i = 0; i < diagrams.size(); i++) {
      Diagram diagram = (Diagram) diagrams.get(i);
      subsysMethod.refreshDiagram(diagram);
    }


    // If the target already showed the element, the main box hands all its incoming and outgoing
    // edges to the first other box and is removed. The edge lists are copied before iteration
    // because the loops change them.
    if (newParentBoxes.size() > 1) {
      Box otherBox = null;
      for (int i = 0; i < newParentBoxes.size(); i++) {
        Box b = (Box) newParentBoxes.get(i);
        if (b.equals(mainBox)) {
          continue;
        }
        otherBox = b;
        break;
      }
      if (otherBox != null) {
        // redirect edge:
        List<IEdge> incoming = new ArrayList<IEdge>(mainBox.getIncoming());
        for (IEdge edge : incoming) {
          mainBox.getIncoming().remove(edge);
          edge.setTo(otherBox);
        }
        List<IEdge> outgoing = new ArrayList<IEdge>(mainBox.getOutgoing());
        for (IEdge edge : outgoing) {
          mainBox.getOutgoing().remove(edge);
          edge.setFrom(otherBox);
        }
        mainBox.removeElement();
      }
    }

    // Recomputed after a possible removal. When more than one box remains, every box except
    // mainBox becomes a ghost. If mainBox was removed, that means all of them.
    newParentBoxes = targetDiagram.getElementsByClassAndProperty(
          Box.class, "ref", mainBox.getRef(), 2);

    if (newParentBoxes.size() > 1) {
      for (int i = 0; i < newParentBoxes.size(); i++) {
        Box b = (Box) newParentBoxes.get(i);
        if (mainBox == b) {
          continue;
        }
        // has ref in new parent (since after move):
        // its ghost!
        b.setGhost(true);
      }
    }

    // Keeps at least one box visible: if every remaining box is a ghost, the first is unghosted.
    // For example, after mainBox merged into two existing boxes, both became ghosts, and the first
    // is made visible again. The list must not be empty here.
    boolean foundMainBox = false;
    for (int i = 0; i < newParentBoxes.size(); i++) {
      if (!((Box) newParentBoxes.get(i)).getGhost()) {
        foundMainBox = true;
        break;
      }
    }
    if (!foundMainBox) {
      // no visible box left: make the first one visible
      ((Box) newParentBoxes.get(0)).setGhost(false);
    }
  }

  /**
   * Creates a copy of <code>arrow</code> (the two ends of which might be inside the subsystem or outside)
   *
   * @param mainBox
   * @param arrow
   * @param targetDiagram
   */
  private void copyArrow(Box mainBox, Arrow arrow, Diagram targetDiagram) {
    if (arrow.getTo() == mainBox) {
      // arrow goes into the moved aggregate:
      copyArrowToDiagram(arrow, targetDiagram, mainBox, false);
    }
    else {
      if (arrow.getFrom() == mainBox) {
        // arrow goes out of moved aggregate:
        copyArrowToDiagram(arrow, targetDiagram, mainBox, true);
      }
    }
  }

  /**
   * Creates a copy of <code>arrow</code> (the two ends of which might be inside the subsystem or outside)
   *
   * @param arrow
   * @param targetDiagram
   * @param mainBox
   * @param outgoing       whether the arrow leaves mainBox.
   */
  private void copyArrowToDiagram(Arrow arrow, Diagram targetDiagram, Box mainBox, boolean outgoing) {
    Box end = null;
    if (outgoing) {
      end = (Box) arrow.getTo(); // going out of moved aggregate.
    }
    else {
      end = (Box) arrow.getFrom(); // going into moved aggregate.
    }
    Subsystem newParent = (Subsystem) targetDiagram.getRef();
    Element2 endRef = end.getRef();
    Box external = null;
    // ModelUtilities.isInSubsystem decides which branch applies, based on the target diagram's
    // subsystem and the far end's model element.
    if (!ModelUtilities.isInSubsystem(newParent, endRef)) {
      // other end lies outside the new subsystem:
      List externalBoxes = targetDiagram.getElementsByClassAndProperty(
                                                 Box.class, "ref", end.getRef(), 2);
      if (externalBoxes.size() > 0) {
        external = (Box) externalBoxes.get(0);
      }
      else {
        // place a new box for external in targetDiagram:
        external = new Box();
        Coord coord = new Coord();
        Coord oldPos = end.getCoord();
        coord.setXpos(oldPos.getXpos());
        coord.setYpos(oldPos.getYpos());
        external.setRef(end.getRef());
        external.addElement(coord);
        targetDiagram.addElement(external);
      }
    }
    else {
      // other end lies inside the new subsystem:
      List internalBoxes = targetDiagram.getElementsByClassAndProperty(
                                                 Box.class, "ref", endRef, 2);
      // Inside case: an existing target box for the far end is reused as the other end of the
      // copied arrow.
      if (internalBoxes.size() > 0) {
        external = (Box) internalBoxes.get(0);
      }
      else {
        // place a new box for the moved aggregate in its old diagram:
        Diagram oldDiagram = (Diagram) mainBox.getParentElement();
        Box internal = new Box();
        Coord coord = new Coord();
        Coord oldPos = mainBox.getCoord();
        coord.setXpos(oldPos.getXpos());
        coord.setYpos(oldPos.getYpos());
        internal.setRef(mainBox.getRef());
        internal.addElement(coord);
        oldDiagram.addElement(internal);

        // add arrow to old diagram:
        Arrow newArrow = new Arrow();
        newArrow.setRef(arrow.getRef());
        Element2 internalEndInOld = null;
        if (outgoing) {
          internalEndInOld = (Element2) arrow.getTo().getProperty("ref");
        }
        else {
          internalEndInOld = (Element2) arrow.getFrom().getProperty("ref");
        }
        // the arrow is only added if its other end has a box in the old diagram
        if (oldDiagram.getElementsByClassAndProperty(Box.class,
                                            "ref", internalEndInOld, 2).size() > 0) {
          if (outgoing) {
            newArrow.setTo(arrow.getTo());
            newArrow.setFrom(internal);
          }
          else {
            newArrow.setFrom(arrow.getFrom());
            newArrow.setTo(internal);
          }
          oldDiagram.addElement(newArrow);
        }
        return; // and skip irrelevant duplication of arrow below..
      }
    }
    // check if arrow is already in targetDiagram:
    List ref = targetDiagram.getElementsByClassAndProperty(Arrow.class,
                                                "ref", arrow.getRef(), 2);
    // Duplicates are detected by the arrow's model ref, so each interaction is drawn at most once
    // in the target diagram.
    if (ref.size() == 0) {
      Arrow newArrow = new Arrow();
      newArrow.setRef(arrow.getRef());
      if (outgoing) {
        // outgoing arrow goes from internal to external element:
        newArrow.setFrom(mainBox);  // internal
        newArrow.setTo(external);   // external
      }
      else {
        newArrow.setFrom(external); // external
        newArrow.setTo(mainBox);    // internal
      }
      targetDiagram.addElement(newArrow);
    }
  }

  /**
   * For each ancestor subsystem, from the moved aggregate's new parent upward, it looks at the
   * external boxes of that subsystem's first diagram. Each external factor box whose factor lies
   * inside the moved group is replaced by direct connections, then removed. An external box whose
   * ref is not a Factor ends the whole walk, higher ancestors included.
   */
  private void moveFactorsOut(Group subsystem) {

    for (Subsystem parent = (Subsystem) subsystem.getParentElement();
                             parent != null; parent = parent.getParentSubsystem()) {
      List externalBox = externalBoxes(parent);
      for (int i = 0; i < externalBox.size(); i++) {
        Box box = (Box) externalBox.get(i);
        Element2 element = box.getRef();
        if (!(element instanceof Factor)) {
          return;
        }
        Factor factor = (Factor) element;
        if (!isInsideGroup(factor, subsystem)) {
          continue;
        }
        // insider factor found =>
        // connect it directly to upstream and downstream factors:
        Collection incoming = box.getIncoming();
        Collection outgoing = box.getOutgoing();
        Iterator iter = incoming.iterator();
        while (iter.hasNext()) { // loop1
          Arrow arrow = (Arrow) iter.next();
          Element2 ref = arrow.getRef();
          if (!(ref instanceof Interaction)) {
            continue;
          }
          Interaction interaction = (Interaction) ref;
          Element2 fromElement = interaction.getFrom();
          if (!(fromElement instanceof Factor)) {
            continue;
          }
          Factor sourceFactor = (Factor) fromElement;
          arrow.removeElement();
          arrow.getFrom().getOutgoing().remove(arrow);
          // former source of internal factors now points to abstracted (,
          // really external) factor:
          connectFactors(sourceFactor, factor, (Subsystem) factor.getParentElement(), interaction);
        } // end-loop1
        // Mirrors the incoming case: each outgoing interaction to a Factor is removed and
        // re-established from the inner factor to its target.
        iter = outgoing.iterator();
        while (iter.hasNext()) { // loop2
          Arrow arrow = (Arrow) iter.next();
          Element2 ref = arrow.getRef();
          if (!(ref instanceof Interaction)) {
            continue;
          }
          Interaction interaction = (Interaction) ref;
          Element2 toElement = interaction.getTo();
          if (!(toElement instanceof Factor)) {
            continue;
          }
          Factor targetFactor = (Factor) toElement;
          arrow.removeElement();
          arrow.getTo().getIncoming().remove(arrow);
          // former target of internal factors now points to abstracted (,
          // really external) factor:
          connectFactors(factor, targetFactor, (Subsystem) factor.getParentElement(), interaction);
        } // end-loop2
        box.removeElement();
      }
    }
  }

  /**
   * Draws an interaction in the first diagram of targetSubsystem. If the source lives directly in
   * that subsystem, its internal box gets an arrow to a new box for the target. Otherwise the
   * target's internal box gets an arrow from a new box for the source. Nothing is added when no
   * diagram or internal box exists, or when an arrow between boxes of the two factors is already
   * there.
   */
  private void connectFactors(Factor xsourceFactor, Factor xtargetFactor,
                              Subsystem targetSubsystem, Interaction interaction) {
    Project project = targetSubsystem.getProject();
    List newDiagrams = project.findElementsByRef(targetSubsystem, Diagram.class);
    if (newDiagrams.size() < 1) {
      return;
    }
    Diagram targetDiagram = (Diagram) newDiagrams.get(0);
    if (xsourceFactor.getParentElement() == targetSubsystem) {
      // install targetFactor as abstraction to existing external (,
      // really internal) factor:
      Box existing = findInternalBox(targetDiagram, xsourceFactor);
      if (existing == null) {
        return;
      }
      Iterator outgoing = existing.getOutgoing().iterator();
      while (outgoing.hasNext()) {
        Arrow arrow = (Arrow) outgoing.next();
        Element2 target = arrow.getTo();
        if (!(target instanceof Box)) {
          continue;
        }
        if (((Box) target).getRef() == xtargetFactor) {
          return; // arrow already present
        }
      }
      // create a new external box and an arrow from the internal box to there:
      Box external = new Box();
      external.setRef(xtargetFactor);
      Coord externalPos = existing.getCoord();
      Coord newPos = new Coord();
      // The new box is offset 20 to the right and 20 down from the internal box, so a box at (100,
      // 60) gets its partner at (120, 80).
      newPos.setXpos(externalPos.getXpos() + 20);
      newPos.setYpos(externalPos.getYpos() + 20);
      external.addElement(newPos);
      Arrow arrow = new Arrow();
      arrow.setRef(interaction);
      arrow.setFrom(existing);
      arrow.setTo(external);
      targetDiagram.addElement(external);
      targetDiagram.addElement(arrow);
    }
    else {
      // install targetFactor as internal factor to existing external (,
      // really internal) factor:
      Box existing = findInternalBox(targetDiagram, xtargetFactor);
      if (existing == null) {
        return;
      }
      Iterator incoming = existing.getIncoming().iterator();
      while (incoming.hasNext()) {
        Arrow arrow = (Arrow) incoming.next();
        Element2 source = arrow.getFrom();
        if (!(source instanceof Box)) {
          continue;
        }
        if (((Box) source).getRef() == xsourceFactor) {
          return; // arrow already present
        }
      }
      // create a new external box and an arrow from there to internal box:
      Box external = new Box();
      external.setRef(xsourceFactor);
      Coord externalPos = existing.getCoord();
      Coord newPos = new Coord();
      // Same 20-unit offset for the incoming direction.
      newPos.setXpos(externalPos.getXpos() + 20);
      newPos.setYpos(externalPos.getYpos() + 20);
      external.addElement(newPos);
      Arrow arrow = new Arrow();
      arrow.setRef(interaction);
      arrow.setFrom(external);
      arrow.setTo(existing);
      targetDiagram.addElement(external);
      targetDiagram.addElement(arrow);
    }
  }

  /**
   * Returns the first internal box in the diagram whose ref is this exact factor instance,
   * compared by identity, or null if there is none.
   */
  private Box findInternalBox(Diagram targetDiagram, Factor factor) {

    List boxes = targetDiagram.getElementsByClass(Box.class);
    for (int i = 0; i < boxes.size(); i++) {
      Box box = (Box) boxes.get(i);
      if (box.getRef() == factor && box.isInternal()) {
        return box;
      }
    }
    return null;
  }

  /**
   * True when group is a strict ancestor of element: the walk starts at the parent, so an element
   * is not inside itself. A factor in group G inside subsystem S is inside both G and S.
   */
  private boolean isInsideGroup(Element2 element, Group group) {
    for (Element2 parent = element.getParentElement(); parent != null;
         parent = parent.getParentElement()) {
      if (parent == group) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lists the non-internal boxes of the subsystem's first diagram, or an empty list when the
   * subsystem has no diagram.
   */
  private List externalBoxes(Subsystem parent) {
    Project project = parent.getProject();
    List newDiagrams = project.findElementsByRef(parent, Diagram.class);
    if (newDiagrams.size() < 1) {
      return new ArrayList(0);
    }
    Diagram targetDiagram = (Diagram) newDiagrams.get(0);


    List result = new ArrayList();
    List boxes = targetDiagram.getElementsByClass(Box.class);
    for (int i = 0; i < boxes.size(); i++) {
      Box box = (Box) boxes.get(i);
      if (!box.isInternal()) {
        result.add(box);
      }
    }
    return result;
  }

  /**
   * Returns every arrow in the box's parent diagram that starts or ends at this box, compared by
   * identity. The box's parent must be a Diagram.
   */
  private List arrowsOf(Box box) {
    List arrows = ((Diagram) box.getParentElement()).findElementsByClass(Arrow.class);
    List result = new ArrayList();
    for (int i = 0; i < arrows.size(); i++) {
      Arrow arrow = (Arrow) arrows.get(i);
      if (arrow.getFrom() == box || arrow.getTo() == box) {
        result.add(arrow);
      }
    }
    return result;
  }

}
