/*
 * Provides the cockpit actions that add, resize, replace and delete input manipulators, and opens
 * the sheet that fits a manipulator's type. The add actions choose a cockpit, preferring an
 * optional fourth argument over the active cockpit sheet, and notify the cockpit tool. They then
 * insert the new element inside an undo transaction that is rolled back on any throwable and
 * always ended. The change action chains the registered delete and add actions, keeping the old
 * position. initialize must run first, because it looks up the component factory that the add
 * actions use.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.swing.OkCancelDialog;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.simcockpit.SimCockpitToolSpec;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.MultipleManip;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.logging.Level;

public class ManipulatorTool extends AbstractMultiSheetTool implements ManipulationTool {

  /**
   * Looked up from children under "ComponentFactory" in initialize; it is null before that, so the
   * add actions depend on initialize having run.
   */
  private ComponentLookup componentFactory3;

  @Override
  public void initialize() {
    super.initialize();
    componentFactory3 = (ComponentLookup) children.get("ComponentFactory");
    registerActions();
  }

  /**
   * changeAction fetches the delete and add actions from the registry by these names, so they must
   * stay registered here.
   */
  private void registerActions() {
    actionRegistry.registerAction(addSliderAction);
    actionRegistry.registerAction(setRangeAction);
    actionRegistry.registerAction(addTableAction);
    actionRegistry.registerAction(addMultipleTableAction);
    actionRegistry.registerAction(addGraphAction);
    actionRegistry.registerAction(deleteAction);
    actionRegistry.registerAction(changeAction);
  }

  /**
   * An existing sheet for the source or id is reused. Otherwise a new one is created only for an
   * InputManip. MultipleManip is tested before the type string, and the type string picks the
   * slider, table or graph control. For any other input with no existing sheet, null is returned.
   */
  protected ISheet openManipSheet(Object sourceOrId) {
    ISheet sheet = findSheet(sourceOrId);
    if (sheet == null && sourceOrId instanceof InputManip) {
      InputManip sourceElement = (InputManip) sourceOrId;
      if (sourceElement instanceof MultipleManip) {
        sheet = new MultipleManipTableControl(this, screenState);
      } else if (sourceElement.getType().equals("sliderType")) {
        sheet = new InputManipSliderControl(this, screenState);
      } else if (sourceElement.getType().equals("tableType")) {
        sheet = new InputManipTableControl(this, screenState);
      } else if (sourceElement.getType().equals("graphType")) {
        sheet = new InputManipGraphControl(this, screenState);
      }
      // The new sheet is bound to the manipulator, kept in sheets so findSheet finds it next time,
      // and then selected.
      sheet.setAbstraction(sourceElement);
      sheets.add(sheet);
      select(sourceOrId);
    }
    return sheet;
  }

  /**
   * Always builds a fresh range editor and never adds it to sheets; setRangeAction shows it once
   * inside a dialog.
   */
  protected ISheet createRangeSheet(Object valueOrId) {
    ISheet sheet;
    sheet = new ManipSliderRangeControl(this, screenState);
    sheet.setAbstraction(valueOrId);
    return sheet;
  }

  @Override
  public ISheet createSheet(Object abstraction) {
    AbstractControl control = (AbstractControl) openManipSheet(abstraction);
    // Hmm, model may have been modified during opening sheet ... 
    if (control != null) {
      InputManip inputManip = (InputManip) control.getAbstraction();
      if (inputManip.getStorage() == null) {
        logger.fine("InputManip without IStorage !");
        inputManip.setStorage(contextManager.getScenario().getModel().getStorage());
      }
    }
    return (ISheet) control;
  }

  @Override
  public ISheet createSheetView(Object abstraction) {
    // Leaf tool: it has no separate sheet view.
    throw new UnsupportedOperationException("Not available: " + getClass().getName() + " is a leaf");
  }


  private final IDecisiveAction addSliderAction = new AbstractDecisiveAction("ManipulatorTool.addTheSlider") {
    // Arguments: 0 is the element to manipulate, 1 and 2 are the x and y positions, and an
    // optional 3 is the cockpit. An input Factor needs numeric formula text, so "2.5" passes and
    // "a+b" returns quietly. A non-input Factor passes only with type "level". Elements that are
    // not Factors are not filtered.
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      Element2 source = (Element2) getArgument(0);
      // Swapable Factor
      SimCockpit cockpit = null;
      if (arguments.length >= 4) {
        // cockpit for swap mechanism
        cockpit = (SimCockpit) getArgument(3);
      }

      if (source instanceof Factor) {
        Factor factorSource = (Factor) source;
        if (factorSource.isInput()) {
          try {
            Double.parseDouble(factorSource.getFormulaText());
          } catch (Exception e) {
            // No slider for a non-numeric formula
            return;
          }
        } else if (!"level".equals(factorSource.getType())) {
          return;
        }
      }
      SimCockpitToolSpec tool = (SimCockpitToolSpec) componentFactory3.findTool("SimCockpitTool");
      ISheet sheet = tool.getActiveSheet();
      // Unlike the table and graph actions, this creates a cockpit sheet when none is active,
      // passing the cockpit argument, which may be null.
      if (sheet == null) {
        sheet = tool.createSheet(cockpit);
      }
      SimCockpit simCockpit = (SimCockpit) sheet.getAbstraction();
      if (cockpit != null) {
        simCockpit = cockpit;
      }
      // Tell controller about the changed cockpit
      ((AbstractMultiSheetTool) componentFactory.findTool("SimCockpitTool")).elementChanged(simCockpit);
      InputManip sourceElement = new InputManip();
      // The transaction is opened before any change. On failure it is rolled back and the action
      // returns, and the finally block still ends it.
      UndoTransaction transaction =
        source.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.addSlideManipulator"), true);
      try {
        sourceElement.setRef(source);
        sourceElement.setProperty("xpos", getArgument(1));
        sourceElement.setProperty("ypos", getArgument(2));
        sourceElement.setProperty("type", "sliderType");
        // The manipulator is inserted at the cockpit's first InputManip position and its sheet is
        // opened at once.
        simCockpit.addElement(simCockpit.getFirstPositionOfClass(InputManip.class), sourceElement);
        openManipSheet(sourceElement);
      } catch (Throwable e) {
        transaction.rollback(e, "UndoableEdit.addSlideManipulator");
        return;
      } finally {
        transaction.end();
      }
    }
  };

  private final IDecisiveAction addTableAction = new AbstractDecisiveAction("ManipulatorTool.addTheTable") {
    // Takes the same arguments as the slider action, but argument 0 must be a Factor or the cast
    // throws ClassCastException; no formula check is made here.
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      Factor source = (Factor) getArgument(0);
      // Swapable Factor
      SimCockpit cockpit = null;
      if (arguments.length >= 4) {
        // cockpit for swap mechanism
        cockpit = (SimCockpit) getArgument(3);
      }
      SimCockpitToolSpec tool = (SimCockpitToolSpec) componentFactory3.findTool("SimCockpitTool");
      // Like the graph action, this returns without any change when neither an active cockpit
      // sheet nor a cockpit argument is given.
      ISheet sheet = tool.getActiveSheet();
      if (sheet == null && cockpit == null) {
        return;
      }
      // An explicit cockpit argument overrides the active sheet's cockpit.
      SimCockpit simCockpit = sheet == null ? null : (SimCockpit) sheet.getAbstraction();
      if (cockpit != null) {
        simCockpit = cockpit;
      }
      // Tell controller about the changed cockpit
      ((AbstractMultiSheetTool) componentFactory.findTool("SimCockpitTool")).elementChanged(simCockpit);
      InputManip sourceElement = new InputManip();
      UndoTransaction transaction =
          source.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.addTableManipulator"), true);
      try {
        sourceElement.setRef(source);
        sourceElement.setProperty("xpos", getArgument(1));
        sourceElement.setProperty("ypos", getArgument(2));
        sourceElement.setProperty("type", "tableType");
        simCockpit.addElement(simCockpit.getFirstPositionOfClass(InputManip.class), sourceElement);
        openManipSheet(sourceElement);
      } catch (Throwable e) {
        transaction.rollback(e, "UndoableEdit.addTableManipulator");
        return;
      } finally {
        transaction.end();
      }
    }
  };

  /**
   * Add multiple table manipulator
   * Erzeuge: MultipleManip
   */
  private final IDecisiveAction addMultipleTableAction = new AbstractDecisiveAction("ManipulatorTool.addTheMultipleTable") {
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      List source = (List) getArgument(0);

      if (source.size() < 1) {
        return;
      }
      // Swapable Factor
      SimCockpit cockpit = null;
      if (arguments.length >= 4) {
        // cockpit for swap mechanism
        cockpit = (SimCockpit) getArgument(3);
      }

      SimCockpitToolSpec tool = (SimCockpitToolSpec) componentFactory3.findTool("SimCockpitTool");
      ISheet sheet = tool.getActiveSheet();
      if (sheet == null && cockpit == null) {
        return;
      }
      SimCockpit simCockpit = sheet == null ? null : (SimCockpit) sheet.getAbstraction();
      if (cockpit != null) {
        simCockpit = cockpit;
      }


      // Tell controller about the changed cockpit
      ((AbstractMultiSheetTool) componentFactory.findTool("SimCockpitTool")).elementChanged(simCockpit);

      MultipleManip sourceElement = new MultipleManip();
      // The undo transaction is recorded in the first factor's storage only.
      UndoTransaction transaction =
          ((Factor) source.get(0)).getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.addMultipleTableManipulator"), true);
      try {
        sourceElement.setRefs(source);
        sourceElement.setProperty("xpos", getArgument(1));
        sourceElement.setProperty("ypos", getArgument(2));
        sourceElement.setProperty("type", "tableType");
        // The element goes to the first MultipleManip position; unlike the single-factor actions,
        // no sheet is opened here.
        simCockpit.addElement(simCockpit.getFirstPositionOfClass(MultipleManip.class), sourceElement);
      } catch (Throwable e) {
        transaction.rollback(e, "UndoableEdit.addMultipleTableManipulator");
        return;
      } finally {
        transaction.end();
      }
    }
  };

  /**
   * Add graph manipulation for factor
   * Erzeuge: InputManip
   */
  private final IDecisiveAction addGraphAction = new AbstractDecisiveAction("ManipulatorTool.addTheGraph") {
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      Factor source = (Factor) getArgument(0);
      // Swapable Factor
      SimCockpit cockpit = null;
      if (arguments.length >= 4) {
        // cockpit for swap mechanism
        cockpit = (SimCockpit) getArgument(3);
      }
      SimCockpitToolSpec tool = (SimCockpitToolSpec) componentFactory3.findTool("SimCockpitTool");
      ISheet sheet = tool.getActiveSheet();
      // Returns without any change when no cockpit sheet is active and no cockpit argument was
      // given.
      if (sheet == null && cockpit == null) {
        return;
      }
      SimCockpit simCockpit = sheet == null ? null : (SimCockpit) sheet.getAbstraction();
      if (cockpit != null) {
        simCockpit = cockpit;
      }
      InputManip sourceElement = new InputManip();
      UndoTransaction transaction =
          source.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.addGraphManipulator"), true);
      try {
        sourceElement.setRef(source);
        sourceElement.setProperty("xpos", getArgument(1));
        sourceElement.setProperty("ypos", getArgument(2));
        sourceElement.setProperty("type", "graphType");
        simCockpit.addElement(simCockpit.getFirstPositionOfClass(InputManip.class), sourceElement);
        // Tell controller about the changed cockpit
        ((AbstractMultiSheetTool) componentFactory.findTool("SimCockpitTool")).elementChanged(simCockpit);
        openManipSheet(sourceElement);
      } catch (Throwable e) {
        transaction.rollback(e, "UndoableEdit.addGraphManipulator");
        return;
      } finally {
        transaction.end();
      }
    }
  };

  private final IDecisiveAction setRangeAction = new AbstractDecisiveAction("ManipulatorTool.setRange") {
    // Argument 0 is the manipulator. The range editor's validation model goes to the dialog with
    // its presentation. Only on OK are max and then min written inside one undo transaction, and
    // unparseable field text is written as 0.0. Any exception, such as a failed cast, is logged as
    // severe instead of propagating.
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      try {
        InputManip manip = (InputManip) getArgument(0);
        OkCancelDialog dialog = new OkCancelDialog(true, true);
        ManipSliderRangeControl valControl = (ManipSliderRangeControl) createRangeSheet(manip);
        int result = dialog.showDialog(valControl.getPresentation(), I18N.get("GUI").getString("AxisRangeControl.title"),
                                       valControl.getValidationResultModel());
        if (result == OkCancelDialog.RESULT_OK) {
          UndoTransaction transaction =
              manip.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.setRange"), true);
          try {
            Double max = valControl.getMaxValue();
            Double min = valControl.getMinValue();
            manip.setProperty("max", max);
            manip.setProperty("min", min);
          } catch (Throwable e) {
            transaction.rollback(e, "UndoableEdit.setRange");
          } finally {
            transaction.end();
          }

        }
      } catch (Exception e) {
        logger.log(Level.SEVERE, I18N.get("Errors").getString("ManipulatorTool.OPEN_SET_RANGE_ACTION_exception_{0}", e));
      }
    }
  };


  private final IDecisiveAction deleteAction = new AbstractDecisiveAction("ManipulatorTool.deleteManipulator") {
    // A manipulator without storage is left untouched. Otherwise the cockpit tool is notified
    // before removal, and a failure rolls back, goes to the error handler and returns.
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      InputManip manip = (InputManip) getArgument(0);
      UndoStorage undoStorage = manip.getStorage();
      if (undoStorage != null) {
        UndoTransaction transaction =
            undoStorage.createEdit(
                I18N.get("Undo").getString("UndoableEdit.deleteManipulator", manip.getType()), true);
        try {
          Element2 old_parent = manip.getParentElement();
          if (old_parent instanceof SimCockpit) {
            // Tell controller about the changed cockpit
            ((AbstractMultiSheetTool) screenState.getMethods().findTool("SimCockpitTool"))
              .elementChanged((SimCockpit)old_parent);
          }
          old_parent.removeElement(manip);
        } catch (Throwable iae) {
          transaction.rollback(iae, "ManipulatorTool.deleteManipulator");
          LogConfigurator.getErrorHandler().errorWithCause("InputManipulatorControl.ManipulatorPopup.rollback_REMOVE",
              iae);
          return;
        } finally {
          transaction.end();
        }
      }
    }
  };

  /**
   * Change manipulator (replace it by a manipulator of a new type)
   */
  private final IDecisiveAction changeAction = new AbstractDecisiveAction("ManipulatorTool.changeManipulator") {
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      InputManip manip = (InputManip) getArgument(0);
      SimCockpit cockpit = (SimCockpit) manip.getParentElement();      // fakt: cockpit is always the parent element
      Object new_type = getArgument(1);
      if (new_type == null) {
        return;
      } else if (new_type.equals(manip.getType())) { // same manipulator type chosen
        return;
      }
      Factor ref = (Factor) manip.getRef();
      boolean is_manual = "manual".equals(ref.getFormulaType());
      boolean is_admissible = (is_manual && new_type.equals("sliderType"))
          || (!is_manual && new_type.equals("graphType"))
          || (!is_manual && new_type.equals("tableType"));
      if (!is_admissible) {
        return;
      }
      // Fakt: Applying changes is delete manipulator command !
      Object xpos = manip.getProperty("xpos"); // position of old manipulator
      Object ypos = manip.getProperty("ypos");
      // Jetzt den alten Manipulator rauswerfen
      IDecisiveAction deleteAction = actionRegistry.getAction("ManipulatorTool.deleteManipulator");
      // Delete and add run as two separate actions, each with its own undo transaction.
      deleteAction.withArguments(new Object[] { manip }).actionPerformed(actionEvent);
      // und jetzt den neuen an der Position des alten erzeugen
      IDecisiveAction addAction = null;
      if (new_type.equals("sliderType")) {
        addAction = actionRegistry.getAction("ManipulatorTool.addTheSlider");
        addAction = addAction.withArguments(new Object[] { manip.getRef(), xpos, ypos, cockpit });
      } else if (new_type.equals("graphType")) {
        addAction = actionRegistry.getAction("ManipulatorTool.addTheGraph");
        addAction = addAction.withArguments(new Object[] { manip.getRef(), xpos, ypos, cockpit });
      } else if (new_type.equals("tableType")) {
        addAction = actionRegistry.getAction("ManipulatorTool.addTheTable");
        addAction = addAction.withArguments(new Object[] { manip.getRef(), xpos, ypos, cockpit });
      }
      // addAction is never null here, because the admissibility check has already limited new_type
      // to the three branches above.
      addAction.actionPerformed(actionEvent);
    }
  };
}
