/*
 * Manages the sheets showing parameter lists on a simulation cockpit and the model edits behind
 * them. initialize registers three actions under the keys the popup menu looks up: adding a new
 * list at a position, deleting a list, and replacing a list's references through a chooser dialog.
 * Each edit first tells the cockpit tool that the cockpit changed and runs inside an undo
 * transaction that is aborted on error and ended in a finally block. createSheetView reuses an
 * open sheet for the same list; otherwise createSheet builds one and gives a list lacking storage
 * the scenario model's storage.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation.parameters;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.OkCancelDialog;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.tools.simcockpit.SimCockpitToolSpec;
import de.fenmedor.gui.tools.simcockpit.choosing.ManipulationChooserControl;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.elems.Inputlist;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.event.ActionEvent;
import java.util.List;

public class ParamlistTool extends AbstractMultiSheetTool implements
        ParamlistToolContract {

    /**
     * Builds and fills the control for one list without recording it among the tool's sheets;
     * createSheet adds it to that collection, while the add action calls this directly.
     */
    protected ISheet instantiateSheet(Object abstraction) {
        ScreenState2 screenState = (ScreenState2) children.get("Screenstate");
        ParamlistControl control = new ParamlistControl(this, screenState);
        control.setAbstraction(abstraction);
        control.refresh(abstraction);
        return control;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registration here is what makes the popup menu's delete and edit items work, since they
        // fetch these actions by key at click time.
        IActionRegistry reg = (IActionRegistry) children.get("ActionRegistry");
        reg.registerAction(addInputlistAction);
        reg.registerAction(deleteAction);
        reg.registerAction(addOrRemoveAction);
    }

    private final IDecisiveAction addInputlistAction = new AbstractDecisiveAction(
            "ParamlistTool.addInputlist") {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Arguments in order: the list of items the new parameter list refers to, then its x
            // and y position as Integer values.
            List paramlist = (List) getArgument(0);
            int x = ((Integer) getArgument(1));
            int y = ((Integer) getArgument(2));

            ComponentLookup lookup = (ComponentLookup) children
                    .get("ComponentFactory");
            SimCockpitToolSpec toolSpec = (SimCockpitToolSpec) lookup
                    .findTool("SimCockpitTool");
            // The new list goes into the cockpit shown on the cockpit tool's active sheet.
            SimCockpit sc = (SimCockpit) toolSpec.getActiveSheet().getAbstraction();
            ((AbstractMultiSheetTool) componentFactory.findTool("SimCockpitTool"))
                    .elementChanged(sc);

            String undoString = I18N.get("Undo").getString(
                    "UndoableEdit.addParamListManipulator");
            UndoTransaction tx = sc.getStorage().createEdit(
                    undoString, true);
            try {
                Inputlist inputlist = new Inputlist();
                sc.addElement(inputlist);
                inputlist.setRefs(paramlist);

                // set default name :
                inputlist.setName(I18N.get("Glossary").getString(
                        "Inputlist.defaultName"));

                inputlist.setXpos(x);
                inputlist.setYpos(y);
                // The control for the new list is created inside the transaction, so a failure
                // there also aborts the edit.
                instantiateSheet(inputlist);
            } catch (Exception ex) {
                tx.abort(ex, undoString);
            } finally {
                tx.end();
            }
        }
    };

    private final IDecisiveAction deleteAction = new AbstractDecisiveAction(
            "ParamlistTool.delete") {

        @Override
        public void actionPerformed(ActionEvent e) {
            Inputlist inputlist = (Inputlist) getArgument(0);

            // A list that was never given storage is left untouched, and no undo edit is opened.
            UndoStorage storage = inputlist.getStorage();
            if (storage == null) {
                return;
            }
            String undoString = I18N.get("Undo").getString(
                    "UndoableEdit.deleteInputlist");
            UndoTransaction tx = storage.createEdit(
                    undoString, true);

            try {
                SimCockpit sc = (SimCockpit) inputlist.getParentElement();
                ((AbstractMultiSheetTool) componentFactory.findTool("SimCockpitTool"))
                        .elementChanged(sc);
                sc.removeElement(inputlist);
            } catch (Throwable t) {
                // Catches Throwable, so errors as well as exceptions abort the transaction before
                // it is ended.
                tx.abort(t, "ParamlistTool.delete");
            } finally {
                tx.end();
            }
        }
    };

    private final IDecisiveAction addOrRemoveAction = new AbstractDecisiveAction(
            "ParamlistTool.addOrRemove") {

        @Override
        public void actionPerformed(ActionEvent e) {
            Inputlist inputList = (Inputlist) getArgument(0);

            OkCancelDialog okCancelDialog = new OkCancelDialog(true, false, true);
            okCancelDialog.setWide(true);

            ComponentLookup lookup = (ComponentLookup) children.get("ComponentFactory");
            // The chooser tool builds a sheet for this list; its control supplies both the dialog
            // content and the validation model the dialog uses.
            SheetAdapter adapter = (SheetAdapter) lookup.findTool("ManipulationChooserTool").createSheet(inputList);

            ManipulationChooserControl control = (ManipulationChooserControl) adapter.getControl();

            int userSelection = okCancelDialog.showDialog(control.getPresentation(),
                    I18N.get("GUI").getString("ChartChooserControl.title"),
                    control.getValidationResultModel());

            // Only an OK result changes the model; cancelling leaves the list's references as they
            // were.
            if (userSelection == OkCancelDialog.RESULT_OK) {

                List selection = (List) control
                        .getSelection();
                if (selection.size() >= 0) {
                    UndoStorage storage = inputList.getStorage();
                    String undoString = I18N.get("Undo").getString(
                            "ParamlistTool.addOrRemove");
                    UndoTransaction tx = storage.createEdit(undoString,
                            false);

                    try {
                        SimCockpit sc = (SimCockpit) inputList
                                .getParentElement();
                        ((AbstractMultiSheetTool) componentFactory
                                .findTool("SimCockpitTool"))
                                .elementChanged(sc);

                        // The chooser's selection replaces the list's references as a whole rather
                        // than being merged into them.
                        inputList.setRefs(selection);
                    } catch (Exception ex) {
                        tx.abort(ex, undoString);
                    } finally {
                        tx.end();
                    }
                }
            }
        }
    };

    @Override
    public ISheet createSheetView(Object abstraction) {
        // Linear search by equals over the open sheets; a list that already has a sheet gets that
        // same sheet back, so this path does not open a second sheet for it.
        ISheet[] sheets = getSheets();
        for (int i = 0; i < sheets.length; i++) {
            if (abstraction.equals(sheets[i].getAbstraction())) {
                return sheets[i];
            }
        }
        return createSheet(abstraction);
    }

    @Override
    public ISheet createSheet(Object abstraction) {
        Inputlist x = (Inputlist) abstraction;
        ParamlistControl control = (ParamlistControl) instantiateSheet(x);
        sheets.add(control);
        // Gives an unstored list the scenario model's storage, so later undoable edits on it can
        // proceed, such as delete, which returns early when storage is missing.
        if (x.getStorage() == null) {
            logger.fine("inputlist without IStorage !");
            x.setStorage(contextManager.getScenario().getModel().getStorage());
        }
        return control;
    }
}
