/*
 * Shows simulation cockpits as sheets of a multi-sheet tool, one SimCockpitControl per cockpit,
 * and lets the user open, create, rename, close and delete them through actions registered in
 * initialize. Each action that changes the model runs inside an undo transaction; every path
 * aborts the transaction on failure and always ends it. A single property-change listener moves
 * with the shown cockpit's scenario in createSheetView, where it re-renders renamed cockpits and
 * releases sheets whose cockpits have become roots. Switching sheets also rebuilds the left
 * toolbar and selects the cockpit in the explorer. The flags autoRefresh and refreshPending govern
 * whether a model change queues a new simulation run and whether refresh forwards select(null) to
 * the chart, manipulator and table tools.
 */
package de.fenmedor.gui.tools.simcockpit;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.LicenceStatus;
import de.fenmedor.gui.DialogFactory;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.ToolScreen;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.chart.ChartTool;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.explorer.simcockpits.SimCockpitExplorerView;
import de.fenmedor.gui.tools.simcockpit.manipulation.ManipulationTool;
import de.fenmedor.gui.thread.RunnableQueue;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.methods.sysdyn.Quantifier;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimCockpitContainer;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Tool for creating SimCockpits
 *
 */
class SimCockpitTool extends AbstractMultiSheetTool implements SimCockpitToolSpec {
    /**
     * Cleared when a close starts, set back to the removed cockpit after a delete, and set by
     * refreshCockpits to each cockpit that has become a root.
     */
    private SimCockpit activeCockpit = null;
    /**
     * Shared by the context scenario and by whichever scenario holds the shown cockpit;
     * createSheetView moves it from the outgoing scenario to the incoming one.
     */
    private final PropertyChangeListener cockpitChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getSource() instanceof SimCockpit) {
                SimCockpit cockpit = (SimCockpit) evt.getSource();
                // Only a name change on a cockpit that already has a sheet calls createSheetView,
                // which refreshes that sheet and makes it the current one.
                if ("name".equals(evt.getPropertyName()) && (findSheet(cockpit) != null)) {
                    createSheetView(cockpit);
                }
            }
            // Runs for every event, including events whose source is not a cockpit.
            refreshCockpits();
        }

        /**
         * Closes the sheets of cockpits that have become root elements.
         */
        private void refreshCockpits() {
            ISheet[] sheets = getSheets();
            for (int i = 0; i < sheets.length; i++) {
                // The cast holds because getOrCreateSheet only creates sheets for SimCockpit
                // abstractions.
                SimCockpit cockpit = (SimCockpit) sheets[i].getAbstraction();
                // For a root cockpit, the explorer stops listening to it and the tool's element is
                // cleared if it is that cockpit. setAbstraction then releases it, first switching
                // to another sheet when it is the current abstraction.
                if (ModelUtilities.isRoot(cockpit)) {
                    SimCockpitExplorerView cockpitExplorer =
                        (SimCockpitExplorerView) screenState.getMethods().findTool("SimCockpitExplorerTool");
                    if (null != cockpitExplorer) {
                        cockpit.removeSimCockpitListener(cockpitExplorer.getSimCockpitListener());
                    }
                    if (cockpit == element) {
                        // Passing null stores a null element and skips followSimulation.
                        elementChanged((Element2) null);
                    }
                    activeCockpit = cockpit;
                    setAbstraction(cockpit);
                }
            }
        }
    };
    /**
     * Changed only by select with a Boolean. While false, refresh does not forward select(null)
     * and followSimulation queues nothing.
     */
    protected boolean autoRefresh = true;
    /** Set while a check for a new simulation run waits in the queue. */
    private boolean refreshPending = false;
    private final IDecisiveAction openContextAction = new AbstractDecisiveAction("SimCockpitTool.openContext") {
        @Override
        public void actionPerformed(ActionEvent arg0) {
            Group context = contextManager.getScenario();
            // Opens the first cockpit of the context scenario; with none, nothing happens.
            List<SimCockpit> cockpits = context.getElementsByClass(SimCockpit.class);
            if (cockpits.size() > 0) {
                SimCockpit c = cockpits.get(0);
                createSheetView(c);
            }

        }

    };

    private final IDecisiveAction openSimcockpitAction = new AbstractDecisiveAction("SimCockpitTool.openSimcockpit") {
        @Override
        public void actionPerformed(ActionEvent evt) {
            SimCockpit newSimCockpit;
            Group root = null;
            // Argument 0 names the target group when it is a Group; otherwise the context scenario
            // is used. The casts below assume the group is also a SimCockpitContainer.
            if (getArgument(0) instanceof Group) {
                root = (Group) getArgument(0);
            } else {
                root = contextManager.getScenario();
            }
            UndoStorage u = root.getStorage();
            String activity = I18N.get("Undo").getString("UndoableEdit.openSimcockpit");
            UndoTransaction t = u.createEdit(activity, true);
            try {
                newSimCockpit = new SimCockpit();
                Scenario scenario = (Scenario) root.getAncestorByClass(Scenario.class);
                // This return still passes through the finally block, so the transaction ends with
                // nothing added.
                if (scenario == null)
                    return;
                // The localized base name is made unique against every cockpit already in the
                // scenario.
                newSimCockpit.setName(ModelUtilities.uniqueNameSpaced(I18N.get("GUI").getString("SimCockpit.name"),
                    scenario.findElementsByClass(SimCockpit.class)));
                SimCockpitExplorerView cockpitExplorer =
                    (SimCockpitExplorerView) screenState.getMethods().findTool("SimCockpitExplorerTool");
                // The explorer's listener is attached to the container before the cockpit is
                // added, so it is in place when addSimcockpits runs.
                if (null != cockpitExplorer) {
                    ((SimCockpitContainer) root).addSimCockpitListener(cockpitExplorer.getSimCockpitListener());
                }
                root.addElement(newSimCockpit);
                ((SimCockpitContainer) root).addSimcockpits(newSimCockpit);
                // The new cockpit becomes the tool's element, which may queue a simulation run,
                // before its sheet is created and activated.
                elementChanged(newSimCockpit);
                createSheetView(newSimCockpit);
            } catch (Throwable ex) {
                // Any Throwable aborts the transaction, including one thrown after the cockpit has
                // been added.
                t.abort(ex, activity);
            } finally {
                t.end();
            }
        }

    };

    private final IDecisiveAction openSimcockpitBelowAction =
        new AbstractDecisiveAction("SimCockpitTool.openSimcockpitBelow") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Group root = null;
                if (getArgument(0) instanceof Group) {
                    root = (Group) getArgument(0);
                } else {
                    root = contextManager.getScenario();
                }
                // Delegates with the resolved group as argument 0, so openSimcockpitAction takes
                // its Group branch.
                openSimcockpitAction.withArguments(new Object[] { root }).actionPerformed(evt);
            }
        };

    private final IDecisiveAction renameAction = new AbstractDecisiveAction("SimCockpitTool.rename") {
        @Override
        public void actionPerformed(ActionEvent evt) {
            // Screen coordinates for the dialog; setLocation unboxes them, so both arguments must
            // be present.
            Integer x = (Integer) this.getArgument(0);
            Integer y = (Integer) this.getArgument(1);
            JDialog dialog = new JDialog();
            Container dialogPane = dialog.getContentPane();
            dialog.setTitle(I18N.get("GUI").getString("SimCockpitTool.RENAME_ACTION.title"));

            JPanel panel = new JPanel();
            panel.setLayout(new GridLayout(2, 0));

            DecisiveLabel label = new DecisiveLabel(I18N.get("GUI").getString("SimCockpitTool.RENAME_ACTION.nameTitle"));
            panel.add(label);

            PlaceholderTextField placeholderField = new PlaceholderTextField(screenState);
            panel.add(placeholderField);
            // Losing focus commits the name, as pressing Enter does.
            FocusAdapter focusAdapter = new FocusAdapter() {
                private JTextField textField = placeholderField;
                private JDialog ownerDialog = dialog;

                @Override
                public void focusLost(FocusEvent e) {
                    commitRename(textField, ownerDialog);
                }
            };
            placeholderField.addActionListener(new ActionListener() {
                private JTextField textField = placeholderField;
                private JDialog ownerDialog = dialog;
                private FocusAdapter focusListener = focusAdapter;

                public void actionPerformed(ActionEvent e) {
                    // The focus listener is removed before committing, so a later focus loss on
                    // this field does not commit a second time.
                    textField.removeFocusListener(focusListener);
                    commitRename(textField, ownerDialog);
                }
            });
            placeholderField.addFocusListener(focusAdapter);
            // The selected cockpit travels on the field, so renameCockpit renames that cockpit
            // rather than the tool's current abstraction.
            placeholderField.putClientProperty("selectedAbstraction", getValue("selectedAbstraction"));
            dialogPane.add(panel);
            dialog.setLocation(x, y);
            dialog.pack();
            dialog.setResizable(false);
            DialogFactory.pushWindow(dialog);
            dialog.setVisible(true);
        }
    };

    private final IDecisiveAction deleteAction = new AbstractDecisiveAction("SimCockpitTool.deleteSimcockpit") {
        @Override
        public void actionPerformed(ActionEvent evt) {
            // A prompt result of 1 stops the deletion; any other result continues.
            if (1 == LogConfigurator.getErrorHandler().showPrompt(
                    "SimCockpitTool.deleteSimCockpit.question", null, true)) {
                return;
            }
            // Deleting is closing with argument Boolean.TRUE, and it passes on the selected
            // cockpit, so closeAction works on the same one.
            IDecisiveAction localCloseAction = closeAction.withArguments(new Object[] { Boolean.TRUE });
            localCloseAction.putValue("selectedAbstraction", this.getValue("selectedAbstraction"));
            localCloseAction.actionPerformed(evt);
        }
    };

    private final IDecisiveAction closeAction = new AbstractDecisiveAction("SimCockpitTool.closeSimcockpit") {
        @Override
        @SuppressWarnings("unchecked")
        public void actionPerformed(ActionEvent evt) {
            SimCockpit cockpit = null;
            // The transaction comes from the context scenario's storage, whichever scenario the
            // cockpit belongs to.
            UndoStorage u = contextManager.getScenario().getStorage();
            String activity = I18N.get("Undo").getString("UndoableEdit.closeSimcockpit");
            UndoTransaction t = u.createEdit(activity, true);
            activeCockpit = null;
            boolean remove = false;
            try {
                // The selected cockpit wins over the tool's current abstraction.
                if (getValue("selectedAbstraction") instanceof SimCockpit) {
                    cockpit = (SimCockpit) getValue("selectedAbstraction");
                } else {
                    cockpit = (SimCockpit) getAbstraction();
                }
                // Releases the cockpit's sheet; when it is the current abstraction, the override
                // first activates another sheet.
                setAbstraction(cockpit);
                // The identity check matches the Boolean.TRUE constant passed by deleteAction;
                // without that argument the action only closes.
                if (getArgument(0) == Boolean.TRUE && cockpit != null) {
                    remove = true;
                    SimCockpitContainer root = (SimCockpitContainer) cockpit.getParentElement();
                    SimCockpitExplorerView cockpitExplorer =
                        (SimCockpitExplorerView) screenState.getMethods().findTool("SimCockpitExplorerTool");
                    if (null != cockpitExplorer) {
                        cockpit.removeSimCockpitListener(cockpitExplorer.getSimCockpitListener());
                    }
                    // Removed from the cockpit list and then from the group's elements, after the
                    // explorer has stopped listening.
                    root.removeSimcockpits(cockpit);
                    ((Group) root).removeElement(cockpit);
                    ISheet[] sheets = getSheets();
                    // Sheets whose cockpit no longer has a Scenario ancestor are gathered in one
                    // pass and released in a second.
                    List<SimCockpit> context = new ArrayList<SimCockpit>();
                    for (int i = 0; i < sheets.length; i++) {
                        SimCockpit aSimCockpit = (SimCockpit) sheets[i].getAbstraction();
                        if (aSimCockpit.getAncestorByClass(Scenario.class) == null) {
                            context.add(aSimCockpit);
                        }
                    }
                    for (int i = 0; i < context.size(); i++) {
                        SimCockpit aCockpit = context.get(i);
                        setAbstraction(aCockpit);
                    }
                }
            } catch (Throwable ee) {
                t.abort(ee, activity);
            } finally {
                t.end();
            }
            // Set after the transaction ends, and only when the removal branch was entered, even
            // if that branch aborted.
            if (remove) {
                activeCockpit = cockpit;
            }
        }
    };

    /**
     * Looks up the screen state, registers the actions and listens to the context group.
     */
    @Override
    public void initialize() {
        super.initialize();
        // The screen state must be fetched before registerActions, which reads its action
        // registry.
        screenState = (ScreenState) children.get("Screenstate");
        registerActions();
        // Starts listening on the context scenario; createSheetView later moves the listener to
        // the shown cockpit's scenario.
        contextManager.getScenario().addPropertyChangeListener(cockpitChangeListener);
    }

    private void registerActions() {
        IActionRegistry actionRegistry = screenState.getActionRegistry();
        actionRegistry.registerAction(openContextAction);
        actionRegistry.registerAction(openSimcockpitBelowAction);
        actionRegistry.registerAction(openSimcockpitAction);
        actionRegistry.registerAction(closeAction);
        actionRegistry.registerAction(deleteAction);
        actionRegistry.registerAction(renameAction);
    }

    protected ISheet getOrCreateSheet(Object abstraction) {
        // Returns an existing sheet as is. A new sheet is made only for a SimCockpit; any other
        // abstraction without a sheet yields null.
        ISheet result = findSheet(abstraction);
        if (result == null && abstraction instanceof SimCockpit) {
            SimCockpit cockpit = (SimCockpit) abstraction;
            result = new SimCockpitControl(this, screenState);
            result.setAbstraction(cockpit);
            sheets.add(result);
            // Forwards the new cockpit to the chart, manipulator and table tools through select.
            select(abstraction);
        }
        return result;
    }

    @Override
    public ISheet createSheet(Object abstraction) {
        // Null when getOrCreateSheet found no sheet and could not make one.
        SimCockpitControl sheetContainer = (SimCockpitControl) getOrCreateSheet(abstraction);
        if (sheetContainer != null) {
            SimCockpit aSimCockpit = (SimCockpit) sheetContainer.getAbstraction();
            if (aSimCockpit.getStorage() == null) {
                // A cockpit without storage gets the context scenario's, which later undo
                // transactions such as renames need.
                aSimCockpit.setStorage(contextManager.getScenario().getStorage());
            }
        }
        return sheetContainer;
    }

    @Override
    public void refresh() {
        super.refresh();
        // called behind every run: the charts, tables and manipulators show the run's values
        if (autoRefresh) {
            select(null);
        }
        // The toolbar is rebuilt after every refresh, whatever autoRefresh is.
        updateToolBar();
    }

    @Override
    public void reset() {
        super.reset();
        // Clears the left toolbar, which updateToolBar fills only while a sheet is active.
        screenState.getLayoutState().setLeftToolBar((JToolBar) null);
    }

    private void updateToolBar() {
        SimCockpitControl cockpit = (SimCockpitControl) getActiveSheet();
        // With no active sheet, the toolbar is left unchanged.
        if (cockpit != null) {
            IDecisiveAction runSimulationAction = actionRegistry.getAction("SystemDynamics.runSimulation");
            JToolBar result = GuiUtilities.createToolBar();
            result.add(runSimulationAction);
            // Licensed sessions add a separator and the two OLAP actions after the run action.
            if (LicenceStatus.isLicenced()) {
                result.addSeparator();
                result.add(actionRegistry.getAction("OlapExplorerTool.saveToDB"));
                result.add(actionRegistry.getAction("OlapExplorerTool.refreshData"));
            }
            screenState.getLayoutState().setLeftToolBar(result);
        }
    }

    @Override
    public ISheet createSheetView(Object elementToShow) {
        ISheet newSheet = null;
        // Any other object skips straight to the cursor reset and returns null.
        if (elementToShow instanceof SimCockpit) {
            // A cockpit with no Project ancestor is reported as deleted, and the method returns
            // before the cursor reset.
            if (((SimCockpit) elementToShow).getAncestorByClass(Project.class) == null) {
                LogConfigurator.getErrorHandler().printMessage("SimCockpitTool.activateSheet_cockpit_{0}_was_deleted",
                    new Object[] { elementToShow });
                return newSheet;
            }
            SimCockpit theCockpit = (SimCockpit) elementToShow;
            UndoStorage storage = theCockpit.getStorage();
            if (storage == null) {
                // A cockpit without its own storage records the transaction in the model's
                // storage.
                storage = contextManager.getScenario().getModel().getStorage();
            }
            UndoTransaction t = storage.createEdit(
                I18N.get("Undo").getString("UndoableEdit.refresh_chart_{0}", theCockpit.getName()), true);
            ToolScreen container;
            ChartData series;
            try {
                // Takes the first Simulation of the root group; without one there are no series.
                List<?> simulations = contextManager.getScenario().getElementsByClass(Simulation.class);
                List<ChartData> list = simulations.isEmpty() ? new ArrayList<ChartData>()
                    : ((Simulation) simulations.get(0)).getAllSeries();
                Iterator<ChartData> seriesIterator = list.iterator();
                while (seriesIterator.hasNext()) {
                    series = seriesIterator.next();
                    // Only series with a valid range and at least one value have their cockpit
                    // curve typed.
                    if (ChartUtilities.hasValidRange(series) && series.getLength() >= 1) {
                        applyLoopType(theCockpit, series);
                    }
                }
                newSheet = findSheet(elementToShow);
                container = getParentPane();
                if (newSheet == null) {
                    // An existing sheet is reused; only a cockpit without one gets a new sheet.
                    newSheet = createSheet(elementToShow);
                }
                // The sheet is refreshed before it replaces the current one.
                newSheet.refresh(null);
                if (currentSheet != null) {
                    SimCockpit cockpit = (SimCockpit) currentSheet.getAbstraction();
                    Scenario scenario = (Scenario) cockpit.getAncestorByClass(Scenario.class);
                    if (scenario != null) {
                        // The listener is removed from the outgoing sheet's scenario before that
                        // sheet is deactivated.
                        scenario.removePropertyChangeListener(cockpitChangeListener);
                        currentSheet.deactivate();
                    }
                }

                currentSheet = newSheet;

                if (currentSheet != null) {
                    // The listener is attached to the incoming cockpit's scenario before that
                    // sheet is activated.
                    Scenario scenario = (Scenario) theCockpit.getAncestorByClass(Scenario.class);
                    if (scenario != null) {
                        scenario.addPropertyChangeListener(cockpitChangeListener);
                    }
                    currentSheet.activate();
                }
                // Selects this tool's role in the parent pane, then adds the tool.
                container.selectTool(getRole());
                container.addTool(this);
                updateToolBar();

                SimCockpitExplorerView cockpitExplorer =
                    (SimCockpitExplorerView) screenState.getMethods().findTool("SimCockpitExplorerTool");
                if (null != cockpitExplorer) {
                    cockpitExplorer.selectElement(theCockpit);
                }
            } catch (Exception e) {
                // Any Exception aborts the transaction under a fixed activity key; finally always
                // ends it.
                t.abort(e, "SimCockpitTool.openContext");
            } finally {
                t.end();
            }
        }
        // Runs for cockpits and non-cockpits alike, but not after the deleted-cockpit return
        // above.
        JComponent presentation = getPresentation();
        if (presentation != null) {
            presentation.setCursor(GuiUtilities.getCursor(Cursor.DEFAULT_CURSOR));
        }
        return newSheet;
    }

    /**
     * @param simCockpit
     * @param series
     */
    private void applyLoopType(SimCockpit simCockpit, ChartData series) {
        // Assumes every series is an Element2; its parent is the element that owns it.
        Element2 simulation = ((Element2) series).getParentElement();
        Curve curve = ChartUtilities.getCurveFor(simCockpit, series);
        if (simulation != null && simulation instanceof Simulation) {
            // The curve type is set only when the series belongs to a Simulation.
            curve.setType("loopType");
        }
    }

    private void commitRename(JTextField textField, JDialog dialog) {
        String name = textField.getText();
        // Blank input keeps the dialog open; for example, "  " trims to "" and nothing happens.
        // Otherwise the dialog closes even when the name was rejected as a duplicate.
        if (!"".equals(name.trim())) {
            renameCockpit(textField, name);
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    private void renameCockpit(JTextField textField, String name) {
        SimCockpit cockpit = null;
        // Uses the cockpit stored on the field by renameAction, falling back to the tool's current
        // abstraction.
        Object cl = textField.getClientProperty("selectedAbstraction");
        if (cl instanceof SimCockpit) {
            cockpit = (SimCockpit) cl;
        } else {
            cockpit = (SimCockpit) getAbstraction();
        }

        UndoStorage u = cockpit.getStorage();
        String activity = I18N.get("Undo").getString("UndoableEdit.renameSimCockpit");
        UndoTransaction t = u.createEdit(activity, false);
        try {
            // The name is set only when checkDuplicateName returns false for the current project.
            if (!ModelUtilities.checkDuplicateName(name, cockpit, contextManager.getProject(), true)) {
                cockpit.setName(name);
            }
        } catch (Exception ex) {
            t.abort(ex, activity);
        } finally {
            t.end();
        }
    }

    public Element2 getElement() {
        return element;
    }

    @Override
    public void elementChanged(Element2 elem) {
        // Every value is stored, but only a non-null element can start a new simulation run.
        element = elem;
        if (elem != null) {
            followSimulation();
        }
    }

    /**
     * With auto refresh on and the simulation step shown, the simulation is run again behind the
     * change now being made, when the model changed since the last run or the cockpits show a
     * factor that run did not record.
     */
    void followSimulation() {
        // refreshPending keeps at most one check in the queue. If three changes arrive quickly,
        // the first queues a check and the next two return until that check starts.
        if (!autoRefresh || refreshPending
            || !"Simulation".equals(contextManager.getCurrentWorkstep().getName())) {
            return;
        }
        refreshPending = true;
        ((RunnableQueue) componentFactory.findComponent("DecisiveThread")).enqueue(new Runnable() {
            public void run() {
                // Cleared first, so changes made while this check runs can queue another one.
                refreshPending = false;
                ISimulation sim = contextManager.getScenario().getModel().generateSimulation();
                // The workstep is checked again because it may have changed while the check waited
                // in the queue. The cast assumes the generated simulation is a Simulation.
                if ("Simulation".equals(contextManager.getCurrentWorkstep().getName())
                    && (sim.getState() == 1 || !((Simulation) sim).recordsCockpitFactors())) {
                    ((Quantifier) componentFactory.findComponent("SystemDynamics")).quantify(sim, false);
                }
            }
        });
    }

    @Override
    public void select(Object arg1) {
        if (arg1 instanceof Boolean) {
            // A Boolean sets autoRefresh and is still forwarded to the three tools below.
            autoRefresh = ((Boolean) arg1).booleanValue();
        }

        ((ChartTool) componentFactory.findTool("ChartTool")).select(arg1);
        ((ManipulationTool) componentFactory.findTool("ManipulatorTool")).select(arg1);
        componentFactory.findTool("TableTool").select(arg1);
    }

    /**
     * Activates another sheet before the active abstraction is released.
     */
    @Override
    public void setAbstraction(Object abstraction) {
        // Only releasing the current abstraction triggers this. The first sheet that is not the
        // active one is shown through createSheetView; with no other sheet, nothing is activated.
        if (abstraction == this.getAbstraction()) {
            ISheet[] sheets = this.getSheets();
            for (int i = 0; i < sheets.length; i++) {
                ISheet sheet = sheets[i];
                if (sheet != this.getActiveSheet()) {
                    createSheetView(sheet.getAbstraction());
                    break;
                }
            }
        }
        super.setAbstraction(abstraction);
    }
}
