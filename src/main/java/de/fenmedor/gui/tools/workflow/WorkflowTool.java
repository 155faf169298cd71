package de.fenmedor.gui.tools.workflow;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelAdapter;
import de.fenmedor.model.ProjectStorage;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Workstep;

/**
 * Shows the worksteps of the workflow as buttons and registers an action
 * for each workstep.
 */
class WorkflowTool extends AbstractTool implements WorkflowToolSpec {

    /**
     * Refreshes the workflow view on project and workstep changes.
     */
    private final ModelAdapter modelListener = new ModelAdapter() {
        // A renamed project reloads the abstraction and the current workstep from the context
        // manager.
        @Override
        public void projectRenamed(Project oldProject, Project newProject) {
            refreshSheet();
        }

        // The sheet is refreshed with the new instance, since buttons match worksteps by identity.
        @Override
        public void worksteprenamed(Workstep oldStep, Workstep newStep) {
            // set new selection on the one sheet, which is not this tool's active sheet
            sheet.setSelection(newStep);
        }
    };
    /**
     * The ContextManager reflects the current model.
     */
    protected ContextManager2 contextManager;

    protected ScreenState2 screenState;

    /** The root workstep whose elements are the worksteps of the workflow. */
    private Workstep rootWorkstep;

    /** The one sheet of this tool, showing the workflow of the current project. */
    private ISheet sheet;

    @Override
    public void initialize() {
        super.initialize();
        // The service keys are exact strings; a wrong key gives null and a NullPointerException on
        // the next line.
        contextManager = (ContextManager2) children.get("ContextManager");
        contextManager.addContextListener(modelListener);
        screenState = (ScreenState2) children.get("Screenstate");
        rootWorkstep = ((ProjectStorage) children.get("ProjectFactory")).getWorkstepDefaults();
        // register actions
        registerActions();
        sheet = instantiateSheet(contextManager.getProject());
    }

    /**
     * This creates and register the actions for the Workflow Tool.
     */
    private void registerActions() {
        IActionRegistry ar = screenState.getActionRegistry();
        for (int i = 0; i < rootWorkstep.getElementCount(); i++) {
            Workstep ws = (Workstep) rootWorkstep.getElementAt(i);
            WorkstepAction a = new WorkstepAction(screenState, ws);
            ar.registerAction(a);
        }
    }

    protected ISheet instantiateSheet(Object obj) {
        // The outer instance is passed as the owning tool of the sheet.
        SheetTool sheettool = WorkflowTool.this;
        ISheet sheet = new WorkflowControl(sheettool, screenState, rootWorkstep);
        sheet.setAbstraction(obj);
        return sheet;
    }

    @Override
    public Object lookup(Object obj) {
        Project proj = null;
        if (obj instanceof Element2) {
            proj = ((Element2) obj).getProject();
        }
        // Objects without a project, and non-elements, fall back to the current project.
        if (proj == null) {
            proj = contextManager.getProject();
        }
        return proj;
    }

    @Override
    public void setAbstraction(Object abstraction) {
    }

    @Override
    public ISheet[] getSheets() {
        return new ISheet[] {sheet};
    }

    /**
     * Replace the sheet's abstraction with the newly set as current.
     */
    protected void refreshSheet() {
        // Abstraction first: setAbstraction selects the first workstep, then the current workstep
        // replaces it.
        this.sheet.setAbstraction(contextManager.getProject());
        this.sheet.setSelection(contextManager.getCurrentWorkstep());
    }

    @Override
    public ISheet createSheetView(Object obj) {
        return this.createSheet(obj);
    }

    @Override
    public ISheet createSheet(Object obj) {
        // No new sheet is made; the single sheet from initialize is reused for every request.
        this.sheet.setAbstraction(obj);
        return this.sheet;
    }
}
