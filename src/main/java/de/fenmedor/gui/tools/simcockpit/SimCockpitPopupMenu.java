package de.fenmedor.gui.tools.simcockpit;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.tools.AbstractTool;
import de.fenmedor.gui.tools.ScrollPaneHost;
import de.fenmedor.methods.sysdyn.SolverFactory;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.util.LogConfigurator;
import de.norvovio.isp.krueger.export.ExportUI;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A GUI-Component that provides a menu when the user right-clicks the simCockpit pane.
 * <ul>
 * <li>lets the user print the current document</li>
 * <li>enables the creation of new elements (e.g. Chart or Table)
 * to be placed at the location where the user clicked</li>
 * </ul>
 */
@SuppressWarnings("serial")
public class SimCockpitPopupMenu extends JPopupMenu implements PropertyChangeListener {
    /**
     * Toolcontext.
     */
    private ScreenState2 toolContext;

    /**
     * Current SimCockpit.
     */
    private SimCockpit cockpit;

    /**
     * Menu element.
     */
    private JMenuItem printMenuItem;

    private JMenuItem saveAsMenuItem;

    /**
     * Menu element.
     */
    private JMenuItem addChartMenuItem;

    /**
     * Menu element.
     */
    private JMenuItem addTableMenuItem;

    /**
     * Menu element.
     */
    private JMenuItem addSelectedValuesMenuItem;

    private JMenuItem addSliderManipMenuItem;

    private JMenuItem addChartManipMenuItem;

    private JMenuItem addParamListManipMenuItem;

    private JMenuItem addTableManipMenuItem;

    private JMenuItem addMultipleTableManipMenuItem;

    private JMenuItem textToolMenuItem;

    private JMenuItem imageToolMenuItem;

    /**
     * Monte Carlo menu items.
     */
    private JMenuItem addMcTracesChartMenuItem;

    private JMenuItem addMcHistogramChartMenuItem;

    private Separator separator = new Separator();

    /**
     * The x coord from the last click on the screen in order to place
     * the new element in this place.
     */
    private int popupX = 0;
    private int popupY = 0;

    public SimCockpitPopupMenu(ScreenState2 toolContext) {
        this.toolContext = toolContext;

        buildMenu();
    }

    /**
     * The listener is registered on the first Simulation of the cockpit's Scenario only. It must
     * be removed from the old cockpit's simulation before the field is overwritten, because
     * afterwards that simulation can no longer be found and would keep notifying this menu.
     */
    protected void setCockpit(SimCockpit cockpit) {
        if (this.cockpit != null) {
            // unregister from previous simulation change events
            Scenario scenario = (Scenario) this.cockpit.getAncestorByClass(Scenario.class);
            if (scenario != null) {
                List<?> simulations = scenario.getElementsByClass(Simulation.class);
                if (simulations.size() > 0) {
                    Simulation simulation = (Simulation) simulations.get(0);
                    simulation.removePropertyChangeListener(this);
                }
            }
        }

        this.cockpit = cockpit;
        // Passing null only unregisters. It leaves the menu with no cockpit, so the chart and
        // table actions then pass a null cockpit.
        if (this.cockpit != null) {
            // listen to changes of the simulation (e.g. monteCarloAmount)
            Scenario scenario = (Scenario) this.cockpit.getAncestorByClass(Scenario.class);
            if (scenario != null) {
                List<?> simulations = scenario.getElementsByClass(Simulation.class);
                if (simulations.size() > 0) {
                    Simulation simulation = (Simulation) simulations.get(0);
                    simulation.addPropertyChangeListener(this);
                }
            }
        }
    }

    /**
     * Items are added in display order. The Monte Carlo separator is a field rather than a plain
     * addSeparator call so that updateVisibility can hide it together with the two Monte Carlo
     * items.
     */
    private void buildMenu() {
        // initialize menu elements
        printMenuItem = createPrintItem();
        add(printMenuItem);

        saveAsMenuItem = createSaveAsItem();
        add(saveAsMenuItem);

        addSeparator();

        addChartMenuItem = createAddChartItem();
        add(addChartMenuItem);

        addTableMenuItem = createAddTableItem();
        add(addTableMenuItem);

        addSelectedValuesMenuItem = createAddSelectedValuesItem();
        add(addSelectedValuesMenuItem);

        addSliderManipMenuItem = createAddSliderManipItem();
        add(addSliderManipMenuItem);

        addChartManipMenuItem = createAddChartManipItem();
        add(addChartManipMenuItem);

        addTableManipMenuItem = createAddTableManipItem();
        add(addTableManipMenuItem);

        addMultipleTableManipMenuItem = createAddMultipleTableManipItem();
        add(addMultipleTableManipMenuItem);

        addParamListManipMenuItem = createAddParamListManipItem();
        add(addParamListManipMenuItem);

        // The project's first simulation decides the initial visibility. Without a simulation
        // the Monte Carlo items start hidden.
        List<?> simulations = ProjectQueries.listSimulations(toolContext.getModel().getProject());
        Simulation simulation = simulations.isEmpty() ? null : ((Simulation) simulations.get(0));
        add(separator);
        addMcTracesChartMenuItem = createAddMcTracesChartItem();
        add(addMcTracesChartMenuItem);

        addMcHistogramChartMenuItem = createAddMcHistogramChartItem();
        add(addMcHistogramChartMenuItem);

        addSeparator();

        textToolMenuItem = createTextToolItem();
        add(textToolMenuItem);

        imageToolMenuItem = createImageToolItem();
        add(imageToolMenuItem);

        // Visibility is only set once here, for the project's first simulation. Later changes
        // arrive through propertyChange once setCockpit has registered this menu as a listener.
        updateVisibility(simulation);
    }

    /**
     * This is recomputed on every show, so the enabled state follows factors added or removed
     * since the last popup. The model is searched three times per call.
     */
    private void updateEnabledState() {
        int factorCount = findFactors().size();
        boolean hasInputFactors = hasInputFactor();
        boolean hasInputOrLevelFactors = hasInputOrLevelFactor();

        // disable adding chart or table if no factors exist
        addChartMenuItem.setEnabled(factorCount > 0);
        addTableMenuItem.setEnabled(factorCount > 0);
        // disable manipulation items if no inputs exist
        addSliderManipMenuItem.setEnabled(hasInputOrLevelFactors);
        addChartManipMenuItem.setEnabled(hasInputFactors);
        addTableManipMenuItem.setEnabled(hasInputFactors);
        addMultipleTableManipMenuItem.setEnabled(hasInputFactors);
    }

    /**
     * The separator and both Monte Carlo chart items are shown or hidden together, so no stray
     * separator remains when Monte Carlo is off.
     */
    private void updateVisibility(Simulation simulation) {
        boolean isMonteCarlo = simulation != null && SolverFactory.isMonteCarlo(simulation);
        separator.setVisible(isMonteCarlo);
        addMcTracesChartMenuItem.setVisible(isMonteCarlo);
        addMcHistogramChartMenuItem.setVisible(isMonteCarlo);
    }
    
    /**
     * The click position is stored before the popup opens, so every action placed later uses this
     * location. For example, a right click at (120, 40) creates the new element at x 120, y 40.
     */
    @Override
    public void show(Component invoker, int popupX, int popupY) {
        this.popupX = popupX;
        this.popupY = popupY;
        updateEnabledState();
        super.show(invoker, popupX, popupY);
    }

    /**
     * Returns all Factor of the current Scenario.
     *
     * @return all Factor of the current Scenario
     */
    private List findFactors() {
        // The empty-list default is overwritten immediately. The result is whatever
        // findElementsByClass returns for the current view's model.
        List factors = Collections.EMPTY_LIST;
        factors = toolContext.getModel().getScenario().getModel().findElementsByClass(Factor.class);
        return factors;
    }

    /**
     * Returns whether there is at least one input factor available.
     *
     * @return <code>true</code> if at least one input factor exists, otherwise <code>false</code>
     */
    private boolean hasInputFactor() {
        List factors = findFactors();

        boolean found = false;
        for (int i = 0; i < factors.size(); i++) {
            Factor factor = (Factor) factors.get(i);
            if (factor.isInput()) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Returns whether there is at least one input or level factor available.
     *
     * @return <code>true</code> if at least one input or level factor exists, otherwise <code>false</code>
     */
    private boolean hasInputOrLevelFactor() {
        List factors = findFactors();

        boolean found = false;
        for (int i = 0; i < factors.size(); i++) {
            Factor factor = (Factor) factors.get(i);
            // The factor type is compared against the literal "level", so a differently written
            // type string does not count.
            if (factor.isInput() || "level".equals(factor.getType())) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Creates and returns the menu item for adding a chart.
     */
    private JMenuItem createAddChartItem() {
        final IActionRegistry registry = toolContext.getActionRegistry();
        // Each add action forwards to a registered action by name, with the stored popup
        // coordinates and the cockpit as arguments. The coordinates are read when the item is
        // clicked, not when it is created.
        AbstractDecisiveAction action = new AbstractDecisiveAction("SimCockpitPopup.AddChart") {
            public void actionPerformed(ActionEvent e) {                
                registry.getAction("ChartChooserTool.openShowCurve")
                .withArguments(new Object[] {new Integer(popupX), new Integer(popupY), cockpit})
                .actionPerformed(e);                
            }
        };

        return action.asMenuItem();
    }
    
    private JMenuItem createAddMcTracesChartItem() {
    	final IActionRegistry registry = toolContext.getActionRegistry();
    	AbstractDecisiveAction action = new AbstractDecisiveAction("SimCockpitPopup.AddMcTracesChart") {
    		public void actionPerformed(ActionEvent e) {                
    			registry.getAction("ChartChooserTool.openShowMcTracesCurve")
    			.withArguments(new Object[] {new Integer(popupX), new Integer(popupY), cockpit})
    			.actionPerformed(e);                
    		}
    	};

    	return action.asMenuItem();
    }

    private JMenuItem createAddMcHistogramChartItem() {
    	final IActionRegistry registry = toolContext.getActionRegistry();
    	AbstractDecisiveAction action = new AbstractDecisiveAction("SimCockpitPopup.AddMcHistogramChart") {
    		public void actionPerformed(ActionEvent e) {                
    			registry.getAction("ChartChooserTool.openShowMcHistogramCurve")
    			.withArguments(new Object[] {new Integer(popupX), new Integer(popupY), cockpit})
    			.actionPerformed(e);                
    		}
    	};

    	return action.asMenuItem();
    }

    /**
     * Creates and returns the menu item for adding a table.
     */
    private JMenuItem createAddTableItem() {
        final IActionRegistry registry = toolContext.getActionRegistry();
        AbstractDecisiveAction action = new AbstractDecisiveAction("SimCockpitPopup.AddTable") {
            public void actionPerformed(ActionEvent e) {
                // An empty fourth argument requests a plain table. The selected-values item passes
                // "Selected_Values" to the same action instead.
                registry.getAction("TableChooserTool.openShowTable")
                        .withArguments(new Object[]{new Integer(popupX), new Integer(popupY), cockpit, ""})
                        .actionPerformed(e);
            }
        };

        return action.asMenuItem();
    }

    /**
     * Creates and returns the menu item for adding a table showing the selected values ("Selected_Values").
     */
    private JMenuItem createAddSelectedValuesItem() {
        final IActionRegistry registry = toolContext.getActionRegistry();
        AbstractDecisiveAction action = new AbstractDecisiveAction("SimCockpitPopup.AddSelectedValues") {
            public void actionPerformed(ActionEvent e) {
                registry.getAction("TableChooserTool.openShowTable")
                        .withArguments(new Object[]{new Integer(popupX), new Integer(popupY), cockpit, "Selected_Values"})
                        .actionPerformed(e);
            }
        };

        return action.asMenuItem();
    }

    /**
     * Creates and returns the menu item for an editable table.
     */
    private JMenuItem createAddTableManipItem() {
        final IActionRegistry registry = toolContext.getActionRegistry();
        AbstractDecisiveAction action = new AbstractDecisiveAction("SimCockpitPopup.AddTableManip") {
            public void actionPerformed(ActionEvent e) {
                // The manipulation, text and image actions receive only the coordinates, never the
                // cockpit.
                registry.getAction("ManipulationChooserTool.openAddTable")
                        .withArguments(new Object[]{new Integer(popupX), new Integer(popupY)})
                        .actionPerformed(e);
            }
        };

        return action.asMenuItem();
    }

    /**
     * Creates and returns the menu item for an editable multiple table.
     */
    private JMenuItem createAddMultipleTableManipItem() {
        final IActionRegistry registry = toolContext.getActionRegistry();
        AbstractDecisiveAction action = new AbstractDecisiveAction("SimCockpitPopup.AddMultipleTableManip") {
            public void actionPerformed(ActionEvent e) {
                registry.getAction("ManipulationChooserTool.openAddMultipleTable")
                        .withArguments(new Object[]{new Integer(popupX), new Integer(popupY)})
                        .actionPerformed(e);
            }
        };

        return action.asMenuItem();
    }

    /**
     * Creates and returns the menu item for a textfield on SimCockpit.
     */
    private JMenuItem createTextToolItem() {
        final IActionRegistry registry = toolContext.getActionRegistry();
        AbstractDecisiveAction action = new AbstractDecisiveAction("SimCockpitTextTool.open") {
            public void actionPerformed(ActionEvent e) {
                registry.getAction("SimCockpitTextTool.open")
                        .withArguments(new Object[]{new Integer(popupX), new Integer(popupY)})
                        .actionPerformed(e);
            }
        };

        return action.asMenuItem();
    }

    /**
     * Creates and returns the menu item for a image viewer on SimCockpit.
     */
    private JMenuItem createImageToolItem() {
        final IActionRegistry registry = toolContext.getActionRegistry();
        AbstractDecisiveAction action = new AbstractDecisiveAction("SimCockpitImageTool.open") {
            public void actionPerformed(ActionEvent e) {
                registry.getAction("SimCockpitImageTool.open")
                        .withArguments(new Object[]{new Integer(popupX), new Integer(popupY)})
                        .actionPerformed(e);
            }
        };

        return action.asMenuItem();
    }

    /**
     * Creates and returns the menu item for a slider manipulation.
     */
    private JMenuItem createAddSliderManipItem() {
        final IActionRegistry registry = toolContext.getActionRegistry();
        AbstractDecisiveAction action = new AbstractDecisiveAction("SimCockpitPopup.AddSliderManip") {
            public void actionPerformed(ActionEvent e) {
                registry.getAction("ManipulationChooserTool.openAddSlider")
                        .withArguments(new Object[]{new Integer(popupX), new Integer(popupY)})
                        .actionPerformed(e);
            }
        };

        return action.asMenuItem();
    }

    /**
     * Creates and returns the menu item for a chart manipulation.
     */
    private JMenuItem createAddChartManipItem() {
        final IActionRegistry registry = toolContext.getActionRegistry();
        AbstractDecisiveAction action = new AbstractDecisiveAction("SimCockpitPopup.AddChartManip") {
            public void actionPerformed(ActionEvent e) {
                registry.getAction("ManipulationChooserTool.openAddGraph")
                        .withArguments(new Object[]{new Integer(popupX), new Integer(popupY)})
                        .actionPerformed(e);
            }
        };

        return action.asMenuItem();
    }

    /**
     * Creates and returns the menu item for a parameter list manipulation.
     */
    private JMenuItem createAddParamListManipItem() {
        final IActionRegistry registry = toolContext.getActionRegistry();
        AbstractDecisiveAction action = new AbstractDecisiveAction("SimCockpitPopup.AddParamListManip") {
            public void actionPerformed(ActionEvent e) {
                registry.getAction("ManipulationChooserTool.openAddParamListManip")
                        .withArguments(new Object[]{new Integer(popupX), new Integer(popupY)})
                        .actionPerformed(e);
            }
        };

        return action.asMenuItem();
    }


    /**
     * Creates and returns the menu item for exporting the current cockpit.
     */
    private JMenuItem createSaveAsItem() {
    	// action for exporting the cockpit presentation
        AbstractDecisiveAction action = new AbstractDecisiveAction("SimCockpitPopup.SaveAs") {
        	public void actionPerformed(ActionEvent e) {
        		try {        		
        			// This exports the tool's presentation component, which serves as both of the
        			// dialog's arguments.
        			JComponent presentation = ((SimCockpitToolSpec) toolContext.getMethods().findTool("SimCockpitTool")).getPresentation();
        			ExportUI.exportDialog(presentation, presentation);
        		} catch (IOException ex) {
        			// An IOException is only reported under an error key. Other exceptions from
        			// the dialog are not caught here.
        			LogConfigurator.getErrorHandler().errorMessage("COULDNT.WRITE.FILE");
        		}
        	}};
        // wrap the action in a menu item
        return new DecisiveMenuItem(action);
    }

    /**
     * Creates and returns the menu item for printing the current document.
     */
    private JMenuItem createPrintItem() {
        final IActionRegistry registry = toolContext.getActionRegistry();
        // action for printing
        AbstractDecisiveAction action = new AbstractDecisiveAction("SimCockpitPopup.Print") {

            public void actionPerformed(ActionEvent e) {
                // page settings are left to the default on Mac OS
                PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
                // On Mac OS the attribute set stays empty, so the system print dialog decides
                // copies, paper and orientation. Everywhere else it defaults to one A4 landscape
                // copy.
                if (!System.getProperty("os.name").trim().startsWith("Mac")) {
                    // print one copy
                    aset.add(new Copies(1));
                    // printed paper should be A4, landscape
                    aset.add(MediaSizeName.ISO_A4);
                    aset.add(OrientationRequested.LANDSCAPE);
                }
                String title = "";
                SimCockpitToolSpec tool = (SimCockpitToolSpec) toolContext.getMethods().findTool("SimCockpitTool");
                JComponent comp = tool.getPresentation();
                // with an argument, print the view of the tool's scroll pane instead
                if (getArgument(0) != null) {
                    comp = (JComponent) ((ScrollPaneHost) tool).getScrollPane().getViewport().getView();
                    // The title is HTML with the abstraction's name, the system user name (or
                    // "unknown") and the current time.
                    title = "<html><h1>" + ((AbstractTool) tool).getAbstraction().toString() + "</h1><h2>by " +
                            System.getProperty("user.name", "unknown") + " at " +
                            Calendar.getInstance().getTime().toString() + "</h2></html>";
                } else {
                    title = "<html><h1>" + ((SimCockpit) tool.getAbstraction()).getName() + "</h1><h2>by " +
                            System.getProperty("user.name", "unknown") + " at " +
                            Calendar.getInstance().getTime().toString() + "</h2></html>";
                }
                // A new print action is created on every click from the chosen component, the
                // title and the attributes.
                registry.createAction("FileDialogue.print", comp, title, aset).actionPerformed(e);
            }
        };
        // wrap the action in a menu item
        return action.asMenuItem();
    }

    /**
     * Handles changes in the monteCarloAmount property of the simulation.
     *
     * @param event PropertyChangeEvent
     */
    public void propertyChange(PropertyChangeEvent event) {
        // Only monteCarloAmount changes from a Simulation matter here. Any other property or
        // source is ignored.
        Object source = event.getSource();
        String propertyName = event.getPropertyName();
        if ((source instanceof Simulation) && ("monteCarloAmount".equals(propertyName)))
            updateVisibility((Simulation) source);
    }
}
