/*
 * A multi-sheet tool that gives each non-root diagram a DominantPathControl and enables those
 * sheets while the current scenario's simulation reports a finished, unlocked dominant path
 * analysis. createSheetView registers a property listener on that simulation; each later event
 * either activates every sheet through refresh or deactivates them through reset. The registered
 * 'DominantPathTool.showDominantPath' action hands its first argument to the active sheet as the
 * selection. initialize must run first, because it supplies the screen state that new controls
 * need.
 */
package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.util.ModelUtilities;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class DominantPathTool extends AbstractMultiSheetTool implements DiagramTool2 {

    private ScreenState2 screenState;

    /**
     * Any event that is not a 'state' change to a finished, unlocked simulation with dominant path
     * analysis, including events for other properties, disables the sheets.
     */
    private PropertyChangeListener propertyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            String propertyName = evt.getPropertyName();
            // The source is cast to ISimulation; this listener is only added to simulations in
            // createSheetView.
            ISimulation simulation = (ISimulation) evt.getSource();

            if (isStateEvent(propertyName)
                    && isFinished(simulation)
                    && !isLocked(simulation)
                    && hasDominantPath(simulation)
                    ) {
                refresh();
            } else {
                reset();
            }
        }

        private boolean isStateEvent(String propertyName) {
            return "state".equals(propertyName);
        }

        private boolean isFinished(ISimulation simulation) {
            // States 3 (finished) and 4 (end of the run, set right after 3) both count as
            // finished; createSheetView checks the same.
            return 3 <= simulation.getState();
        }

        private boolean isLocked(ISimulation simulation) {
            return simulation.isDominantPathAnalysisLocked();
        }

        private boolean hasDominantPath(ISimulation simulation) {
            return simulation.getDominantPathAnalysis();
        }
    };

    private final IDecisiveAction showPathAction = new AbstractDecisiveAction("DominantPathTool.showDominantPath") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The first action argument becomes the active sheet's selection, which
            // DominantPathControl casts to Box.
            getActiveSheet().setSelection(getArgument(0));
        }
    };

    @Override
    public void initialize() {
        super.initialize();
        // The screen state is taken from the children map under the key 'Screenstate' and is
        // passed on to every control created later.
        screenState = (ScreenState2) children.get("Screenstate");
        screenState.getActionRegistry().registerAction(showPathAction);
    }

    @Override
    public ISheet createSheet(Object abstraction) {
        ISheet sheet = findSheet(abstraction);
        if (sheet == null) {
            // Root diagrams and non-diagrams get no sheet, so the result stays null for them.
            if (abstraction instanceof Diagram && !ModelUtilities.isRoot((Diagram) abstraction)) {
                sheet = createControl(abstraction);
            }
        }
        return sheet;
    }

    @Override
    public ISheet createSheetView(Object abstraction) {
        if (abstraction instanceof Diagram) {
            if (!ModelUtilities.isRoot((Diagram) abstraction)) {
                Diagram oldDiagram = (Diagram) getAbstraction();

                Scenario scenario = contextManager.getScenario();
                // Without a scenario there is no simulation, so no listener is moved.
                ISimulation simulation = scenario != null ? scenario.getModel().getSimulation() : null;
                // Removing the listener before adding it again keeps it from being registered
                // twice on the same simulation when switching between diagrams.
                if (oldDiagram != null && scenario != null) {
                    simulation.removePropertyChangeListener(propertyListener);
                }

                ISheet sheet = findSheet(abstraction);
                if (sheet == null) {
                    sheet = createSheet(abstraction);
                }
                currentSheet = sheet;

                Diagram newDiagram = (Diagram) abstraction;

                if (newDiagram != null && simulation != null) {
                    simulation.addPropertyChangeListener(propertyListener);
                    // A simulation whose state is below 3 has not finished, so the sheets are
                    // disabled at once instead of waiting for an event.
                    if (3 > simulation.getState()) {
                        reset();
                    }
                }
                return sheet;
            }
        }
        return null;
    }

    protected ISheet createControl(Object abstraction) {
        Diagram d = (Diagram) abstraction;
        // An existing control for the diagram is reused and rebound, so it reads the current
        // scenario's simulation again.
        DominantPathControl control = (DominantPathControl) findSheet(d);
        if (control == null) {
            control = new DominantPathControl(this, screenState);
            control.setAbstraction(abstraction);
            sheets.add(control);
        } else {
            control.setAbstraction(abstraction);
        }
        return control;
    }

    @Override
    public void refresh() {
        showPathAction.setEnabled(true);
        // Enables the show-path action and every sheet; a DominantPathControl's activate also
        // rebuilds its slider labels.
        for (ISheet sheet : (List<ISheet>) sheets) {
            sheet.activate();
        }
    }

    @Override
    public void reset() {
        // Disables the show-path action and every sheet; a DominantPathControl's deactivate only
        // disables its slider.
        showPathAction.setEnabled(false);
        for (ISheet s : (List<ISheet>) sheets) {
            s.deactivate();
        }
    }

}
