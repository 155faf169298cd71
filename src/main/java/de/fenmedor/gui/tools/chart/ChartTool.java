/*
 * Manages chart sheets for simulation results and the actions that create and fill them.
 * initialize registers actions that open a chart for the context subsystem or scenario, zoom a
 * chart panel horizontally, and add curves, plain charts, Monte Carlo trace charts or histogram
 * charts to a sim cockpit. Each action that changes the model works inside an UndoTransaction,
 * which is rolled back on any Throwable and ended in finally. createSheetView turns a Chart or
 * ISimulation into an existing or new sheet through createSheet and getOrCreateSheet, and select
 * refreshes every sheet's curve plot before delegating. chartGroups caches each cockpit chart's
 * first curve group and is rebuilt by update.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.ScrollPaneHost;
import de.fenmedor.gui.tools.diagrams.DiagramControl;
import de.fenmedor.gui.trees.SelectableTreeNode;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.methods.sysdyn.Quantifier;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.undo.ZoomViewUndoableEdit;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JWindow;

import org.jfree.chart.ChartPanel;

public class ChartTool extends AbstractMultiSheetTool implements IChartTool, ScrollPaneHost {
    /**
     * Maps each Chart to its first CurveGroup. It is cleared and refilled by update, which the
     * add-curves and add-chart actions call first, and it is exposed through getChartGroups.
     */
    private final Map chartGroups = new HashMap();

    private Quantifier systemDynamics;

    /**
     * Generates a simulation from the context subsystem and opens it; because createSheetView
     * receives an ISimulation, a new chart is built for it.
     */
    private final IDecisiveAction openSubsystemAction = new AbstractDecisiveAction("ChartTool.openContextSubsystem") {
        @Override
        public void actionPerformed(ActionEvent e) {

            // The transaction is opened before generating so that model changes made during
            // generation can be rolled back; end still runs after a rollback.
            final UndoTransaction transaction = ChartTool.this.contextManager.getProject().getStorage()
                    .createEdit(I18N.get("Undo").getString("UndoableEdit.openContextSubsystem"), true);
            try {

                final ISimulation sim = ChartTool.this.contextManager.getSubsystem().generateSimulation();

                ChartTool.this.createSheetView(sim);
            } catch (final Throwable t) {
                transaction.rollback(t, "ChartTool.openContextSubsystem");
            } finally {
                transaction.end();
            }

        }
    };

    /**
     * Opens the chart that lookup finds for the context scenario: a Chart ancestor, or else the
     * scenario's first chart. With no chart at all, nothing is opened.
     */
    private final IDecisiveAction openScenarioAction = new AbstractDecisiveAction("ChartTool.openContextScenario") {
        @Override
        public void actionPerformed(ActionEvent e) {

            final Scenario scen = ChartTool.this.contextManager.getScenario();

            final UndoTransaction transaction = scen.getStorage().createEdit(
                    I18N.get("Undo").getString("UndoableEdit.openContextScenario"), true);
            try {

                final Object o = ChartTool.this.lookup(scen);
                if (o != null) {
                    ChartTool.this.createSheetView(o);
                }
            } catch (final Throwable t) {
                transaction.rollback(t, "ChartTool.openContextScenario");
            } finally {
                transaction.end();
            }

        }
    };

    /**
     * Menu listing every cockpit chart; it is disabled while the "Simulation" workstep is active,
     * and its items are rebuilt from buildChartMenuItems.
     */
    private final IDecisiveAction chartsAction = new DecisiveMenu("ChartTool.charts") {
        @Override
        public void refresh() {
            setEnabled(!ChartTool.this.contextManager.hasWorkstep("Simulation"));
        }

        @Override
        public List buildItems(Object[] context) {
            return ChartTool.this.buildChartMenuItems();
        }
    };

    /**
     * Parameters arrive as action values: "zoomPoint", "chartPanel" and "isZoomIn". Only the x
     * coordinate is used, so zooming is horizontal only.
     */
    private final IDecisiveAction zoomAction = new AbstractDecisiveAction("ChartTool.zoomInOut") {
        @Override
        public void actionPerformed(ActionEvent event) {
            Point2D p = (Point2D) this.getValue("zoomPoint");
            ChartPanel panel = (ChartPanel) this.getValue("chartPanel");
            // isZoomIn must be set even when no point is given, because it is unboxed before the
            // null check.
            boolean zoomIn = ((Boolean) this.getValue("isZoomIn")).booleanValue();
            if (p != null) {
                if (zoomIn)
                    panel.zoomInHorizontal(p.getX());
                else
                    panel.zoomOutHorizontal((p.getX()));

                // The edit is posted only after the zoom has been applied, recording the panel,
                // the direction and the x position.
                ZoomViewUndoableEdit newEdit = new ZoomViewUndoableEdit(panel, zoomIn, p.getX());
                ChartTool.this.screenState.postUndoableEdit(newEdit);
            }
        }
    };

    /**
     * Arguments: 0 is a list of SelectableTreeNode whose user objects are Curves, 1 is the target
     * CurveGroup, and 2 is an optional SimCockpit. The group's refs are made to match the
     * selection, except that curves whose parent is a Chart are kept.
     */
    private final IDecisiveAction addCurvesAction = new AbstractDecisiveAction("ChartTool.addCurves") {
        @Override
        public void actionPerformed(ActionEvent event) {
            // Runs even when the arguments are missing and the action then returns early.
            ChartTool.this.update();

            final List refs = (List) this.getArgument(0);
            final CurveGroup g = (CurveGroup) this.getArgument(1);
            final SimCockpit simCockpit = (SimCockpit) this.getArgument(2);

            if (refs == null || g == null) {
                return;
            }

            final UndoTransaction transaction = g.getStorage().createEdit(
                    I18N.get("Undo").getString("UndoableEdit.addCurves"), true);

            try {
                // A missing cockpit is only logged, and the curves are still updated.
                if (simCockpit != null) {
                    ((AbstractMultiSheetTool) ChartTool.this.componentFactory.findTool("SimCockpitTool")).createSheetView(simCockpit);
                } else {
                    ChartTool.this.logger.log(Level.INFO, "ChartTool.ADD_CURVES_ACTION, no simcockpit found");
                }

                // Adding comes before removing. Example: refs {A,B} and selection {B,C} become
                // {A,B,C} after adding, then {B,C} once A is removed, unless A's parent is a
                // Chart.
                addRefsToGroup(g, refs);

                removeStaleRefs(g, refs);

            } catch (final Throwable t) {
                transaction.rollback(t, "UndoableEdit.addCurves");
            } finally {
                transaction.end();
            }

        }

        // Curves already referenced by the group are skipped, and the dataset-changed event is
        // fired once after the loop.
        private void addRefsToGroup(final CurveGroup g, final List refs) {
            final List oldRefs = g.getRefs();
            for (Iterator it = refs.iterator(); it.hasNext();) {
                final SelectableTreeNode node = (SelectableTreeNode) it.next();
                final Curve curve = (Curve) node.getUserObject();
                if (!oldRefs.contains(curve)) {
                    g.addRefs(curve);
                }
            }

            g.fireDatasetChanged();
        }

        /**
         * removes stale (old) refs from this curve group
         * 
         * @param g
         *            the curve group
         * @param refs
         *            the list of nodes (selected refs)
         */
        private void removeStaleRefs(final CurveGroup g, final List refs) {
            /*
             * for removing refs to stale elements (or deselected refs)
             */
            final List oldRefs = g.getRefs();
            // Collects the selected curves so membership can be tested against the group's current
            // refs.
            final List updatedCurves = new ArrayList();
            for (final Iterator it = refs.iterator(); it.hasNext();) {
                final SelectableTreeNode node = (SelectableTreeNode) it.next();
                updatedCurves.add(node.getUserObject());
            }

            // Candidates are gathered first and removed afterwards, so removeRefs does not run
            // while the group's refs are being iterated.
            final List oldCurvesNotYetInChart = new ArrayList();
            for (final Iterator iter = oldRefs.iterator(); iter.hasNext();) {
                final Curve curve = (Curve) iter.next();
                /*
                 * Curves whose parent is a chart are kept even if they are not
                 * among the selected refs.
                 */
                if (!(curve.getParentElement() instanceof Chart)
                        && !updatedCurves.contains(curve)) {
                    oldCurvesNotYetInChart.add(curve);
                }
            }

            for (final Iterator it = oldCurvesNotYetInChart.iterator(); it
                    .hasNext();) {
                final Curve c = (Curve) it.next();
                g.removeRefs(c);
            }
        }

    };


    /**
     * Arguments: 0 is the selected curve nodes, 1 and 2 are the x and y positions, and 3 is the
     * target SimCockpit. A null or empty selection returns before any transaction is opened.
     */
    private final IDecisiveAction addChartAction = new AbstractDecisiveAction("ChartTool.addChart") {
        @Override
        public void actionPerformed(ActionEvent event) {
            ChartTool.this.update();

            final List refs = (List) this.getArgument(0);
            final SimCockpit simCockpit = (SimCockpit) this.getArgument(3);

            if (refs == null || refs.size() <= 0) {
                return;
            }

            final SelectableTreeNode node = (SelectableTreeNode) refs.get(0);
            final Chart c = new Chart();
            final Curve curve = (Curve) node.getUserObject();

            // The transaction uses the storage of the first selected curve.
            final UndoTransaction transaction = curve.getStorage().createEdit(
                    I18N.get("Undo").getString("UndoableEdit.addChart"), true);

            try {
                final CurveGroup group = new CurveGroup(); 
                c.addElement(group);

                // Assumes the scenario holds at least one Simulation; otherwise get(0) throws and
                // the transaction is aborted. The chart refers to it before the cockpit shows it.
                final Simulation simulation = (Simulation) ChartTool.this.contextManager.getScenario().getElementsByClass(
                        Simulation.class).get(0);
                // Assumes the scenario holds at least one Simulation. If it holds none, get(0)
                // throws inside the try and the transaction is rolled back.
                c.setRef(simulation);

                // The new chart is inserted at the cockpit's first Chart position. A null cockpit
                // throws here, which rolls the transaction back.
                simCockpit.addElement(simCockpit.getFirstPositionOfClass(Chart.class), c);

                ((AbstractMultiSheetTool) ChartTool.this.componentFactory.findTool("SimCockpitTool")).createSheetView(simCockpit);

                // The selected curves are added only after the cockpit view has been opened.
                for (final Iterator it = refs.iterator(); it.hasNext();) {
                    final SelectableTreeNode n = (SelectableTreeNode) it.next();
                    final Curve ref = (Curve) n.getUserObject();
                    group.addRefs(ref);
                }

                group.fireDatasetChanged();

                // Positions are stored as chart properties exactly as passed.
                c.setProperty("xpos", this.getArgument(1));
                c.setProperty("ypos", this.getArgument(2));
                // The type is unset, so getOrCreateSheet registers a plain ChartControl and
                // selects it.
                ChartTool.this.getOrCreateSheet(c);

            } catch (final Throwable t) {
                transaction.rollback(t, "UndoableEdit.showCurve_{0}");
            } finally {
                transaction.end();
            }
        }

    };

    /**
     * Builds a one-curve chart typed "mcTracesChartType" from argument 0, with positions in
     * arguments 1 and 2 and the cockpit in argument 3. getOrCreateSheet treats this type like an
     * ordinary chart.
     */
    private final IDecisiveAction addMcTracesAction = new AbstractDecisiveAction("ChartTool.addMcTraces") {


        @Override
        public void actionPerformed(final ActionEvent event) {
           final SelectableTreeNode node = (SelectableTreeNode) this.getArgument(0);
           final SimCockpit simCockpit = (SimCockpit) this.getArgument(3);

            if (node != null) {
                final Chart c = new Chart();
                c.setType("mcTracesChartType");

                final Curve curve = (Curve) node.getUserObject();
                final UndoTransaction transaction = curve.getStorage().createEdit(
                        I18N.get("Undo").getString("UndoableEdit.addMcTracesChart"), true);

                try {
                    final CurveGroup group = new CurveGroup();
                    c.addElement(group);
                    // Unlike addChartAction, the curve is added before the chart enters the
                    // cockpit, and the simulation ref is set after the cockpit view opens. No
                    // update call is made first.
                    group.addRefs(curve);
                    group.fireDatasetChanged();

                    simCockpit.addElement(simCockpit.getFirstPositionOfClass(Chart.class), c);

                    ((AbstractMultiSheetTool) ChartTool.this.componentFactory
                                                                                  .findTool("SimCockpitTool")).createSheetView(simCockpit);

                    final Simulation simulation =
                            (Simulation) ChartTool.this.contextManager.getScenario().getElementsByClass(Simulation.class).get(0);
                    c.setRef(simulation);

                    c.setProperty("xpos", this.getArgument(1));
                    c.setProperty("ypos", this.getArgument(2));
                    ChartTool.this.getOrCreateSheet(c);

                } catch (final Throwable t) {
                    transaction.rollback(t, "UndoableEdit.showCurve_{0}");
                } finally {
                    transaction.end();
                }
            }
        }
    };

    /**
     * Same steps as the trace chart, but typed "histogramChartType", so getOrCreateSheet creates a
     * HistogramChartControl for it.
     */
    private final IDecisiveAction addMcHistogramAction = new AbstractDecisiveAction("ChartTool.addMcHistogram") {

        @Override
        public void actionPerformed(final ActionEvent event) {
           final SelectableTreeNode node = (SelectableTreeNode) this.getArgument(0);
            final SimCockpit simCockpit = (SimCockpit) this.getArgument(3);

            if (node != null) {
                final Chart c = new Chart();
                c.setType("histogramChartType");

                final Curve curve = (Curve) node.getUserObject();
                final UndoTransaction transaction = curve.getStorage().createEdit(
                        I18N.get("Undo").getString("UndoableEdit.addHistogramChart"), true);

                try {
                    final CurveGroup group = new CurveGroup();
                    c.addElement(group);
                    group.addRefs(curve);
                    group.fireDatasetChanged();

                    simCockpit.addElement(simCockpit.getFirstPositionOfClass(Chart.class), c);

                    ((AbstractMultiSheetTool) ChartTool.this.componentFactory
                                                                                  .findTool("SimCockpitTool")).createSheetView(simCockpit);
                    final Simulation simulation =
                            (Simulation) ChartTool.this.contextManager.getScenario().getElementsByClass(Simulation.class).get(0);
                    c.setRef(simulation);

                    c.setProperty("xpos", this.getArgument(1));
                    c.setProperty("ypos", this.getArgument(2));
                    ChartTool.this.getOrCreateSheet(c);

                } catch (final Throwable t) {
                    transaction.rollback(t, "UndoableEdit.showCurve_{0}");
                } finally {
                    transaction.end();
                }
            }
        }
    };

    private DiagramControl diagramControl;

    private JWindow window;

    /**
     * Maps each chart of the scenario's sim cockpits to its first curve group.
     */
    public void update() {
        // Every chart must hold at least one CurveGroup, otherwise get(0) throws. The map is
        // cleared only after the charts have been collected.
        final List list = this.collectCharts();
        this.chartGroups.clear();
        for (final Iterator it = list.iterator(); it.hasNext();) {
            final Chart chart = (Chart) it.next();
            this.chartGroups.put(chart, chart.getElementsByClass(CurveGroup.class).get(0));
        }

    }

    /**
     * @return the charts of all sim cockpits in the scenario
     */
    private List collectCharts() {
        final List list = new ArrayList();
        final List simCockpits = this.contextManager.getScenario().getElementsByClass(SimCockpit.class);
        for (final Iterator iter = simCockpits.iterator(); iter.hasNext();) {
            final SimCockpit simCockpit = (SimCockpit) iter.next();
            list.addAll(simCockpit.getElementsByClass(Chart.class));
        }

        return list;
    }

    @Override
    public void initialize() {
        super.initialize();
        // super.initialize runs first, then the component lookup, and then every action is
        // registered.
        systemDynamics = (Quantifier) this.componentFactory.findComponent("SystemDynamics");

        actionRegistry.registerAction(openSubsystemAction);
        actionRegistry.registerAction(openScenarioAction);
        actionRegistry.registerAction(chartsAction);
        actionRegistry.registerAction(zoomAction);
        actionRegistry.registerAction(addCurvesAction);
        actionRegistry.registerAction(addChartAction);
        actionRegistry.registerAction(addMcTracesAction);
        actionRegistry.registerAction(addMcHistogramAction);

        // The diagram control's presentation becomes the content pane of a window built here.
        diagramControl = new DiagramControl(this, null, screenState);
        window = new JWindow();
        window.setContentPane(diagramControl.getPresentation());
    }

    /**
     * Builds the chart menu items (one for each chart)
     * 
     * @return List the menu entries
     */
    protected List buildChartMenuItems() {
        // Collects the cockpit charts the same way collectCharts does. With no charts, the menu
        // gets a single message entry instead of actions.
        final List items = new ArrayList();

        final List simCockpits = this.contextManager.getScenario().getElementsByClass(SimCockpit.class);
        final List charts = new ArrayList();
        for (final Iterator it = simCockpits.iterator(); it.hasNext();) {
            final SimCockpit simCockpit = (SimCockpit) it.next();
            charts.addAll(simCockpit.getElementsByClass(Chart.class));
        }

        items.clear();

        final Iterator it2 = charts.iterator();
        if (it2.hasNext()) {
            while (it2.hasNext()) {
                final Chart chart = (Chart) it2.next();

                // Each action captures its own chart. Only when switching to the "Simulation"
                // workstep succeeds is the chart added to the screen state.
                final AbstractDecisiveAction act = new AbstractDecisiveAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (ChartTool.this.contextManager.setWorkstep("Simulation")) {

                            ChartTool.this.screenState.addModelElement(chart);
                        }
                    }
                };

                // The menu label is the chart's name.
                act.setName(chart.getName());
                items.add(act);
            }
        } else {
            items.add(new DecisiveMenuItem(I18N.get("GUI")
                    .getString("ChartTool.no_charts_found_message")));
        }

        return items;
    }



    /*
     * (non-Javadoc)
     * 
     * @see de.fenmedor.gui.tools.AbstractSheetTool#createSheetView(java.lang.Object)
     */
    @Override
    public ISheet createSheetView(final Object obj) {
        ISheet sheet = null;

        // Only charts and simulations are handled; any other object returns null and leaves the
        // current sheet unchanged. A simulation gets a new chart.
        if (obj instanceof Chart || obj instanceof ISimulation) {

            // For a Chart argument the simulation is also resolved through lookup and the chart's
            // ref, but it is only used when no chart was given.
            Chart chart = obj instanceof Chart ? (Chart) obj : null;

            final ISimulation simulation = obj instanceof ISimulation ? (ISimulation) obj
                    : this.getSimulation(obj);
            final Scenario ctxScen = this.contextManager.getScenario();

            // A new chart is created only when a simulation was passed in.
            if (chart == null && simulation != null) {
                this.logger.log(Level.FINE, "no chart found for simulation {0}", simulation);
                chart = ChartUtilities.createChart(ctxScen, simulation);
            }


            if (chart != null) {
                ISheet sheet0 = null;

                // An existing sheet is reused only when its abstraction is the identical chart
                // object; otherwise createSheet builds one.
                final ISheet[] sheets = this.getSheets();
                for (int i = 0; i < sheets.length; i++) {
                    if (chart == sheets[i].getAbstraction()) {
                        sheet0 = sheets[i];
                        break;
                    }
                }

                if (sheet0 != null) {
                    sheet = sheet0;
                } else {
                    sheet = createSheet(chart);
                }
            } else {
                // Reached only when ChartUtilities.createChart returned null for the simulation.
                LogConfigurator.getErrorHandler().systemError("ChartTool.open.dont.know.what.to.do.with.{0}.{1}",
                        new Object[] { obj.getClass().getName(), obj }, null);
            }

            this.logger.log(Level.FINE, "activateSheet, chart : {0}", chart);
            // currentSheet is overwritten even when sheet is null after the error above.
            this.currentSheet = sheet;
        }
        return sheet;
    }

    /**
     * overrides createSheet() in case a sheet doesn't exist yet, for the
     * requested object.
     *
     * @param abstraction the chart to show
     * @return ISheet
     */
    @Override
    public ISheet createSheet(final Object abstraction) {
        // getOrCreateSheet may return an already registered sheet. A chart without storage gets
        // the project's storage attached.
        final IChartControl sheet = (IChartControl) this.getOrCreateSheet(abstraction);

        if (sheet != null) {
            final Chart chart = (Chart) sheet.getAbstraction();

            if (chart.getStorage() == null) {
                this.logger.fine("Chart without IStorage !");
                chart.setStorage(this.contextManager.getProject().getStorage());
            }
        }
        return sheet;
    }

    /**
     * Returns the registered sheet for the abstraction. If there is none and the abstraction is a
     * Chart, a control is built (a histogram control only for "histogramChartType"), registered,
     * given its chart and selected. For any other object with no sheet, it returns null.
     */
    public ISheet getOrCreateSheet(final Object abstraction) {
        ISheet sheet = findSheet(abstraction);

        if (sheet == null && abstraction instanceof Chart) {
            final Chart chart = (Chart) abstraction;
            if ("histogramChartType".equals(chart.getType())) {
                sheet  = new HistogramChartControl(this, screenState);
            } else {
                sheet = new ChartControl(this, screenState);
            }

            sheets.add(sheet);
            sheet.setAbstraction(chart);

            select(abstraction);
        }

        return sheet;
    }

    /**
     * Builds a control that is never added to sheets. The histogram control is updated directly
     * here because it is not among the registered sheets.
     */
    private ISheet createUnregisteredSheet(final Object abstraction) {
        final Chart c = (Chart) abstraction;

       ISheet sheet = null;

        if (abstraction instanceof Chart && "histogramChartType".equals(((Chart) abstraction).getType())) {
            sheet = new HistogramChartControl(this, screenState);
            sheet.setAbstraction(c);
            ((HistogramChartControl) sheet).updateCurvePlot();
        } else {
            sheet = new ChartControl(this, screenState);
            sheet.setAbstraction(c);
        }

        select(abstraction);

        return sheet;
    }

    private ISimulation getSimulation(final Object abstraction) {
        // Returns null when no chart is found; otherwise it returns the chart's ref cast to
        // ISimulation.
        final Chart chart = (Chart) this.lookup(abstraction);
        ISimulation sim = null;

        if (chart != null) {
            sim = (ISimulation) chart.getRef();
        }

        return sim;
    }

    /**
     * Looks for the chart to an underlying active bean.<br>
     * For an element this is its chart ancestor; if it has none, the first
     * chart of the scenario is used.<br>
     *
     * @param abstraction
     *            The behind-the-scene (abstract) object
     * @return the chart, or null if none was found
     */
    @Override
    public Object lookup(final Object abstraction) {
        // Non-Element2 arguments always yield null.
        Chart chart = null;

        if (abstraction instanceof Element2) {
            chart = (Chart) ((Element2) abstraction).getAncestorByClass(Chart.class);

            if (chart == null) {
                final List chartList = this.contextManager.getScenario().getElementsByClass(Chart.class);
                if (!chartList.isEmpty()) {
                    chart = (Chart) chartList.get(0);
                }
            }
        }

        return chart;
    }

    public Map getChartGroups() {
        return this.chartGroups;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.fenmedor.gui.tools.AbstractMultiSheetTool#select(java.lang.Object)
     */
    @Override
    public void select(Object object) {

        // Every registered sheet must be an IChartControl, and all plots are refreshed before the
        // superclass selects the object.
        final ISheet[] sheets = getSheets();
        for (int i = 0; i < sheets.length; i++) {
            final IChartControl chartSheet = (IChartControl) sheets[i];
            chartSheet.updateCurvePlot();
        }

        super.select(object);
    }

    public void showAt(final Element2 abstractObject, final String fileName, final String shortName,
            int width, int height) {

        final Chart p = (Chart) abstractObject;
        // The export uses an unregistered sheet, so the tool's sheet list is not changed.
        final JComponent presentation = ((ChartControl) this.createUnregisteredSheet(p)).getPresentation();

        boolean tmpFrame = false;
        JFrame frame = null;

        // a presentation without parent is shown in a temporary frame for the export
        if (presentation.getParent() == null) {
            tmpFrame = true;
            // The temporary frame is sized from the chart's own width and height, while the export
            // size comes from the width and height parameters.
            int w = p.getWidth();
            int h = p.getHeight();

            frame = new JFrame();
            frame.setSize(w, h);
            frame.setContentPane(presentation);

            frame.setVisible(true);
        }

        try {
            GuiUtilities.exportImage(presentation, fileName, shortName, width,
                    height);
        } catch (final IOException e) {
            // An export failure is only printed, and the temporary frame is still taken down
            // afterwards.
            e.printStackTrace();
        }

        // The frame exists only in the temporary case, so it is torn down only when tmpFrame is
        // set.
        if (tmpFrame) {
            frame.remove(presentation);
            frame.setVisible(false);
            frame.dispose();
        }
    }

    public JScrollPane getScrollPane() {
        // Assumes the active sheet is a non-null IChartControl. Each call wraps its presentation
        // in a new JScrollPane.
        IChartControl pannel = (IChartControl) getActiveSheet();
        return new JScrollPane(pannel.getPresentation());
    }
}
