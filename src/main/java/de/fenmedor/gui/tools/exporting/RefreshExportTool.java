/*
 * Opens a RefreshExportControl sheet on the context manager's current scenario when its registered
 * action fires. initialize fetches the context manager and registers that action, so it has to run
 * before any open. instantiateSheet passes the scenario through setAbstraction, which makes the
 * sheet collect its exports at once.
 */
package de.fenmedor.gui.tools.exporting;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.ContextManager2;

import java.awt.event.ActionEvent;

/**
 * Tool that opens a refresh sheet for the current element of the context manager.
 */
public class RefreshExportTool extends AbstractSingleSheetTool {
    private IActionRegistry actionRegistry;
    protected ContextManager2 contextManager;
    /**
     * getTitle reuses this action's name, so the sheet title and the action stay the same.
     */
    private IDecisiveAction openAction = new AbstractDecisiveAction(
            "RefreshExportTool.open") {
        @Override
        public void actionPerformed(ActionEvent event) {
            // Nothing opens when there is no current element.
            Object o = lookup((Object) null);
            if (o != null)
                createSheetView(o);
        }
    };

    /**
     * Each new sheet takes its ScreenState2 from the "Screenstate" child and gets the abstraction
     * right away, which fills its export lists before the sheet is shown.
     */
    @Override
    protected ISheet instantiateSheet(Object abstraction) {
        ComponentLookup componentLookup = (ComponentLookup) children
                .get("ComponentFactory");
        ISheet sheet = new RefreshExportControl(this,
                (ScreenState2) children.get("Screenstate"));
        sheet.setAbstraction(abstraction);
        return sheet;
    }

    /**
     * contextManager must be set here before the open action can run lookup.
     */
    @Override
    public void initialize() {
        super.initialize();
        contextManager = (ContextManager2) children.get("ContextManager");
        registerAction();
    }

    private void registerAction() {
        actionRegistry = (IActionRegistry) children.get("ActionRegistry");
        actionRegistry.registerAction(openAction);
    }
    
    @Override
    public Object lookup(final Object o) {
        return contextManager.getScenario();
    }
    
    @Override
    public String getTitle() {
        return openAction.getName();
    }
}
