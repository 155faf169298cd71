/*
 * Manages description sheets, one per project description, each a DescriptionControl wrapped in a
 * SheetAdapter. Sheets are found or built on demand by openContext, getPresentation and the rename
 * listener, and the last one shown becomes currentSheet, which writeAll later casts and flushes.
 * The listener registered in initialize refreshes the sheets when a project or scenario is
 * renamed. Under a demo licence it also enables or disables the Quantification and Simulation
 * workstep actions from the project's count of calculation elements.
 */
package de.fenmedor.gui.tools.description;

import de.fenmedor.LicenceStatus;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.controls.Control;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.tools.workflow.WorkstepAction;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.model.ModelAdapter;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Workstep;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JComponent;

/**
 * View of Problem description.
 *
 *
 */
public class DescriptionTool extends AbstractMultiSheetTool implements
    DescriptionToolWriter {


    /**
     * Registered with the context manager in initialize; until that call none of these handlers
     * run.
     */
    private final ModelAdapter workstepListener = new ModelAdapter() {
        @Override
		public void projectRenamed(final Project oldProject, final Project newProject) {
            refreshSheets(newProject);
        }

        @Override
		public void scenarioRenamed(final Scenario oldScenario, final Scenario newScenario) {
            refreshSheets(newScenario);
        }

        @Override
		public void worksteprenamed(final Workstep oldWorkstep, final Workstep newWorkstep) {
			// Only under a demo licence: 20 calculation elements or fewer enable the two
			// worksteps, while 21 disables them. If they are disabled while the user is on
			// Quantification or Simulation, the context first moves to Project_definition. The
			// action state changes only for a workstep the context manager does not report having.
			if (LicenceStatus.isDemo()) {
				List elems = ProjectElements
					.getCalculationElements(contextManager.getProject());
				IActionRegistry actionRegistry =
					DescriptionTool.this.screenState.getActionRegistry();
				boolean enabled = (elems.size() <= 20);
				if (!enabled) {
					// leave a workstep that is about to be disabled
					String workstepName = contextManager.getCurrentWorkstep().getName();
					if ("Quantification".equals(workstepName) || "Simulation".equals(workstepName))
					contextManager.setWorkstep("Project_definition");
				}
				if (!contextManager.hasWorkstep("Quantification"))
				actionRegistry.getAction(WorkstepAction.actionKey("Quantification"))
							.setEnabled(enabled);
				if (!contextManager.hasWorkstep("Simulation"))
				actionRegistry.getAction(WorkstepAction.actionKey("Simulation"))
							.setEnabled(enabled);
			}
		}
    };

    /**
     * Registered in initialize so that the action registry can trigger openContext.
     */
    private final IDecisiveAction openContextAction = new AbstractDecisiveAction(
        "DescriptionTool.openContext") {
        public void actionPerformed(final ActionEvent event) {
            openContext();
        }
    };


    /** {@inheritDoc}. */
	@Override
    public void initialize() {
        super.initialize();
        contextManager.addContextListener(workstepListener);
        actionRegistry.registerAction(openContextAction);
    }


    /** {@inheritDoc}. */
    protected ISheet instantiateSheet(final Object key) {
        // The control is bound to the key, here a project description, before the adapter wraps
        // it.
        final Control control = new DescriptionControl(screenState);
        control.setAbstraction(key);
        return new SheetAdapter(this, control);
    }


    /** {@inheritDoc}. */
    public void openContext() {
        logger.log(Level.FINE, "DescriptionTool#openContext() scenario={0}",
                   contextManager.getScenario().getName());
        createSheetView(contextManager.getProject().getDescription());
    }


    /** {@inheritDoc}. */
	@Override
    public ISheet createSheet(final Object abstraction) {
        // An existing sheet is not rebuilt; the current sheet is refreshed instead. Either way the
        // tool is added to the parent pane.
        ISheet sheet = findSheet(abstraction);
        if (sheet == null) {
            sheet = instantiateSheet(abstraction);

            sheets.add(sheet);
        } else {
            currentSheet.refresh(null);
        }
        getParentPane().addTool(this);
        return sheet;
    }


    /** {@inheritDoc}. */
	@Override
    public ISheet createSheetView(final Object abstraction) {
        // Unlike createSheet, this also makes the sheet current, and writeAll depends on that.
        ISheet sheet = findSheet(abstraction);
        if (sheet == null) {
            sheet = createSheet(abstraction);
        }

        currentSheet = sheet;
        getParentPane().addTool(this);
        return sheet;
    }


    /**
     * {@inheritDoc}. For any element, returns the description of its project.
     */
    @Override
	public Object lookup(final Object info) {
        // All elements of one project map to the same description and so to one sheet key; any
        // other object gives null.
        if (info instanceof Element2) {
            return ((Element2) info).getProject().getDescription();
        }
        return null;
    }


    /** Refresh a specific Element. */
    private void refreshSheets(final Element2 elem) {
        // Iterates over a copy because setAbstraction may change the sheet list.
        for (final Iterator iter = new ArrayList(sheets).iterator(); iter.hasNext();) {
            final ISheet sheet = (ISheet) iter.next();
            // Rebinds each sheet to its own abstraction, then shows the sheet for the renamed
            // element's project description.
            setAbstraction(sheet.getAbstraction());
        }
        createSheetView(lookup(elem));
    }

    /** {@inheritDoc}. */
	@Override
    public JComponent getPresentation() {
        javax.swing.JComponent p = super.getPresentation();
        // Opens the sheet for the current project's description lazily, when the superclass has no
        // presentation yet.
        if (p == null) {
            final ISheet sheet = createSheetView(contextManager.getProject().
                                                 getDescription());
            p = sheet.getPresentation();
        }

        return p;
    }

    /** {@inheritDoc}. */
	@Override
    public void writeAll() {
        // Assumes the current sheet is a SheetAdapter wrapping a DescriptionControl, as created by
        // instantiateSheet.
        final DescriptionControl control = (DescriptionControl) ((SheetAdapter) currentSheet).getControl();
        // Writes the values of every field of the current sheet's control to the model in one
        // call.
        control.writeAll();
    }




}
