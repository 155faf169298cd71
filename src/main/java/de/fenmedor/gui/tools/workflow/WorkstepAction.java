package de.fenmedor.gui.tools.workflow;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.description.DescriptionToolWriter;
import de.fenmedor.gui.util.LayoutUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.methods.sysdyn.Quantifier;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Workstep;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Sets the current workstep. Before switching to the "Simulation" workstep
 * the project is validated and the simulation is run.
 */
public class WorkstepAction extends AbstractDecisiveAction {

    private final ScreenState2 screenState;
    private final Workstep workstep;

    /**
     * @param state the screen state
     * @param w workstep to switch to
     */
    protected WorkstepAction(ScreenState2 state, Workstep w) {
        super(actionKey(w));
        this.screenState = state;
        this.workstep = w;
    }
    /**
     * Running state.
     */
    private boolean running = false;

    /**
     * @param name
     * @return the action key according to the workstep
     */
    public final static String actionKey(String name) {
        // Must stay in step with the key WorkflowControl.init builds, for example
        // "setWorkstepSimulation" under "Workflow".
        return LayoutUtilities.joinWithDot("Workflow", "setWorkstep" + name);
    }

    /**
     * @param w
     * @return the action key according to the workstep
     */
    public final static String actionKey(Workstep w) {
        return actionKey(w.getName());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The screen stays dirty during the switch; every exit path below resets it to false.
        screenState.setDirty(true);
        ContextManager2 cm = screenState.getModel();
        // run the simulation first
        if ("Simulation".equals(this.workstep.getName())) {
            // simulation is calculated only after ALL is valid
            WaitDialogThread pd = new WaitDialogThread();
            screenState.setWaitDialog(pd);
            pd.start();
            ValidatorService vs = (ValidatorService) screenState.getMethods().findComponent("Validators");
            DescriptionToolWriter dw = (DescriptionToolWriter) screenState.getMethods().findTool("DescriptionTool");
            dw.writeAll();
            // On validation errors the workstep is not changed and the issues view is opened if
            // hidden.
            if (!vs.hasNoErrors()) {
                pd.destroy();
                if (!screenState.getApplicationFrame().isIssuesEnabled()) {
                    // The action is called with a null event, so it must not read the event.
                    screenState.getActionRegistry().getAction("Screenstate.showIssues").actionPerformed(null);
                }
                // prompt user and return ..
                JOptionPane.showMessageDialog(
                                null,
                                I18N.get("Errors").getString("WorkstepAction.invalidateProject"),
                                I18N.get("Errors").getString("WorkstepAction.invalidateProjectTitle"),
                                JOptionPane.WARNING_MESSAGE);
                // release dirty
                screenState.setDirty(false);
                return;
            }
            // project is valid ..
            Quantifier quant = (Quantifier) screenState.getMethods().findComponent("SystemDynamics");
            // generateSimulation may give null; then quantify is skipped but curves are still
            // added.
            ISimulation sim = cm.getScenario().getModel().generateSimulation();
            if (sim != null) {
                quant.quantify(sim, true);
            }
            // after quantify -> add missing curves
            ChartUtilities.addMissingCurves(cm);
            pd.destroy();
        }
        // show we are running..
        running = true;
        // Set before the workstep becomes current, so the switch is not treated as an undo change.
        this.workstep.setChangedByUndo(false);
        cm.setCurrentWorkstep(this.workstep);
        // permit changes again
        screenState.setDirty(false);
    }

    /**
     * @param b new running state of this workflow task
     */
    public void setRunning(boolean b) {
        running = b;
    }

    /** @return corresponding workflow step*/
    public Workstep getWorkstep() {
        return this.workstep;
    }

    @Override
    public synchronized void setEnabled(boolean newValue) {
        // Overridden only to make enabling synchronized on this action.
        super.setEnabled(newValue);
    }
}
