package de.fenmedor.gui.tools.preferences;

import de.fenmedor.actions.BaseDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.swing.DialogResult;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.elems.Path;
import de.fenmedor.LicenceFeatures;

import java.awt.event.ActionEvent;

/**
 * A tool for editing the application preferences.
 * It shows a PreferencesControl in a dialog.
 */
class PreferencesTool extends AbstractSingleSheetTool implements IPreferencesTool {

    /**
     * An action which opens the tool and displays the Preferences.
     */
    private final IDecisiveAction openAction;
    
    /** 
     * Constructor
     */
    public PreferencesTool() {
        this.openAction = new BaseDecisiveAction(OPEN_ACTION_CMD) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The context is looked up when the action runs, not at construction, because it
                // is only available after initialization.
                ContextManager contextManager = (ContextManager) context.get("ContextManager");
                ModelElement champion = contextManager.getCurrentElement();
                openSheet(champion);
            }
        };
    }

    @Override
    public void initialize() {
        super.initialize();
        
        // Registration needs the context, which super.initialize() sets up, so it has to come
        // after that call.
        registerOpenAction();
    }
    
    private void registerOpenAction() {
        // Refer to the actionRegistry
        IActionRegistry actionRegistry = (IActionRegistry) this.context.get("ActionRegistry");
        actionRegistry.register(this.openAction);
    }

    /**
     * Creates a new sheet for the given element 
     * and binds it to the given element.
     * @param abstraction The element to bind the Sheet to 
     * @return The new Sheet
     */
    @Override
    protected ISheet createSheet(Object abstraction) {
        PreferencesControl sheet = new PreferencesControl(this, guiContext);
        
        sheet.setAbstraction(abstraction);
        
        return sheet;        
    }

    /**
     * Returns the title of this Sheet.
     * @return The Sheets title.
     */
    @Override
    public String getTitle() {
        return I18N.get("GUI").getString("PreferencesTool.Title");
    }

    /**
     * Opens the sheet for the given abstraction in a dialog.
     * For a CLD, a Path, a Model or an Object[] describing a causeTree or a useTree
     * the dialog is opened with all the options.
     */
    @Override
    public ISheet openSheet(Object abstraction) {
        ISheet sheet = null;
        ModelElement champion = null;
        
        boolean isPathOrTree = false;
        // Index 1 of an Object[] abstraction is expected to hold the type string; a shorter array
        // or a non-string there throws.
        if(abstraction instanceof Object[]){
        	String type = (String) ((Object[])abstraction)[1];
        	isPathOrTree = "causeTree".equals(type) || "useTree".equals(type);
        } else if (abstraction instanceof Diagram){
        	String type = ((Diagram)abstraction).getType();
        	isPathOrTree = "cld".equals(type);
        } else if (abstraction instanceof Path) {
        	isPathOrTree = true;
        } else if (abstraction instanceof Model) {
        	isPathOrTree = true;
        }
        
        sheet = getSheet(abstraction);

        // Non-element abstractions such as an Object[] are shown against the context manager's
        // current element.
        if (abstraction instanceof ModelElement) {
            champion = (ModelElement) abstraction;
        } else {
            champion = ((ContextManager) this.context.get("ContextManager")).getCurrentElement();
        }

        if (sheet != null) {
            sheet.activate();
            
            // Settings read before the dialog; written back when the dialog returns OK
            String language = LicenceFeatures.getLanguage();
            boolean olapFeature = LicenceFeatures.isOlapFeature();
            int result;
            if(isPathOrTree){
            	result = dialogs.showWithOptions(
                        sheet.getPresentation(),
                        getTitle(), champion, helpTopic,
                        sheet.getValidationResultModel(),
                        this.dialogOptions, validationOptions, true);
            } else {
            	result = dialogs.show(
                    sheet.getPresentation(),
                    getTitle(), champion, helpTopic,
                    sheet.getValidationResultModel(),
                    this.dialogOptions, validationOptions);
            }
            // On OK the language and OLAP values read before the dialog are written back, undoing
            // any change made to those two in the sheet, while a cancelled dialog keeps them.
            if (result == DialogResult.OK){
            	LicenceFeatures.setLanguage(language);
            	LicenceFeatures.setOlapFeature(olapFeature);
            }
            
            // The sheet is released after every dialog, so each open builds a fresh sheet from
            // current settings.
            releaseSheet(abstraction);
        }
        return sheet;
    }
    
}
