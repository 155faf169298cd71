/*
 * Opens and manages table sheets for the Table elements of a simulation cockpit, and registers the
 * actions that build and edit those tables. initialize takes the action registry from the tool's
 * children and registers five actions, so it must run before any action is used. A sheet comes
 * from findOrCreateSheet, and createSheet hooks the shared table listener onto its table. That
 * listener opens a sheet once a new table appears and removes a table whose curve group has become
 * empty, refreshing the SimCockpit tool's active sheet each time. The add-curve action brings a
 * table's curve group in line with the chosen tree nodes inside one undo transaction, and keeps
 * the table's semicolon-separated width coordinates in step with one name and width pair per
 * curve.
 */
package de.fenmedor.gui.tools.table;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.simcockpit.SimCockpitUtil;
import javax.swing.tree.DefaultMutableTreeNode;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Table;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class TableTool extends AbstractMultiSheetTool implements ITableTool {

    /**
     * Filled by initialize; the change-selected-values action looks up another action through it,
     * so it is null until initialize has run.
     */
    private IActionRegistry actionRegistry;

    @Override
    public void initialize() {
        super.initialize();
        this.actionRegistry = (IActionRegistry) children.get("ActionRegistry");

        this.actionRegistry.registerAction(_addTableAction);
        this.actionRegistry.registerAction(_addCurveAction);
        this.actionRegistry.registerAction(_changeSelectedValuesAction);
        this.actionRegistry.registerAction(_addBoldRowAction);
        this.actionRegistry.registerAction(_removeBoldRowAction);
    }

    /**
     * Curves dropped by the most recent add-curve action; removeCurves clears and refills it on
     * every run, so callers of getRemovedCurves see only that run's curves.
     */
    private final ArrayList removedCurves = new ArrayList();

    protected ArrayList getRemovedCurves() {
        return removedCurves;
    }

    /**
     * Returns the sheet already open for the abstraction. Otherwise a Table gets a new sheet: a
     * TimeStampTableControl when its type is "selectedValuesType" and a TableControl for any other
     * type. Any other object yields null. The new sheet is not hooked to the table listener here;
     * createSheet does that.
     */
    protected ISheet findOrCreateSheet(Object aAbstraction) {
        ISheet outSheet = findSheet(aAbstraction);

        if (outSheet == null) {
            if (aAbstraction instanceof Table) {
                // a table of selected values shows one row per curve
                outSheet = "selectedValuesType".equals(((Table) aAbstraction).getType())
                        ? new TimeStampTableControl(this, screenState) : new TableControl(this, screenState);
                // Listed before it shows the table, so the table listener finds it and opens no second one.
                sheets.add(outSheet);
                outSheet.setAbstraction(aAbstraction);

                // Reported only for a newly created sheet, not when an existing one was found.
                recordChange("added", null, aAbstraction);
            }
        }
        return outSheet;
    }

    @Override
    public ISheet createSheet(Object aAbstraction) {
        // A null result, as for a non-Table abstraction, skips the table setup below.
        TableControl aSheet = (TableControl) findOrCreateSheet(aAbstraction);
        if (aSheet != null) {
            Table aTable = (Table) aSheet.getAbstraction();
            // Lets the table listener react to later property changes of this table.
            aTable.addPropertyChangeListener(_tableListener);
            // A table without storage takes the project's storage, since the add-curve action
            // opens its undo transaction on the table's storage.
            if (aTable.getStorage() == null) {
                logger.fine("Table without IStorage !");
                aTable.setStorage(contextManager.getProject().getStorage());
            }
        }
        return aSheet;
    }

    @Override
    public void setAbstraction(Object aAbstraction) {
        super.setAbstraction(aAbstraction);
        if (aAbstraction instanceof Table) {
            final Table aTable = (Table) aAbstraction;
            // Detaching the listener here means a table that the listener is about to remove sends
            // it no further events.
            aTable.removePropertyChangeListener(_tableListener);
        }
    }

    @Override
    public ISheet createSheetView(Object aAbstraction) {
        // Only Table abstractions get a sheet; for any other object the result is null and
        // currentSheet stays as it was.
        ISheet outSheet = null;

        if (aAbstraction instanceof Table) {
            Table aTable = (Table) aAbstraction;

            if (aTable == null) {
                logger.log(Level.WARNING, "tableTool:activateSheet, table is null");
            }

            if (aTable != null) {
                outSheet = createSheet(aTable);
            } else {
                LogConfigurator.getErrorHandler().systemError("TableTool.open.dont.know.what.to.do.with.{0}.{1}", new Object[]{aAbstraction.getClass().getName(), aAbstraction}, null);
            }

            logger.log(Level.FINE, "activateSheet, chart : {0}", aTable);
            // The sheet just created or found becomes the current sheet.
            currentSheet = outSheet;
        }
        return outSheet;
    }

    /**
     * Shared by every table passed to createSheet; events whose source is not a Table are ignored.
     */
    private final PropertyChangeListener _tableListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            final Object source = evt.getSource();

            if (!(source instanceof Table)) {
                return;
            }

            final Table aTable = (Table) source;

            // A curve group that exists but refers to no curve marks an emptied table. Such a
            // table is detached from this listener, taken out of its parent group if it has one,
            // and the cockpit is redrawn. A table without any curve group goes to the else branch
            // instead.
            if (aTable.getCurveGroup() != null && aTable.getCurveGroup().getRefs().size() == 0) {
                setAbstraction(aTable);
                final Group pe = (Group) aTable.getParentElement();
                if (pe != null) {
                    pe.removeElement(aTable);
                }
                // an empty table is removed, so the SimCockpit has to be refreshed
                componentFactory.findTool("SimCockpitTool").getActiveSheet().refresh(null);
            } else if (findSheet(aTable) == null) {
                // A table that has no sheet yet gets its width coordinates built from its curve
                // group before its sheet is opened.
                CurveGroup aCurveGroup = aTable.getCurveGroup();
                if (aCurveGroup != null) {
                    SimCockpitUtil.buildTableWidthCoords(aTable, aCurveGroup);
                }
                createSheetView(aTable);
                // the SimCockpit does not know yet that this table was added
                componentFactory.findTool("SimCockpitTool").getActiveSheet().refresh(null);
            }
        }
    };

    // addTable -------------------------------------------------------------------------------------------
    private final IDecisiveAction _addTableAction = new DecisiveAction("TableTool.addTable") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Argument 0 holds the selected tree nodes, 1 and 2 the position, 3 the SimCockpit
            // and 4 "Selected_Values" for a table of selected values. Nothing happens without at
            // least one node.
            final List treeNodes = (List) getArgument(0);
            final SimCockpit aSimCockpit = (SimCockpit) getArgument(3);
            if (treeNodes != null && treeNodes.size() > 0) {
                // The first node's curve only supplies the storage for the undo transaction; every
                // node's curve, this one included, is added to the group in the loop below.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) treeNodes.get(0);
                final Curve aCurve = (Curve) node.getUserObject();
                final Table aTable = new Table();
                if ("Selected_Values".equals(getArgument(4))) {
                    aTable.setType("selectedValuesType");
                }

                final UndoTransaction undoTransaction = aCurve.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.addTable"), true);
                try {
                    final CurveGroup aCurveGroup = new CurveGroup();

                    // The curve group is the table's child, which the add-curve action relies on
                    // when it takes the group's parent element as the table.
                    aTable.addElement(aCurveGroup);

                    List simulations = contextManager.getScenario().getElementsByClass(Simulation.class);

                    // The table refers to the first Simulation of the scenario, before the cockpit
                    // shows it. With none, get(0) throws, and the transaction is marked failed.
                    Simulation simulation = (Simulation) simulations.get(0);
                    aTable.setRef(simulation);
                    // The table enters the cockpit at the position the cockpit gives for its first
                    // Table.
                    aSimCockpit.addElement(aSimCockpit.getFirstPositionOfClass(Table.class), aTable);

                    for (Iterator it = treeNodes.iterator(); it.hasNext();) {
                        node = (DefaultMutableTreeNode) it.next();
                        aCurveGroup.addRefs((Curve) node.getUserObject());
                    }
                    // The cockpit shows the table once its curves are in, so its sheet keeps a width for each.
                    ((AbstractMultiSheetTool) componentFactory.findTool("SimCockpitTool")).createSheetView(aSimCockpit);


                    // Arguments 1 and 2 become the xpos and ypos properties only after the cockpit
                    // has shown the table.
                    aTable.setProperty("xpos", getArgument(1));
                    aTable.setProperty("ypos", getArgument(2));

                    // Opens the table's sheet unless one exists already; unlike createSheet, this
                    // attaches no table listener.
                    findOrCreateSheet(aTable);
                } catch (Throwable t) {
                    // Any error or exception inside the transaction rolls it back, and end runs in
                    // every case.
                    undoTransaction.rollback(t, "UndoableEdit.addTable");
                } finally {
                    undoTransaction.end();
                }
            }
        }
    };

    // changeSelectedValues ---------------------------------------------------------------------------------
    // The table's context menu puts "selectedTable" in; the curves whose values the table shows are
    // chosen anew, as for "add curve".
    private final IDecisiveAction _changeSelectedValuesAction = new DecisiveAction("TableTool.changeSelectedValues") {
        @Override
        public void actionPerformed(ActionEvent e) {
            final Table aTable = (Table) getValue("selectedTable");
            // The table's curve group is the only argument passed on, together with the original
            // event.
            actionRegistry.getAction("TableChooserTool.openAddTable").withArguments(new Object[] { aTable.getCurveGroup() }).actionPerformed(e);
        }
    };

    // addBoldRow, removeBoldRow ----------------------------------------------------------------------------
    // The context menu puts "selectedTable" and "selectedRow" in.
    private final IDecisiveAction _addBoldRowAction = new DecisiveAction("TableTool.addBoldRow") {
        // The selected table's sheet must be a TimeStampTableControl, that is, a table of type
        // "selectedValuesType". The row index arrives boxed as an Integer, and true makes that row
        // bold.
        @Override
        public void actionPerformed(ActionEvent e) {
            ((TimeStampTableControl) findSheet(getValue("selectedTable"))).setBoldRow(((Integer) getValue("selectedRow")).intValue(), true);
        }
    };

    /**
     * Same lookup as for addBoldRow, with false to clear the bold row.
     */
    private final IDecisiveAction _removeBoldRowAction = new DecisiveAction("TableTool.removeBoldRow") {
        @Override
        public void actionPerformed(ActionEvent e) {
            ((TimeStampTableControl) findSheet(getValue("selectedTable"))).setBoldRow(((Integer) getValue("selectedRow")).intValue(), false);
        }
    };

    // addCurve -------------------------------------------------------------------------------------------
    private final IDecisiveAction _addCurveAction = new DecisiveAction("TableTool.addCurve") {
        // Argument 0 holds the tree nodes now chosen for the table and argument 1 the table's
        // curve group; if either is null nothing happens. The group's parent element must be the
        // Table.
        @Override
        public void actionPerformed(ActionEvent e) {
            final List treeNodes = (List) getArgument(0);
            final CurveGroup aCurveGroup = (CurveGroup) getArgument(1);
            if (treeNodes != null && aCurveGroup != null) {
                final Table aTable = (Table) aCurveGroup.getParentElement();
                final UndoTransaction undoTransaction = aTable.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.addCurvesToTable"), true);
                try {
                    // Removing before adding leaves the group with the chosen curves. Old curves
                    // that are still chosen keep their place, newly chosen ones are appended, and
                    // each change keeps the width coordinates in step.
                    removeCurves(aCurveGroup, treeNodes);
                    addCurves(aCurveGroup, treeNodes);
                    final TableControl aTableControl = (TableControl) findSheet(aTable);
                    // Only a table with width coordinates refills its sheet's width array before
                    // the refresh.
                    if (aTable.getWidthCoords() != null) {
                        aTableControl.fillWidthCoordsArray();
                    }
                    aTableControl.refresh(aTable);
                } catch (Throwable t) {
                    undoTransaction.rollback(t, "UndoableEdit.addCurvesToTable");
                } finally {
                    undoTransaction.end();
                }
            }
        }

        // Adds each chosen curve the group does not yet refer to. When the table has non-blank
        // width coordinates, it also appends a ";name;width" pair for that curve; blank or null
        // coordinates stay untouched.
        private void addCurves(CurveGroup aCurveGroup, List treeNodes) {
            final List curves = aCurveGroup.getRefs();
            for (Iterator it = treeNodes.iterator(); it.hasNext();) {
                final DefaultMutableTreeNode node = (DefaultMutableTreeNode) it.next();
                final Curve aCurve = (Curve) node.getUserObject();
                if (!curves.contains(aCurve)) {
                    aCurveGroup.addRefs(aCurve);
                    // an added curve gets its own column entry in the width coordinates
                    final Table aTable = (Table) aCurveGroup.getParentElement();
                    String widthCoords = aTable.getWidthCoords();
                    if (widthCoords != null && !"".equals(widthCoords.trim())) {
                        final Factor aFactor = (Factor) (aCurve.getRef()).getParentElement();
                        final ChartData aChartData = (ChartData) aCurve.getRef();

                        final StringBuffer buf = new StringBuffer(widthCoords);

                        boolean isDesiredCurve = false;
                        boolean isExpectedCurve = false;
                        if (aChartData instanceof XYSeries) {
                            XYSeries aXYSeries = (XYSeries) aChartData;
                            String seriesType = aXYSeries.getType();
                            if ("desired".equals(seriesType)) {
                                isDesiredCurve = true;
                            } else if ("expected".equals(seriesType)) {
                                isExpectedCurve = true;
                            }
                        }

                        // The column name is the chart data's display name, or for a desired or
                        // expected XYSeries the factor's display name followed by " [desired]" or
                        // " [expected]".
                        String columnHeader = aChartData.getNameForDisplay();
                        if (isDesiredCurve) {
                            columnHeader = aFactor.getNameForDisplay() + " " + "[desired]";
                        } else if (isExpectedCurve) {
                            columnHeader = aFactor.getNameForDisplay() + " " + "[expected]";
                        }

                        buf.append(";");
                        buf.append(columnHeader);
                        buf.append(";");
                        // The width is seven times the length of the name followed by the factor's
                        // unit in brackets. For example, a curve named "Speed" with unit "km/h"
                        // gives "Speed [km/h]", which is 12 characters, so ";Speed;84" is
                        // appended; the unit itself is not stored in the name.
                        buf.append("" + ((columnHeader + " " + "[" + aFactor.getUnit() + "]").length() * 7));
                        aTable.setWidthCoords(buf.toString());
                    }
                }
            }
        }

        // Takes out of the group every curve that is not among the chosen nodes, and deletes its
        // name and width pair from the table's width coordinates.
        private void removeCurves(CurveGroup aCurveGroup, List treeNodes) {
            final List curves = aCurveGroup.getRefs();
            final List treeNodeCurves = new ArrayList();
            final List diffCurves = new ArrayList();
            for (Iterator it = treeNodes.iterator(); it.hasNext();) {
                final DefaultMutableTreeNode node = (DefaultMutableTreeNode) it.next();
                treeNodeCurves.add(node.getUserObject());
            }
            for (Iterator it = curves.iterator(); it.hasNext();) {
                final Curve aCurve = (Curve) it.next();
                if (!treeNodeCurves.contains(aCurve)) {
                    diffCurves.add(aCurve);
                }
            }
            // always clear the list before reuse
            removedCurves.clear();
            // The curves to drop were collected first, so this loop removes refs without running
            // inside the iteration over them.
            for (Iterator it = diffCurves.iterator(); it.hasNext();) {
                final Curve aCurve = (Curve) it.next();
                removedCurves.add(aCurve);
                aCurveGroup.removeRefs(aCurve);
                final Table aTable = (Table) aCurveGroup.getParentElement();
                String widthCoords = aTable.getWidthCoords();
                if (widthCoords != null && !"".equals(widthCoords.trim())) {
                    // For curves other than desired and expected XY series, the curve's own display
                    // name is the column name to look for.
                    final String columnHeader = "";
                    final Element2 aRef = aCurve.getRef();
                    final Factor aFactor = (Factor) (aRef).getParentElement();
                    String configName = ((ChartData) aRef).getNameForDisplay();
                    if (aRef instanceof XYSeries) {
                        final ChartData aChartData = (ChartData) aCurve.getRef();
                        boolean isDesiredCurve = false;
                        boolean isExpectedCurve = false;
                        XYSeries aXYSeries = (XYSeries) aChartData;
                        String seriesType = aXYSeries.getType();
                        if ("desired".equals(seriesType)) {
                            isDesiredCurve = true;
                        } else if ("expected".equals(seriesType)) {
                            isExpectedCurve = true;
                        }
                        if (isDesiredCurve) {
                            configName = aFactor.getNameForDisplay() + " " + "[desired]";
                        } else if (isExpectedCurve) {
                            configName = aFactor.getNameForDisplay() + " " + "[expected]";
                        }
                    }

                    // Wrapping the string in semicolons lets the first and last names match as
                    // ";name;" too. The extra leading semicolon makes the found index the name's
                    // start in the unwrapped string: in "A;70;Speed;84;B;50", ";Speed;" is found
                    // at 5, where "Speed" begins. lastIndexOf picks the last pair with that name,
                    // and with no match the coordinates stay as they are.
                    final int widthCoordsPos = (";" + widthCoords + ";").lastIndexOf(";" + configName + ";");

                    if (widthCoordsPos >= 0) {
                        final StringBuffer buf = new StringBuffer();
                        final String a0 = widthCoords.substring(0, widthCoordsPos);
                        buf.append(a0);
                        final String a = widthCoords.substring(widthCoordsPos, widthCoords.length());

                        // cut out the "name;width" pair of the removed curve
                        StringTokenizer st = new StringTokenizer(a, ";");
                        int token_count = 0;
                        StringBuffer abb = new StringBuffer();
                        while (st.hasMoreTokens()) {
                            abb.append(st.nextToken());
                            token_count++;
                            if (token_count == 2) {
                                break;
                            }
                            abb.append(";");
                        }

                        // In the example, the kept prefix is "A;70;" and the rest is
                        // "Speed;84;B;50". The pair "Speed;84" is 8 characters, so cpos 9 skips it
                        // and its trailing semicolon, leaving "B;50" and giving "A;70;B;50".
                        int cpos = abb.toString().length() + 1;

                        // When the pair ends the string, nothing follows it to keep.
                        if (a.length() > cpos) {
                            final String b = a.substring(cpos, a.length());
                            buf.append(b);
                        }

                        aTable.setWidthCoords(buf.toString());
                    }
                }
            }
        }
    };
}
