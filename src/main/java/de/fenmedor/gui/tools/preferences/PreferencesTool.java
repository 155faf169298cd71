/*
 * Provides the preferences tool, which opens the preferences sheet in a properties dialog.
 * initialize registers an open action that shows the sheet for the current project.
 * createSheetView opens the dialog and, on cancel, restores the language and OLAP settings
 * captured beforehand. The tool services "ActionRegistry" and "ContextManager" are taken from the
 * inherited children map.
 */
package de.fenmedor.gui.tools.preferences;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Path;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.swing.OkCancelDialog;

import java.awt.event.ActionEvent;

class PreferencesTool extends AbstractSingleSheetTool implements IPreferencesTool {


    public PreferencesTool() {
    }

    public void initialize() {
        // Registration runs after the superclass initialization and looks up "ActionRegistry" in
        // children.
        super.initialize();
        registerOpenAction();
    }

    private void registerOpenAction() {
        IActionRegistry actionRegistry = (IActionRegistry) children.get("ActionRegistry");
        actionRegistry.registerAction(openAction);
    }

    /**
     * Defined as a field initializer, so the action exists before initialize registers it. Each
     * invocation opens the sheet for the context manager's current project.
     */
    private final IDecisiveAction openAction = new AbstractDecisiveAction(OPEN_ACTION_CMD) {
        public void actionPerformed(ActionEvent e) {
            ContextManager2 control = (ContextManager2) children.get("ContextManager");
            createSheetView(control.getProject());
        }
    };

    protected ISheet instantiateSheet(Object abstraction) {
        // Every call builds a fresh PreferencesControl and gives it the abstraction before
        // returning it.
        PreferencesControl sheet = new PreferencesControl(this, screenState);
        sheet.setAbstraction(abstraction);
        return sheet;
    }

    public String getTitle() {
        return I18N.get("GUI").getString("PreferencesTool.Title");
    }

    /**
     * Opens the preferences dialog for the given selection and restores the
     * language and OLAP settings when it is cancelled.
     *
     * @param selection the selected element
     */
    public ISheet createSheetView(Object selection) {
        Object abstraction = null;
        // The flag is passed to the dialog call below. It is true for Object[] selections whose
        // command at index 1 is "causeTree" or "useTree", for diagrams of type "cld", and for any
        // Path or Model.
        boolean dos = false;

        if (selection instanceof Object[]) {
            Object[] array = (Object[]) selection;
            // Assumes array selections hold a String command at index 1.
            String cmd = (String) array[1];

            dos = (("causeTree".equals(cmd)) ||
                    ("useTree".equals(cmd)));
        } else if (selection instanceof Diagram) {
            dos = "cld".equals(((Diagram) selection).getType());
        } else if (selection instanceof Path) {
            dos = true;
        } else if (selection instanceof Model) {
            dos = true;
        }

        ISheet mySheet = createSheet(selection);
        Element2 element = null;

        // The dialog is tied to the selected element when it is an Element2, otherwise to the
        // current project.
        if (selection instanceof Element2) {
            element = (Element2) selection;
        } else {
            ContextManager2 ctxmgr = (ContextManager2) children.get("ContextManager");
            element = ctxmgr.getProject();
        }

        if (mySheet != null) {
            mySheet.activate();

            // save properties
            final String orgLanguage = ModelerSettings.getUserLanguage();
            final boolean olapEnabled = ModelerSettings.isShowOlapFeature();

            final int r = toolPane.showChangePropertiesDialog(mySheet.getPresentation(), getTitle(), element, action,
                    mySheet.getValidationResultModel(), hasToolbar, hasStatusBar, dos, true);

            // reset properties when pressing cancel
            if (r == OkCancelDialog.RESULT_CANCEL) {
                ModelerSettings.setUserLanguage(orgLanguage);
                ModelerSettings.setShowOlapFeature(olapEnabled);
            }

            // The selection becomes the tool's abstraction whether the dialog was confirmed or
            // cancelled.
            setAbstraction(selection);
        }
        return mySheet;
    }


}
