/*
 * Exports a modelling project as HTML pages, a PDF or PostScript document and CSV files. The open
 * action checks the scenario, signature and licence, makes sure the project has an HTMLExport
 * element, turns stored tree nodes back into model elements, and then shows a sheet whose
 * selection tree comes from buildExportTree. The export action checks the destination folder and
 * calls runSimulationExport with the project and HTMLExport that the open action stored in fields.
 * runSimulationExport stores the settings, may run the simulation, and renders element images
 * through other tools. It then applies XSLT templates to SAX events from ModelElementWriter,
 * renders FO with FOP, merges PDFs with iText and writes CSV files.
 */
package de.fenmedor.gui.tools.exporting;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;

import de.fenmedor.AppUtils;
import de.fenmedor.ModelerSettings;
import de.fenmedor.LicenceStatus;
import de.fenmedor.ResourceLoader;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.Actions;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.ScrollPaneHost;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.trees.SelectableTreeNode;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ProjectStorage;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Description;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.HTMLExport;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Path;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Signature;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimSeries;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Table;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;
import de.fenmedor.util.math.MathUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.commons.io.FileUtils;
import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.apache.fop.messaging.MessageHandler;
import org.xml.sax.InputSource;

/**
 * Tool that exports a project to HTML, PDF, PostScript and CSV files.
 */
class ExportTool extends AbstractSingleSheetTool implements ExportTool2 {

    /**
     * Supplies the project file path, which is used to create the sheet control and as the time
     * reference in isImageDirCurrent.
     */
    private ProjectStorage projectFactory;

    /**
     * Source of the current model, scenario, dialog handler and method components; set in
     * initialize, so every action depends on initialize having run.
     */
    private ScreenState2 screenState6;

    /**
     * Confirms creation of a missing export folder and shows the export properties dialog around
     * the sheet.
     */
    private ConfirmDialog dialogHandler;

    /**
     * Renders subsystem images in exportImage; this and the following tool fields are looked up by
     * name in initialize.
     */
    private ScrollPaneHost crossImpactTool;

    /**
     * Renders images for scenarios, boxes and factors.
     */
    private ScrollPaneHost treeTool;

    private ScrollPaneHost pathTool;

    /**
     * Renders diagram images; it is found under the name ExportDiagramTool rather than a general
     * diagram tool.
     */
    private ScrollPaneHost diagramTool;

    private ScrollPaneHost chartTool;

    /**
     * Registry in which the three actions are registered; it is also used to look up the open
     * action, the database action and the simulation run action by key.
     */
    private IActionRegistry actionRegistry;

    /**
     * Set by the open action and read by the export action and copyRelPathImages, so the open
     * action must have run before an export starts from the dialog.
     */
    private Project project;

    /**
     * The project's HTMLExport element, which holds the selection list and the stylesheet name;
     * runSimulationExport overwrites it with the instance it receives.
     */
    private HTMLExport htmlExport;

    /**
     * The same list object as htmlExport's refs while the sheet is open; buildExportTree puts
     * ExportTreeNode wrappers into it in place of selected elements.
     */
    private List refs;

    /**
     * Template paths join a fixed resource folder with a name taken from the GUI bundle, so each
     * language can point to its own template. The static initialiser reads the bundle once, when
     * the class loads.
     */
    private static final String htmlTemplate = "de/fenmedor/resources"
            + I18N
                    .get("GUI").getString("ExportTool.HTMLTemplate");

    private static final String subsystemTemplate = "de/fenmedor/resources"
            + I18N.get("GUI")
                    .getString("ExportTool.HTMLSubsystemTemplate");

    private static final String simresultTemplate = "de/fenmedor/resources"
            + I18N.get("GUI").getString("ExportTool.HTMLSimresultTemplate");

    private static final String foTemplate = "de/fenmedor/resources"
            + I18N.get("GUI").getString("ExportTool.FOTemplate");

    /**
     * Built from the inherited defaultStylesheet path; its string form becomes the stylesheet name
     * when the stored name is blank or ends in project.css.
     */
    private static final File defaultStylesheet2 = new File(defaultStylesheet);

    /**
     * Opens the export sheet after checks that can each end the action early with a user error and
     * no change to the project.
     */
    private final IDecisiveAction openAction = new AbstractDecisiveAction(
            "ExportTool.open") {

        @Override
public void actionPerformed(final ActionEvent evt) {
            // Scenarios with producers or resources are refused before any field is set, so
            // project and htmlExport keep their earlier values.
            if (AggregateUtilities.hasProducersOrResources(screenState6
                    .getModel().getScenario())) {
                LogConfigurator.getErrorHandler().userError(
                        "IDecisiveAction.function_not_valid_for_ProcessModeler", new Object[0]);
                return;
            }
            // Stored in the field so that the export action and copyRelPathImages later use this
            // project.
            project = screenState6.getModel().getProject();
            Signature signature = project.getSignature();
            int worksteps = 0;
            // Any workstep listed in the signature blocks the export. For example, {"a", "b"}
            // gives 2 and is refused, {" "} gives 0 after the blank check, and a null signature
            // gives 0.
            if (signature != null) {
                String[] wsts = signature.getWorksteps();
                worksteps = wsts.length;
                logger.log(Level.FINE,
                        "ExportTool.OPEN_ACTION, length of hidden worksteps = "
                                + worksteps);
                // A signature with a single blank workstep counts as having none.
                if (worksteps == 1 && "".equals(wsts[0].trim())) {
                    worksteps = 0;
                }
            }
            if (worksteps > 0) {
                LogConfigurator.getErrorHandler().userError("ExportTool.noExportPossible", new Object[0]);
                return;
            }

            // A project without an HTMLExport gets one inside an undo transaction named
            // newHTMLExport; on an exception the transaction is aborted with that name, and end
            // runs in every case through finally.
            htmlExport = project.getExchange().getHTMLExport();
            if (htmlExport == null) {
                UndoStorage us = project.getStorage();
                String tName = "newHTMLExport";
                UndoTransaction ut = us.createEdit(tName, true);
                try {
                    htmlExport = new HTMLExport();
                    project.getExchange().addElement(htmlExport);
                } catch (Exception e) {
                    ut.abort(e, tName);
                } finally {
                    ut.end();
                }
            }
            // An empty stylesheet name or one pointing at a project.css is replaced by the default
            // stylesheet; runSimulationExport regenerates the CSS only for names ending in
            // project.css.
            String stylesheetName2 = htmlExport.getStylesheetName().trim();
            // Example: a stored name "C:/x/project.css" is replaced, and runSimulationExport then
            // writes a fresh CSS file to the default location because the new name also ends in
            // project.css.
            if ("".equals(stylesheetName2) || stylesheetName2.endsWith("project.css")) {
                htmlExport.setStylesheetName(defaultStylesheet2.toString());
            }
            refs = htmlExport.getRefs();
            // Tree nodes stored from an earlier session are swapped back for their model elements;
            // iterating a copy keeps the indices stable while refs is changed. Nodes for labels
            // such as subsystem groups are only removed.
            List refs2 = new ArrayList(refs);
            // add appends at the end, so restored elements move behind the entries that were
            // already plain elements; because images are named by list index, this order later
            // decides the image file names. A node whose user object is null stays in the list.
            for (int i1 = 0; i1 < refs2.size(); i1++) {
                Object obj = refs2.get(i1);
                if (obj instanceof ExportTreeNode) {
                    ExportTreeNode node = (ExportTreeNode) obj;
                    Object userObj = node.getUserObject();
                    if (userObj != null && userObj instanceof Element2) {
                        refs.add(userObj);
                        refs.remove(node);
                    } else if (userObj != null) {
                        refs.remove(node);
                    }
                }
            }
            // Writes the cleaned list back before the tree is built; buildExportTree then replaces
            // the selected elements with new nodes again.
            htmlExport.setRefs(refs);
            openExportSheet();

        }

        @Override
public void refresh() {
            // Enables the open action by licence, looking up the context manager on every refresh.
            // Example: a starter licence with 21 calculation elements disables it, 20 leaves it
            // enabled, and any version other than demo or starter enables it.
            ContextManager2 cm = (ContextManager2) children
                    .get("ContextManager");
            Project pro2 = cm.getProject();
            boolean b2 = true;

            // Demo licences never export; starter licences only up to 20 calculation elements.
            if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())) {
                b2 = false;

            } else if (LicenceVersions.starterVersion
                    .equals(LicenceVersions.getVersion())) {
                List factors = ProjectElements.getCalculationElements(pro2);
                logger.log(Level.FINE,
                        "ExportTool:factors size = " + factors.size());
                if (factors.size() > 20) {
                    b2 = false;
                } else {
                    b2 = true;
                }
            }
            setEnabled(b2);
        }
    };

    private IDecisiveAction showAllExportsAction = new DecisiveMenu(
            "ExportTool.showAllExports") {
        @Override
public List buildItems(final Object[] selection) {

            // Menu items: the open action with its key strokes, and, when
            // LicenceStatus.isRestricted returns true, a null entry followed by the
            // OlapExplorerTool.saveToDB action from the registry.
            List result = new ArrayList();
            JMenuItem mi = openAction.asMenuItem();
            Actions.addKeyStrokes(mi, openAction);
            result.add(mi);
            if (LicenceStatus.isRestricted()) {
                IDecisiveAction a = actionRegistry.getAction("OlapExplorerTool.saveToDB");
                result.add(null);
                mi = a.asMenuItem();
                Actions.addKeyStrokes(mi, a);
                result.add(mi);
            }
            return result;

        }

        @Override
public void refresh() {
            // Same licence rule as the open action's refresh, except that the context manager is
            // looked up only for the starter licence.
            boolean b2 = true;
            if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())) {
                b2 = false;

            } else if (LicenceVersions.starterVersion
                    .equals(LicenceVersions.getVersion())) {
                ContextManager2 cm = (ContextManager2) children
                        .get("ContextManager");
                Project pro2 = cm.getProject();
                List factors = ProjectElements.getCalculationElements(pro2);
                logger.log(Level.FINE,
                        "ExportTool:factors size = " + factors.size());
                if (factors.size() > 20) {
                    b2 = false;
                }

            }
            setEnabled(b2);
        }
    };

    public final IDecisiveAction exportAction = new AbstractDecisiveAction(
            "ExportTool.export") {
        @Override
public void actionPerformed(final ActionEvent evt) {
            // Assumes the active sheet is the SheetAdapter that instantiateSheet created, whose
            // control is an ExportControl.
            ExportControl ec = (ExportControl) ((SheetAdapter) getActiveSheet())
                    .getControl();

            // Example: "/home/u/report" gives the directory "/home/u". A name whose only separator
            // is its first character, such as "/report", is kept whole, because index must be
            // greater than 0.
            String destFileName = ec.getFileName(null);
            int index = destFileName.lastIndexOf(File.separator);
            File destFile;
            // Everything before the last separator is taken as the directory; a name without a
            // separator is treated as the directory itself.
            if (index > 0) {
                destFile = new File(destFileName.substring(0, index));
            } else {
                destFile = new File(destFileName);
            }
            if (!destFile.exists()) {// create directory if necessary
                try {
                    // When the user declines or the folder cannot be made, the directory is still
                    // missing, and the existence check below sends the user back to the open
                    // action.
                    if (dialogHandler
                            .confirmYesNo(
                                    I18N.get("GUI")
                                            .getString("ExportControl.noPath"),
                                    I18N.get("GUI").getString(
                                            "ExportControl.noPathTitle"))) {
                        FileUtils.forceMkdir(destFile);
                    }
                } catch (Exception e) {
                }
            }
            if (destFile.exists()) {
                // Uses the project and htmlExport fields set by the open action, with the control
                // as the source of settings.
                runSimulationExport(project, htmlExport, ec);
            } else {
                // Reopens the dialog through the registry so the user can choose another path; a
                // null event is passed.
                actionRegistry.getAction("ExportTool.open")
                        .actionPerformed(null);
            }
        }
    };

    @Override
public void initialize() {
        // The superclass runs first, because the children map read below is available only after
        // it.
        super.initialize();
        screenState6 = (ScreenState2) children.get("Screenstate");
        dialogHandler = screenState6.getDialogHandler();

        projectFactory = (ProjectStorage) children.get("ProjectFactory");

        ComponentLookup cmpFactory = (ComponentLookup) children
                .get("ComponentFactory");

        // Tools are found by name through the ComponentFactory child; exportImage calls showAt on
        // them, so each name must resolve to a ScrollPaneHost.
        diagramTool = (ScrollPaneHost) cmpFactory
                .findTool("ExportDiagramTool");
        chartTool = (ScrollPaneHost) cmpFactory.findTool("ChartTool");
        crossImpactTool = (ScrollPaneHost) cmpFactory
                .findTool("CrossImpactTool");
        treeTool = (ScrollPaneHost) cmpFactory.findTool("TreeTool");
        pathTool = (ScrollPaneHost) cmpFactory.findTool("PathTool");

        actionRegistry = (IActionRegistry) children.get("ActionRegistry");
        // Registration makes the actions reachable by key; the export action later looks up
        // ExportTool.open through this registry.
        actionRegistry.registerAction(openAction);
        actionRegistry.registerAction(exportAction);
        actionRegistry.registerAction(showAllExportsAction);
    }

    /**
     * Builds the selection tree and, as a side effect, replaces each selected element in refs2
     * with its tree node so the sheet shows it as checked.
     */
    private ExportTreeNode buildExportTree(final Project project2, final List refs2) {
        // The root wraps the project; its children are description, scenario, system and
        // simulation, with the loops node appended only when the scenario has paths.
        ExportTreeNode rootNode = new ExportTreeNode(project2);
        // An alias, not a copy, so every replacement below changes the caller's refs list.
        List refs3 = refs2;

        Description desc = project2.getDescription();
        ExportTreeNode descNode = new ExportTreeNode(desc, false);
        replaceElementInList(descNode, desc, refs3);

        // The scenario comes from the screen state's current model, not from project2.
        Scenario scenario = screenState6.getModel().getScenario();
        ExportTreeNode scenarioNode = new ExportTreeNode(scenario, false);
        replaceElementInList(scenarioNode, scenario, refs3);

        // Group nodes carry only a translated label; such nodes have a non-element user object,
        // which the open action removes from refs when it cleans a stored selection.
        ExportTreeNode systemNode = new ExportTreeNode(
                I18N.get("GUI").getString(
                "ExportTool.system"));
        ExportTreeNode loopsNode = new ExportTreeNode(
                I18N.get("GUI").getString(
                "ExportTool.loop"));
        ExportTreeNode useNode, causesNode;
        useNode = new ExportTreeNode(I18N
                .get("GUI").getString("ExportTool.useTree"));
        causesNode = new ExportTreeNode(I18N.get("GUI").getString("ExportTool.causeTree"));

        ExportTreeNode simulationNode = new ExportTreeNode(
                I18N.get("GUI").getString(
                "ExportTool.simulation"));
        ExportTreeNode overviewNode = new ExportTreeNode(
                I18N.get("GUI").getString(
                "ExportTool.simulation_overview"));
        ExportTreeNode chartsNode = new ExportTreeNode(
                I18N.get("GUI").getString(
                "ExportTool.simulation_charts"));
        ExportTreeNode tablesNode = new ExportTreeNode(
                I18N.get("GUI").getString(
                "ExportTool.simulation_tables"));
        rootNode.add(descNode);
        rootNode.add(scenarioNode);
        rootNode.add(systemNode);
        rootNode.add(simulationNode);
        simulationNode.add(overviewNode);
        simulationNode.add(chartsNode);
        simulationNode.add(tablesNode);

        List paths, factors;
        // Paths are gathered here so the loops node can be attached before the subsystem nodes,
        // although its children are added only at the end.
        paths = ProjectQueries.findModelElements(scenario, Path.class);
        if (paths.size() > 0) {
            rootNode.add(loopsNode);
        }
        factors = ProjectQueries.findModelElements(scenario, Factor.class);
        // Use and cause trees are filled below but never attached to the root, so they do not
        // appear in the sheet.
        if (factors.size() > 0) {
            // the use and cause trees are not added to the root node
        }

        // Each simulation cockpit adds its charts to the charts node, its sliders to the overview
        // node and its ordinary tables to the tables node.
        List cockpits = scenario.getElementsByClass(SimCockpit.class);
        if (!cockpits.isEmpty()) {
            List charts, tables;
            for (int i1 = 0; i1 < cockpits.size(); i1++) {
                SimCockpit cockpit = (SimCockpit) cockpits.get(i1);

                charts = cockpit.findElementsByClass(Chart.class);
                for (Iterator ch = charts.iterator(); ch.hasNext();) {
                    Chart chart = (Chart) ch.next();
                    ExportTreeNode chartNode = new ExportTreeNode(chart, false);
                    replaceElementInList(chartNode, chart, refs3);
                    // Example: a histogram chart whose first CurveGroup refers to curves A and B
                    // gets the Chart.histogramType text, ": ", then "A,B". Only the first
                    // CurveGroup is read, and other chart types get no prefix.
                    StringBuffer desc2 = new StringBuffer();
                    String cType = chart.getType();
                    if ("mcTracesChartType".equals(cType)) {
                        desc2.append(I18N.get("Model").getString("Chart.mcTracesType"));
                        desc2.append(": ");
                    } else if ("histogramChartType".equals(cType)) {
                        desc2.append(I18N.get("Model").getString("Chart.histogramType"));
                        desc2.append(": ");
                    }
                    List curveGroups = chart.findElementsByClass(CurveGroup.class);
                    if (!curveGroups.isEmpty()) {
                        CurveGroup curveG = (CurveGroup) curveGroups.get(0);
                        List curves = curveG.getRefs();
                        for (Iterator cr = curves.iterator(); cr.hasNext();) {
                            Curve curve = (Curve) cr.next();
                            ChartData chartData = (ChartData) curve.getRef();
                            desc2.append(chartData.getNameForDisplay());
                            if (cr.hasNext()) {
                                desc2.append(",");
                            }
                        }
                    }
                    chartNode.setDescription(desc2.toString());
                    chartsNode.add(chartNode);
                }
                // Only sliders are offered, searched two levels deep.
                List sliders = cockpit.findElementsByClassAndProperty(InputManip.class, "type",
                                "sliderType", 2);
                for (Iterator sl = sliders.iterator(); sl.hasNext();) {
                    InputManip slider = (InputManip) sl.next();
                    ExportTreeNode slidernode = new ExportTreeNode(slider, false);
                    replaceElementInList(slidernode, slider, refs3);
                    // A slider is described by the name of the element it refers to.
                    slidernode.setDescription(slider.getRef().getName());
                    overviewNode.add(slidernode);
                }

                // Only tables whose type property is ordinaryType are offered, searched two levels
                // deep; runSimulationExport picks out the same type for the table outputs.
                tables = cockpit.findElementsByClassAndProperty(Table.class, "type", "ordinaryType", 2);
                for (Iterator tb = tables.iterator(); tb.hasNext();) {
                    Table table = (Table) tb.next();
                    ExportTreeNode tableNode = new ExportTreeNode(table, false);
                    replaceElementInList(tableNode, table, refs3);
                    // The table description is built like a chart's, as comma-joined display names
                    // from the first CurveGroup, but without a type prefix.
                    StringBuffer desc2 = new StringBuffer();
                    List curveGroups = table.findElementsByClass(CurveGroup.class);
                    if (!curveGroups.isEmpty()) {
                        CurveGroup curveG = (CurveGroup) curveGroups.get(0);
                        List curves = curveG.getRefs();
                        for (Iterator cr = curves.iterator(); cr.hasNext();) {
                            Curve curve = (Curve) cr.next();
                            ChartData chartData = (ChartData) curve.getRef();
                            desc2.append(chartData.getNameForDisplay());
                            if (cr.hasNext()) {
                                desc2.append(",");
                            }
                        }
                    }
                    tableNode.setDescription(desc2.toString());
                    tablesNode.add(tableNode);
                }
            }
        }

        // Each subsystem gets a label node with three children: its diagram, a table node wrapping
        // the subsystem, and a matrix node that has a label as its user object.
        List subs = scenario.findElementsByClass(Subsystem.class);
        for (int i1 = 0; i1 < subs.size(); i1++) {
            Subsystem sub = (Subsystem) subs.get(i1);
            Diagram diagram = EditingUtilities
                     .findDiagram(sub);
            ExportTreeNode subNode = new ExportTreeNode(sub.toString());
            subNode.setExpanded(true);
            ExportTreeNode diagramNode = new ExportTreeNode(diagram, false);
            replaceElementInList(diagramNode, diagram, refs3);
            diagramNode.setExpanded(false);
            subNode.add(diagramNode);

            ExportTreeNode tableNode = new ExportTreeNode(sub, false);
            // The table and matrix entries both stand for the same subsystem in refs, and
            // replaceTableOrMatrixElement tells them apart by the HTMLExport marker that precedes
            // the matrix entry.
            replaceTableOrMatrixElement(tableNode, sub, "table", refs3);
            tableNode.setExpanded(false);
            subNode.add(tableNode);

            ExportTreeNode matrixNode = new ExportTreeNode(I18N.get("GUI").getString("ExportTool.matrix"), false);
            replaceTableOrMatrixElement(matrixNode, sub, "matrix", refs3);
            matrixNode.setExpanded(false);
            subNode.add(matrixNode);
            systemNode.add(subNode);

            List diaBoxes, factorsOfSub;
            // The factors of the subsystem and the boxes of its diagram feed the use and cause
            // trees, which are filled here but not attached to the root.
            factorsOfSub = sub.getElementsByClass(Factor.class);
            diaBoxes = diagram.getElementsByClass(Box.class);
            if (factorsOfSub.size() > 0) {
                ExportTreeNode useNode_sub, causesNode_sub;
                useNode_sub = new ExportTreeNode(sub.toString());
                causesNode_sub = new ExportTreeNode(sub.toString());
                useNode.add(useNode_sub);
                causesNode.add(causesNode_sub);

                for (int f1 = 0; f1 < factorsOfSub.size(); f1++) {
                    Factor fact = (Factor) factorsOfSub.get(f1);
                    ExportTreeNode factNode = new ExportTreeNode(fact, false);
                    replaceElementInList(factNode, fact, refs3);
                    useNode_sub.add(factNode);
                    Box box;
                    // Each factor is linked to the first non-ghost box that refers to it in the
                    // subsystem diagram.
                    for (int b1 = 0; b1 < diaBoxes.size(); b1++) {
                        box = (Box) diaBoxes.get(b1);
                        ExportTreeNode boxNode;
                        if (box.getRef().equals(fact) && !box.getGhost()) {
                            boxNode = new ExportTreeNode(box, false);
                            replaceElementInList(boxNode, box, refs3);
                            causesNode_sub.add(boxNode);
                            break;
                        }
                    }
                }
            }
        }

        // Loop nodes are added last, under the loops node that was attached only if paths exist.
        for (int p1 = 0; p1 < paths.size(); p1++) {
            Path path = (Path) paths.get(p1);
            ExportTreeNode pathNode = new ExportTreeNode(path, false);
            replaceElementInList(pathNode, path, refs3);
            loopsNode.add(pathNode);
        }

        return rootNode;
    }

    /**
     * Images are named after their index in refs2, so the order of the list decides the file names
     * the templates link to. An HTMLExport entry is only a marker before a subsystem and is
     * skipped together with the next index check; if it is the last entry, get throws.
     */
    private void exportElementImages(final List refs2, final String imagesDir) {
        Element2 elem;
        Element2 node;
        int rx = 0;
        // j indexes the list as it is after the selection step, so each image is named by the
        // position of its element, for example 0.jpg for the first entry.
        for (int j = 0; j < refs2.size(); j++) {
            elem = (Element2) refs2.get(j);
            if (elem instanceof HTMLExport) { // there are no images included
                // for htmlexports
                j = j + 1;
                elem = (Element2) refs2.get(j);
            }
            if (elem instanceof Scenario
                    || elem instanceof Diagram || elem instanceof Path
                    || elem instanceof Factor
                    || elem instanceof Box
                    || elem instanceof Chart
                    || elem instanceof Subsystem) {
                // Example: a subsystem at indices 3 and 5 (as table and as matrix) counts selected
                // = 2; at j = 3 rx becomes 1 and nothing is written, and at j = 5 rx reaches 2, so
                // the image is 5.jpg.
                if ((elem instanceof Subsystem)) {
                    rx++;
                    // the image is written once the last occurrence of the subsystem is reached
                    int selected = 0;
                    for (int it1 = 0; it1 < refs2.size(); it1++) {
                        node = (Element2) refs2.get(it1);
                        if (node == elem) {
                            selected++;
                        }
                    }
                    if (rx == selected) {
                        exportImage(elem, imagesDir, j);
                        rx = 0;
                    }
                } else {
                    exportImage(elem, imagesDir, j);
                }
            }
        }
    }

    private void transformProjectToXml(final Project pro,
            final String destPrjFile, final String cssFile,
            final String[][] parameters) throws TransformerFactoryConfigurationError,
            TransformerException {
        checkInitialized();
        // The template is loaded from the classpath by resource name; despite the parameter name,
        // it is an XSLT stylesheet.
        InputStream is = ResourceLoader.getResourceStream(cssFile);
        StreamSource xslt = new StreamSource(is);
        ModelElementWriter elementWriter = new ModelElementWriter(pro, false);
        // ModelElementWriter acts as the SAX reader, so the project is streamed as events into the
        // transformer and no XML file is written in between; the flag false sets its mode for the
        // FO output.
        SAXSource source = new SAXSource(elementWriter, new InputSource());
        StreamResult xmlResult = new StreamResult(destPrjFile);
        Transformer transformer = TransformerFactory.newInstance()
                .newTransformer(xslt);
        if (parameters != null) {
            // parameters holds names in row 0 and values in row 1, matched by column. Example:
            // {{"a", "b"}, {"1", "2"}} sets a=1 and b=2, and a shorter row 1 makes the loop fail.
            for (int i1 = 0; i1 < parameters[0].length; i1++) {
                transformer.setParameter(parameters[0][i1],
                        parameters[1][i1]);
            }
        }
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Asks the XSLT processor for an indent of two spaces through the Xalan output property,
        // in addition to standard indenting.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                "2");
        transformer.transform(source, xmlResult);
    }

    private void transformXmlToProject(final Project pro, final String destPrjFile,
            final String cssFile, final String[][] parameters)
            throws TransformerFactoryConfigurationError, TransformerException {
        checkInitialized();

        // The same pipeline as transformProjectToXml, but the writer is created with true; the
        // HTML main, subsystem and simulation-result pages use it.
        ModelElementWriter elementWriter = new ModelElementWriter(pro, true);
        InputStream is = ResourceLoader.getResourceStream(cssFile);
        SAXSource source = new SAXSource(elementWriter, new InputSource());
        StreamSource xslt = new StreamSource(is);
        StreamResult htmlResult = new StreamResult(destPrjFile);
        Transformer transformer = TransformerFactory.newInstance()
                .newTransformer(xslt);
        if (parameters != null) {
            for (int i1 = 0; i1 < parameters[0].length; i1++) {
                transformer.setParameter(parameters[0][i1],
                        parameters[1][i1]);
            }
        }
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                "2");
        transformer.transform(source, htmlResult);
    }

    private void renderWithFop(final String ressource, final String targetFile,
            final int renderMode) throws IOException, FOPException {

        // A new FOP driver is made for each render; renderMode selects the renderer, and the
        // caller passes 1 for PDF and 7 for PostScript.
        Driver driver = new Driver();
        ConsoleLogger logger2 = new ConsoleLogger(1);
        driver.setLogger(logger2);
        MessageHandler.setScreenLogger(logger2);
        driver.setRenderer(renderMode);

        // Both streams are closed in finally, the input before the output, so a failed run still
        // releases the target file; the FO file must already exist, or FileInputStream throws.
        OutputStream out = new FileOutputStream(new File(targetFile));
        try {
            driver.setOutputStream(out);
            InputStream inputFO = new FileInputStream(new File(ressource));
            try {
                driver.setInputSource(new InputSource(inputFO));
                driver.run();
            } finally {
                inputFO.close();
            }
        } finally {
            out.close();
        }
    }

    /**
     * Returns whether existing JPG images are newer than the project file. A missing directory is
     * created and reported as not current. With choice fixed at 1, which equals
     * JOptionPane.NO_OPTION, the method always returns false.
     */
    private boolean isImageDirCurrent(final String imageDir) {
        File dir = new File(imageDir);
        if (!dir.exists()) {
            dir.mkdir();
            return false;
        }
        // The filter matches .jpg in any letter case; only the first listed name is compared with
        // the project file's time.
        String[] imageList = dir.list(new FilenameFilter() {
            public boolean accept(final File dir2, final String name) {
                return name.toLowerCase().endsWith(".jpg");
            }
        });
        if (imageList.length > 0) {
            // The file is built from the bare name, so lastModified is read relative to the
            // working directory, not the image directory.
            File sampleImage = new File(imageList[0]);
            // The project file's path comes from projectFactory, so its modification time is the
            // reference for the image age.
            File project = new File(projectFactory.getPath());
            if (sampleImage.lastModified() < project.lastModified()) {
                int choice = 1; // outdated images are always recreated

                if (choice == JOptionPane.YES_OPTION) {
                    return true;
                }
                if (choice == JOptionPane.NO_OPTION) {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
protected ISheet instantiateSheet(final Object ta) {
        // The control receives the project path, this tool and the screen state, and gets the
        // shared refs list as its selection, which is the same list object that htmlExport holds
        // after the open action.
        ExportControl ec = new ExportControl(projectFactory.getPath(), this,
                screenState6);
        ec.setAbstraction(ta);
        ec.setSelection(refs);
        return new SheetAdapter(this, ec);
    }

    public HTMLExport getHtmlExport() {
        // Null until the open action or runSimulationExport has set it.
        return htmlExport;
    }

    /**
     * Appends the pages of pdf2 to those of pdf1 into destPdf, shifting pdf2's bookmarks by pdf1's
     * page count; for example, pdf1 with 12 pages makes a bookmark on page 3 of pdf2 point to page
     * 15. The page size is taken from page 1 of pdf1. After a successful merge both inputs are
     * deleted and destPdf is renamed to pdf1's name, so callers find the result under the first
     * name.
     */
    private void mergePdfs(final String pdf1, final String pdf2, final String destPdf) {
        String[] pdfs = { pdf1, pdf2, destPdf }; // pdf1= project pdf,
                                                 // pdf2=pdf simtables,
                                                 // pdf3= destination file
        boolean merged = false;
        try {
            int pageOffset = 0;
            ArrayList master = new ArrayList();
            // The last array entry is the output stream target; only the first two entries are
            // opened with PdfReader.
            String outFile = pdfs[pdfs.length - 1];
            Document document = null;
            PdfCopy writer = null;
            // The last array entry is the destination and is only written, never read.
            for (int i1 = 0; i1 < pdfs.length - 1; ++i1) {
                PdfReader reader = new PdfReader(pdfs[i1]);
                // Named destinations are turned into explicit page references before copying, so
                // links inside each input keep pointing at the right page after the merge.
                reader.consolidateNamedDestinations();
                int n = reader.getNumberOfPages();
                List bookmarks = SimpleBookmark.getBookmark(reader);
                if (bookmarks != null) {
                    if (pageOffset != 0) {
                        SimpleBookmark.shiftPageNumbers(bookmarks,
                                pageOffset, null);
                    }
                    master.addAll(bookmarks);
                }
                // pageOffset is updated after the shift, so pdf1's bookmarks keep offset 0 and
                // pdf2's are shifted by pdf1's page count.
                pageOffset += n;
                // The Document and PdfCopy are created only for the first input, so all pages go
                // to one output with pdf1's first page size.
                if (i1 == 0) {
                    // step 1: creation of a document-object
                    document = new Document(reader
                            .getPageSizeWithRotation(1));
                    // step 2: we create a writer that listens to the
                    // document
                    writer = new PdfCopy(document, new FileOutputStream(outFile));
                    // step 3: we open the document
                    document.open();
                }
                // step 4: we add content
                for (int k = 0; k < n;) {
                    // PDF pages are numbered from 1, so k is incremented before use.
                    ++k;
                    writer.addPage(writer.getImportedPage(reader, k));
                }
                // Form fields of each input are copied along with its pages.
                if (reader.getAcroForm() != null) {
                    writer.copyAcroForm(reader);
                }
            }
            if (!master.isEmpty()) {
                writer.setOutlines(master);
            }
            // step 5: we close the document
            document.close();
            merged = true;

        } catch (FileNotFoundException e) {
            LogConfigurator.getErrorHandler().userError("ExportTool.appendSimtablePDFToTheOtherPdf.FileNotFound_{0}", pdf1);
        } catch (Exception e) {
            LogConfigurator.getErrorHandler().userError("ExportTool.appendSimtablePDFToTheOtherPdf.Exception_{0}", e.toString());
        }
        // After a failure both inputs stay on disk and nothing is renamed, so pdf1 still holds the
        // unmerged project PDF.
        if (!merged) {
            return;
        }
        File pdfFile = new File(pdf1);
        if (pdfFile.exists()) {
            pdfFile.delete();
        }
        File simtPdfFile = new File(pdf2);
        if (simtPdfFile.exists()) {
            simtPdfFile.delete();
        }
        File destPdfFile = new File(destPdf);
        if (destPdfFile.exists()) {
            destPdfFile.renameTo(pdfFile);
        }

    }

    /**
     * Writes every ordinary table onto landscape A4 pages. Each table needs a CurveGroup and the
     * scenario a Simulation, otherwise get(0) throws and the error is only reported.
     * parameters[1][4] must be a colour string that Color.decode accepts; it is the header
     * background.
     */
    private void writeSimtablePdf(final ArrayList ordinaryTables, final ExportSettings es,
            final String[][] parameters, final String destPdfFile) {
        boolean timeCol = false;
        // The scenario is taken from the first table's ancestors, with the current scenario as
        // fallback; the list must not be empty, because get(0) is read first.
        Scenario scenario = (Scenario) ((Table) ordinaryTables.get(0)).getAncestorByClass(Scenario.class);
        if (scenario == null) {
            scenario = this.screenState6.getModel().getScenario();
        }
        Simulation simu = (Simulation) scenario
                .getElementsByClass(Simulation.class).get(0);
        Model model = scenario.getModel();
        // "nounit" models show a plain numeric time column; all other time units use dates built
        // by DateUtilities.
        if ("nounit".equals(model.getTimeUnit())) {
            timeCol = true;
        }
        // German number format gives a comma as decimal separator, so 1.5 is printed as "1,5" in
        // the time column.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMAN);
        double startTime = simu.getStartTime();
        double stepSize = simu.getStepSize();
        double currentTime = startTime;
        double timeValue = startTime;

        try {
            Curve curve;
            // Landscape A4 with 10-point margins on every side; scaleFactor 1 makes every table
            // span the full width.
            Document doc = new Document(PageSize.A4.rotate(), 10, 10, 10, 10);
            PdfWriter.getInstance(doc, new FileOutputStream(destPdfFile));
            float scaleFactor = 1;

            int remainder = 100;
            for (int i1 = 0; i1 < ordinaryTables.size(); i1++) {
                Table table = (Table) ordinaryTables.get(i1);
                CurveGroup curveGroup = (CurveGroup) table.getElementsByClass(CurveGroup.class).get(0);
                List curves = curveGroup.getRefs();
                doc.open();
                PdfPTable simtableHeader = new PdfPTable(1);
                simtableHeader.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                // parameters[1][4] is decoded with Color.decode, for example "#C0C0C0" gives a
                // light grey; writeSimtableHtml writes the same value as the HTML header colour.
                simtableHeader.getDefaultCell().setBackgroundColor(Color.decode(parameters[1][4]));
                simtableHeader.setWidthPercentage(100 * scaleFactor);
                // building table
                simtableHeader.addCell(table.getName());
                doc.add(simtableHeader);
                PdfPTable emptyTable = new PdfPTable(1);
                emptyTable.addCell(" ");
                emptyTable.setWidthPercentage(100 * scaleFactor);
                doc.add(emptyTable);
                List displayedCurves = getSimtableColumns(table);
                // PdfPTable wraps cells into rows of this many columns, so each simulation step
                // fills exactly one row only when every column yields a cell.
                int amount = displayedCurves.size() / 2;
                // The PDF table is sized for the columns that getSimtableColumns returns.
                PdfPTable dataTable = new PdfPTable(amount);
                dataTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                String timeTxt = "[time]";
                String invalueTxt = "NaN";
                double dWidth = 25;

                // getSimtableColumns returns name and width pairs, so half the list size is the
                // column count; widths are cut to whole percent.
                int[] widthSet = new int[displayedCurves.size() / 2];
                // Example: widths 25.0 and 33.3 become 25 and 33; setWidths treats them as
                // relative weights, so the whole-percent cut changes the proportions only
                // slightly.
                for (int i2 = 0, i5 = 0; i2 < displayedCurves.size() - 1; i2 += 2, i5++) {
                    String text = (String) displayedCurves.get(i2);
                    Double tempwidth = (Double) displayedCurves.get(i2 + 1);
                    if (tempwidth == null) {
                        tempwidth = dWidth;
                    }
                    dataTable.addCell(getColumnTitle(scenario, text));
                    widthSet[i5] = tempwidth.intValue();
                }
                dataTable.setWidths(widthSet);
                dataTable.setWidthPercentage(100 * scaleFactor);

                // One row per simulation step; timeValue uses the same formula as the time column,
                // while currentTime is increased but not read.
                for (int ti = 0; ti < simu.getSimulationLength(); ti++) {
                    timeValue = startTime + ti * stepSize;
                    currentTime += stepSize;
                    String yAxisValueStr = "";
                    double xAxisValue = 0.0;
                    // For dated time units the curve is looked up by the millisecond value of the
                    // date; for "nounit" by the plain time startTime + ti * stepSize, for example
                    // 0 + 3 * 0.5 = 1.5.
                    if (!timeCol) {
                        // For dated units the value looked up in each curve is the millisecond
                        // timestamp of the date ti units after startTime.
                        xAxisValue = DateUtilities.addUnits(startTime, model.getTimeUnit(), ti).getTime();
                    }
                    for (int i2 = 0; i2 < displayedCurves.size() - 1; i2 += 2) {
                        String curveText = (String) displayedCurves.get(i2);
                        Double width = (Double) displayedCurves.get(i2 + 1);
                        if (width == null) {
                            width = dWidth;
                        }
                        if (timeTxt.equals(curveText)) {
                            timeValue = startTime + ti * stepSize;
                            if (!timeCol) {
                                Date dateValue = DateUtilities.addUnits(startTime, model.getTimeUnit(), ti);
                                DateFormat df = (DateFormat) DateUtilities.formatsByName.get(model.getTimeUnit());
                                yAxisValueStr = df.format(dateValue);
                            } else {
                                yAxisValueStr = nf.format(timeValue);
                            }
                        } else {
                            curve = findCurve(curves, curveText);
                            if (curve == null) {
                                continue;
                            }
                            ChartData oneCurve = (ChartData) curve.getRef();
                            if (timeCol) {
                                xAxisValue = startTime + ti * stepSize;
                            }
                            // The value is looked up twice, once to format and once to test for
                            // NaN; a NaN cell shows the literal text NaN.
                            yAxisValueStr = MathUtil.formatNumber(oneCurve.getValue(
                                    xAxisValue, simu.getMonteCarloIndex()));
                            if (Double.isNaN(oneCurve.getValue(xAxisValue, simu.getMonteCarloIndex()))) {
                                yAxisValueStr = invalueTxt;
                            }
                        }
                        dataTable.addCell(yAxisValueStr);
                    }
                }
                // The data table is added after all its rows; two blank tables separate it from
                // the next one, but none follow the last table.
                doc.add(dataTable);
                // empty rows as spacing between the tables
                if (i1 < ordinaryTables.size() - 1) {
                    doc.add(emptyTable);
                    doc.add(emptyTable);
                }
            }
            logger.log(Level.FINE, "wrote to " + destPdfFile);
            doc.close();

        } catch (FileNotFoundException e) {
            LogConfigurator.getErrorHandler().userError("ExportTool.writeSimtablePDFFile.fileNotFound_{0}", destPdfFile);
        } catch (Exception e) {
            LogConfigurator.getErrorHandler().userError("ExportTool.writeSimtablePDFFile.Exception_{0}", e.toString());
        }
    }

    /**
     * @param table
     * @return column names, each followed by its width in percent or null
     */
    private List getSimtableColumns(final Table table) {
        String timeTxt = I18N.get("Glossary").getString(
                "Time");
        List displayedCurves = new ArrayList<Object>();
        // Only the first CurveGroup of the table is used; a table without one makes get(0) throw.
        CurveGroup curveGroup = (CurveGroup) table.getElementsByClass(CurveGroup.class).get(0);
        List curves = curveGroup.getRefs();
        // The default time column uses the literal "[time]" that the writers recognise;
        // getColumnTitle turns it into the translated glossary word.
        if (table.getWidthCoords() == null) {
            displayedCurves.add("[time]");
            displayedCurves.add(null);
            for (int i2b = 0; i2b < curves.size(); i2b++) {
                ChartData curveDat = (ChartData) ((Curve) curves.get(i2b)).getRef();
                displayedCurves.add(curveDat.getNameForDisplay());
                displayedCurves.add(null);
            }

        } else {
            // widthCoords alternates names and widths separated by ";". Example:
            // "[time];1;Costs;3" sums to 4, giving [time] with 25.0 and Costs with 75.0 percent.
            StringTokenizer st = new StringTokenizer(table.getWidthCoords(), ";");
            String colName = null;
            Double colWidth = null;
            double pWidth;
            int cols = 0;
            double colSum = 0;
            // First pass: every even-numbered token (the 2nd, 4th and so on) is a width and is
            // added to the sum used for the percentages.
            while (st.hasMoreTokens()) { // get the sum
                String temp = st.nextToken();
                cols++;
                if (cols % 2 == 0) {
                    colSum = colSum + Double.parseDouble(temp);
                }
            }
            cols = 0;
            st = new StringTokenizer(table.getWidthCoords(), ";");
            while (st.hasMoreTokens()) {
                String temp = st.nextToken();
                cols++;
                if (cols % 2 == 0) {
                    pWidth = Double.parseDouble(temp) * 100 / colSum;
                    colWidth = pWidth;
                } else {
                    colName = temp;
                }
                // A pair is emitted only once both its name and its width have been read; a
                // trailing name without a width is dropped.
                if (colName != null && colWidth != null) {
                    displayedCurves.add(colName); // add the column name
                    // followed by its width
                    displayedCurves.add(colWidth);
                    colName = null;
                    colWidth = null;
                }
            }
        }
        return displayedCurves;
    }

    /**
     * Writes the HTML page for the simulation tables into the image directory as <export
     * name>_simtable.htm. The stylesheet is linked twice, once plain and once as file:\ URL, so
     * that whichever one resolves is used.
     */
    private void writeSimtableHtml(final ArrayList ordinaryTables, final ExportSettings es,
            final String[][] parameters) {
        double dWidth = 25;
        Scenario scenario = (Scenario) ((Table) ordinaryTables.get(0)).getAncestorByClass(Scenario.class);
        if (scenario == null) {
            scenario = this.screenState6.getModel().getScenario();
        }
        Simulation simu = (Simulation) scenario
                .getElementsByClass(Simulation.class).get(0);
        Model model = scenario.getModel();
        boolean timeCol = false;
        if ("nounit".equals(model.getTimeUnit())) {
            timeCol = true;
        }
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMAN);
        double startTime = simu.getStartTime();
        double stepSize = simu.getStepSize();
        double currentTime = startTime;
        double timeValue = startTime;
        // htmlFileName is the part after the last separator, for example "report" from
        // "/out/report"; getFileName then receives the images-directory ending, a separator and
        // "report_simtable.htm".
        String exPathFileName = es.getFileName(null);
        String imgDirEnding = I18N.get("GUI").getString(
                "ExportControl.imagesDirEnding");
        String htmlFileName = exPathFileName.substring(exPathFileName
                .lastIndexOf(File.separator) + 1, exPathFileName.length());
        String exportHtmFileName = es.getFileName(imgDirEnding + File.separator
                + htmlFileName + "_simtable.htm");

        try {
            // One writer produces the page for all ordinary tables; an IOException is reported to
            // the user, and the writer is closed only on the normal path.
            BufferedWriter writer = new BufferedWriter(new FileWriter(
                    exportHtmFileName));
            writer.write("<html>");
            writer.newLine();
            writer.write("<head>");
            writer.newLine();
            writer
                    .write("\t<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
            writer.newLine();
            writer.write("\t<title>Project:");
            // The page title uses the model name of the first table's scenario.
            writer.write(scenario.getModel().getName());
            writer.write("</title>");
            writer.newLine();
            writer.write("\t<link type=\"text/css\" rel=\"stylesheet\" href=\"");
            writer.write(htmlExport.getStylesheetName());
            writer.write("\">");
            writer.newLine();
            writer.write("\t<link type=\"text/css\" rel=\"stylesheet\" href=\"file:\\");
            writer.write(htmlExport.getStylesheetName());
            writer.write("\">");
            writer.newLine();
            writer.write("</head>");
            writer.newLine();
            writer.write("<body alink=\"black\" vlink=\"black\" link=\"black\">");
            writer.newLine();

            List curves;
            CurveGroup curveGroup;
            Curve curve;
            for (int i1 = 0; i1 < ordinaryTables.size(); i1++) {
                Table table = (Table) ordinaryTables.get(i1);
                curveGroup = (CurveGroup) table.getElementsByClass(CurveGroup.class).get(0);
                curves = curveGroup.getRefs();
                writer.write("\t<p>");
                writer.newLine();
                writer
                        .write("\t\t <table bordercolor=\"black\" style=\"border-collapse: collapse\" width=\"90%\" border=\"1\" align=\"center\">");
                writer.newLine();
                writer.write("\t\t <tr height=\"25\" bgcolor=\"");
                writer.write(parameters[1][4]);
                writer.write("\">");
                writer.write("<th><span class=\"style1\">");
                writer.write("<a name=\"");
                // The anchor carries the raw table name, while the visible title escapes umlauts
                // with AppUtils.escapeUmlautsHtml.
                writer.write(table.getName());
                writer.write("\"></a>");
                writer.write(I18N.get("GUI").getString("ExportTool.simtable"));
                writer.write(" \"");
                writer.write(AppUtils.escapeUmlautsHtml(table.getName()));
                writer.write("\"</span></th></tr>");
                writer.newLine();
                writer.write("\t\t </table>");
                writer.newLine();
                writer.write("\t</p>");

                // Columns come from getSimtableColumns, the same source the PDF and CSV writers
                // use, so all three outputs have the same column order.
                List displayedCurves = getSimtableColumns(table);

                writer
                        .write("\t <table bordercolor=\"black\" style=\"border-collapse: collapse\" cellpadding=\"3\" cellspacing=\"0\" align=\"center\" width=\"90%\" border=\"1\">");
                writer.newLine();
                writer.write("\t<tr>");
                writer.newLine();

                // two list entries per column: name and width
                for (int i2 = 0; i2 < displayedCurves.size() - 1; i2 = i2 + 2) {
                    String curveText = (String) displayedCurves.get(i2);
                    Double width = (Double) displayedCurves.get(i2 + 1);
                    if (width == null)
                        width = dWidth;
                    writer.write("\t<th width=\"");
                    // Widths are written as decimal percentages, for example 25.0%; columns
                    // without a stored width use 25.
                    writer.write(String.valueOf(width));
                    writer.write("%\" align=\"center\"><span class=\"style1\">");
                    writer.write(getColumnTitle(scenario, curveText));
                    writer.write("</span></th>");
                }
                writer.newLine();
                writer.write("\t</tr>");
                writer.newLine();

                String xAxisValueStr = "";
                String yAxisValueStr = "";
                String timeTxt = "[time]";
                String invalueTxt = "NaN";

                writer.write("\t<tr>");
                writer.newLine();
                // Each simulation step is a row; the time text is computed for every column but
                // written only in the [time] column.
                for (int ti = 0; ti < simu.getSimulationLength(); ti++) {
                    timeValue = startTime + ti * stepSize;
                    currentTime += stepSize;
                    yAxisValueStr = "";
                    xAxisValueStr = "";
                    for (int i2 = 0; i2 < displayedCurves.size() - 1; i2 += 2) {
                        String curveText = (String) displayedCurves.get(i2);
                        Double width = (Double) displayedCurves.get(i2 + 1);
                        double xAxisValue = 0.0;
                        if (width == null) {
                            width = dWidth;
                        }
                        if (!timeCol) {
                            // For dated units the curve is looked up by the date's millisecond
                            // value; for "nounit" it is replaced below by the plain time startTime
                            // + ti * stepSize.
                            xAxisValue = DateUtilities.addUnits(startTime, model.getTimeUnit(), ti).getTime();
                        }
                        timeValue = startTime + ti * stepSize;
                        if (!timeCol) {
                            Date dateValue = DateUtilities.addUnits(startTime, model.getTimeUnit(), ti);
                            DateFormat df = (DateFormat) DateUtilities.formatsByName.get(model.getTimeUnit());
                            xAxisValueStr = df.format(dateValue);
                        } else {
                            xAxisValueStr = nf.format(timeValue);
                        }
                        if (timeTxt.equals(curveText)) {
                            writer.write("\t<td width=\"");
                            writer.write(String.valueOf(width));
                            writer
                                    .write("%\" align=\"center\"><span class=\"style1\">");
                            writer.write(xAxisValueStr);
                            writer.write("</span></td>");
                        } else {
                            curve = findCurve(curves, curveText);
                            // A column whose curve cannot be found is skipped in the row, but its
                            // header stays, so later cells shift one column left.
                            if (curve == null) {
                                continue;
                            }
                            ChartData oneCurve = (ChartData) curve.getRef();
                            if (timeCol) {
                                xAxisValue = startTime + ti * stepSize;
                            }
                            yAxisValueStr = MathUtil.formatNumber(oneCurve.getValue(xAxisValue,
                                    simu.getMonteCarloIndex()));
                            if (Double.isNaN(oneCurve.getValue(xAxisValue, simu.getMonteCarloIndex()))) {
                                yAxisValueStr = invalueTxt;
                            }

                            writer.write("\t<td width=\"");
                            writer.write(String.valueOf(width));
                            writer
                                    .write("%\" align=\"center\"><span class=\"style1\">");
                            writer.write(yAxisValueStr);
                            writer.write("</span></td>");
                        }
                    }
                    writer.newLine();
                    writer.write("\t</tr>");
                    writer.newLine();
                }
                writer.newLine();
                writer.write("\t</table>");

            }
            writer.write("</body>");
            writer.newLine();
            writer.write("</html>");
            writer.close();
        } catch (IOException ex) {
            LogConfigurator.getErrorHandler().userError("ExportTool.writeSimtableFile_ioEx_{0}", new Object[] { ex });
        }

    }

    /**
     * Builds the header for a column. A name ending in "[desired]" or "[expected]" has that marker
     * and the one character before it (a space) removed, then a factor with the remaining name
     * supplies the unit in brackets. Example: "Costs [desired]" looks up factor "Costs".
     */
    private String getColumnTitle(final Scenario scenario, String curveText) {
        String htmlTitle = "";
        if ("[time]".equals(curveText)) {
            htmlTitle = I18N.get("Glossary").getString("Time");
        } else {
            String tempName = curveText;
            if (curveText.endsWith("[desired]")) {
                curveText = curveText.substring(0, curveText.indexOf("[desired]") - 1);
            } else if (curveText.endsWith("[expected]")) {
                curveText = curveText.substring(0, curveText.indexOf("[expected]") - 1);
            }
            Factor factor = null;
            // The factor is looked up by the stripped name, two levels deep; if several match, the
            // first one supplies the unit.
            List fq = scenario.findElementsByClassAndProperty(Factor.class,
                             "name", curveText, 2);
            if (fq.size() > 0) {
                factor = (Factor) fq.get(0);
            }

            // add [desired]/[expected] marker
            if (tempName.endsWith("[desired]")) {
                // Example: "Costs [desired]" with a factor whose unit is EUR gives the
                // Curve.name_desired__1 text filled with "Costs", followed by "[EUR]", and then
                // umlauts are transliterated.
                htmlTitle = I18N.get("Model").getString("Curve.name_desired__1", AppUtils.escapeUmlautsHtml(curveText));
            } else if (tempName.endsWith("[expected]")) {
                htmlTitle = I18N.get("Model").getString("Curve.name_expected__1", AppUtils.escapeUmlautsHtml(curveText));
            } else {
                htmlTitle = curveText;
            }

            // add factor unit
            if (factor != null) {
                htmlTitle = htmlTitle + "[" + factor.getUnit() + "]";
                // The umlaut transliteration applies only when a matching factor is found; titles
                // without a factor keep their characters.
                htmlTitle = AppUtils.transliterateUmlauts(htmlTitle);
            }
        }
        return htmlTitle;
    }

    private void copyRelPathImages(final String htmlDir) {
        // Copies every entry of the project's relative directory into the HTML image directory, so
        // pages that refer to relative files find them next to the page.
        String strPath = project.getRelativeDirectory();
        File dirPathObj = new File(strPath);
        File nextFile = null;
        String fileString = "";
        String[] dirContent = dirPathObj.list();

        // A missing directory gives a null list and copies nothing; a failed copy is logged at
        // FINE and the loop goes on with the next entry.
        for (int i2 = 0; dirContent != null && i2 < dirContent.length; i2++) {
            fileString = dirContent[i2];
            try {
                nextFile = new File(dirPathObj + File.separator + fileString);
                FileUtils.copyFileToDirectory(nextFile, new File(htmlDir));
                logger.log(Level.FINE,
                        "ExportTool.copyRelPathImagesToHTMLDir:nextFile = {0}",
                        new Object[] { nextFile });
            } catch (IOException ioex) {
                logger.log(Level.FINE,
                        "ExportTool.copyRelPathImagesToHTMLDir IOException_{0}",
                        new Object[] { ioex });
            }
        }
    }

    private void cutPathSlashes(final String htmlDir) {
        File htmlDirDes = new File(htmlDir);
        String[] fileNames = htmlDirDes.list();
        String fileName = "";
        if (fileNames == null) {
            return;
        }
        // Only names ending exactly in lowercase ".htm" are rewritten; other files in the
        // directory are left alone.
        for (int i1 = 0; i1 < fileNames.length; i1++) {
            boolean isHtmFile = false;
            fileName = fileNames[i1];
            String ending = fileName.toString();
            isHtmFile = ending.endsWith(".htm");
            if (isHtmFile) {
                logger.log(Level.FINE,
                        "ExportTool.cutPathSlashes:nextFile = {0}", new Object[] { fileName });
                cutSlashesInFile(htmlDir + File.separator + fileName);
            }
        }
    }

    private void cutSlashesInFile(final String fileName) {
        File htmlFile = new File(fileName);
        try {
            String newFileName = "";
            String newRow;
            String oldRow = "";
            // The result is written to a sibling file named with "_saved", then the original is
            // deleted and the copy renamed to the original name; the return values of delete and
            // rename are not checked.
            newFileName = fileName + "_saved";
            BufferedReader reader = new BufferedReader(new FileReader(htmlFile));
            BufferedWriter writer = new BufferedWriter(
                    new FileWriter(newFileName));
            while ((newRow = reader.readLine()) != null) {
                newRow = newRow.replace("href=\"file://", "href=\"file:");
                writer.write(newRow);
                writer.newLine();
            }
            writer.flush();
            writer.close();
            reader.close();
            File savedFile = new File(newFileName);
            boolean deleteReturn = htmlFile.delete();
            boolean renameReturn = savedFile.renameTo(new File(fileName));
        } catch (FileNotFoundException ex) {
            logger
                    .log(
                            Level.FINE,
                            "ExportTool.doTheSlashCutting FileNotFoundException_{0}",
                            new Object[] { ex });
        } catch (IOException ex) {
            logger
                    .log(Level.FINE,
                            "ExportTool.doTheSlashCutting IOException_{0}", new Object[] { ex });
        }

    }

    private boolean containsDiagram(final List refs2) {
        Element2 eNode;
        boolean result = false;
        // Stops at the first Diagram in the list; an empty list gives false.
        for (int i1 = 0; i1 < refs2.size(); i1++) {
            eNode = (Element2) refs2.get(i1);
            if (eNode instanceof Diagram) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * CSV export. The factor and interaction files are created only when the selection holds a
     * diagram, and the loop writes to them only for diagrams, so the writers are never null when
     * used. Each ordinary table gets its own file numbered from 1 in selection order.
     */
    private void writeCsvExport(final String fileName) throws IOException {
        BufferedWriter infFactorsWriter = null;
        BufferedWriter depFactorsWriter = null;
        BufferedWriter interactionWriter = null;

        // The selection as set by runSimulationExport, so tables removed there after a failed
        // validation are not written here.
        List refs2 = htmlExport.getRefs();

        if (containsDiagram(refs2)) {
            // Example: the base name "/out/report" gives /out/report_inputFactors.csv,
            // /out/report_dependentFactors.csv and /out/report_interactions.csv.
            File infFactorsFile = new File(fileName + "_inputFactors.csv");
            File depFactorsFile = new File(fileName + "_dependentFactors.csv");
            File interactionFile = new File(fileName + "_interactions.csv");
            String valueVerbal = I18N.get("GUI").getString(
                    "ExportTool.csvExport.Factor");
            String desc = I18N.get("GUI").getString(
                    "ExportTool.csvExport.Description");
            String unit = I18N.get("GUI").getString(
                    "ExportTool.csvExport.Unit");
            String formel = I18N.get("GUI").getString(
                    "ExportTool.csvExport.Formula");
            String usedby = I18N.get("GUI").getString(
                    "ExportTool.csvExport.Incoming");
            String causes = I18N.get("GUI").getString(
                    "ExportTool.csvExport.Outgoing");

            String arrowName = I18N.get("GUI").getString(
                    "ExportTool.csvExport.Arrow");
            String polarity = I18N.get("GUI").getString(
                    "ExportTool.csvExport.Polarity");
            // Both factor files share the header name;description;unit;formula;incoming;outgoing,
            // which is the field order writeFactorCsvRow writes.
            infFactorsWriter = new BufferedWriter(new FileWriter(infFactorsFile));
            infFactorsWriter.write(valueVerbal);
            infFactorsWriter.write(";");
            infFactorsWriter.write(desc);
            infFactorsWriter.write(";");
            infFactorsWriter.write(unit);
            infFactorsWriter.write(";");
            infFactorsWriter.write(formel);
            infFactorsWriter.write(";");
            infFactorsWriter.write(usedby);
            infFactorsWriter.write(";");
            infFactorsWriter.write(causes);
            infFactorsWriter.newLine();

            depFactorsWriter = new BufferedWriter(
                    new FileWriter(depFactorsFile));
            depFactorsWriter.write(valueVerbal);
            depFactorsWriter.write(";");
            depFactorsWriter.write(desc);
            depFactorsWriter.write(";");
            depFactorsWriter.write(unit);
            depFactorsWriter.write(";");
            depFactorsWriter.write(formel);
            depFactorsWriter.write(";");
            depFactorsWriter.write(usedby);
            depFactorsWriter.write(";");
            depFactorsWriter.write(causes);
            depFactorsWriter.newLine();

            // The interaction file header has three fields: arrow name, description and polarity.
            interactionWriter = new BufferedWriter(new FileWriter(interactionFile));
            interactionWriter.write(arrowName);
            interactionWriter.write(";");
            interactionWriter.write(desc);
            interactionWriter.write(";");
            interactionWriter.write(polarity);
            interactionWriter.newLine();
        }

        Element2 eNode;
        int tableCount = 0;
        for (int i1 = 0; i1 < refs2.size(); i1++) {
            eNode = (Element2) refs2.get(i1);
            if (eNode instanceof Diagram) {
                Diagram diagram = (Diagram) eNode;
                Box nextBox;
                Interaction in;
                List diaBoxes = diagram.getElementsByClass(Box.class);
                for (int i2 = 0; i2 < diaBoxes.size(); i2++) {
                    nextBox = (Box) diaBoxes.get(i2);
                    // Only internal boxes that are not subsystems are rows; input factors and
                    // dependent factors go to separate files.
                    if (!nextBox.isSubsystem() && nextBox.isInternal()) {
                        Factor fac = (Factor) nextBox.getRef();
                        if (fac.isInput()) {
                            writeFactorCsvRow(infFactorsWriter, diaBoxes, i2, fac);
                        } else {
                            writeFactorCsvRow(depFactorsWriter, diaBoxes, i2, fac);
                        }
                    }
                }
                // Every arrow in the diagram becomes a row, with no check for internal or
                // subsystem arrows, unlike the factor rows above.
                List interactions = diagram.getElementsByClass(Arrow.class);
                for (int i3 = 0; i3 < interactions.size(); i3++) {
                    Arrow arr = (Arrow) interactions.get(i3);
                    in = (Interaction) arr.getRef();
                    interactionWriter.write(quoteCsv(in.getName()));
                    interactionWriter.write(";");
                    interactionWriter.write(quoteCsv(in.getDescription()));
                    interactionWriter.write(";");
                    // Positive polarity is written as "+", zero or negative as "-".
                    if (in.getPolarity() > 0) {
                        interactionWriter.write("+");
                    } else {
                        interactionWriter.write("-");
                    }
                    interactionWriter.newLine();
                }

            } else if (eNode instanceof Table) {
                // Example: the second ordinary table in the selection is written to
                // /out/report_simtable_2.csv; tables of any type are counted here.
                tableCount++;
                writeSimtableCsv(fileName, (Table) eNode, tableCount);
            }
        }

        // The writers are flushed and closed only after all diagrams are done; an IOException
        // thrown earlier leaves them open and propagates to runSimulationExport.
        if (containsDiagram(refs2)) {
            if (infFactorsWriter != null) {
                infFactorsWriter.flush();
                infFactorsWriter.close();
            }
            if (depFactorsWriter != null) {
                depFactorsWriter.flush();
                depFactorsWriter.close();
            }
            if (interactionWriter != null) {
                interactionWriter.flush();
                interactionWriter.close();
            }
        }

        logger.log(Level.INFO, I18N.get("GUI").getString("ExportTool.FinishedCSVExport"));
    }

    /**
     * A missing curve gives an empty field in the data rows; the header line keeps a
     * trailing ";" after every column, while data
     * rows omit the separator after the last value column.
     */
    private void writeSimtableCsv(final String fileName, final Table table, final int tableCount)
            throws IOException {
        String timeValueVerbal;
        String xAxisValueStr;
        String yAxisValueStr;
        // The scenario and simulation are resolved as in the HTML and PDF writers, so all three
        // outputs use the same time axis.
        Scenario scenario = (Scenario) table.getAncestorByClass(Scenario.class);
        if (scenario == null) {
            scenario = this.screenState6.getModel().getScenario();
        }
        Simulation simu = (Simulation) scenario
                .getElementsByClass(Simulation.class).get(0);
        Model model = scenario.getModel();
        boolean timeCol = false;
        if ("nounit".equals(model.getTimeUnit())) {
            timeCol = true;
        }
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMAN);
        double startTime = simu.getStartTime();
        double stepSize = simu.getStepSize();
        double currentTime = startTime;
        double timeValue = startTime;
        // A new writer is opened for each table file; exceptions propagate to writeCsvExport.
        File destCsvFile = new File(fileName + "_simtable_"
                + Integer.toString(tableCount) + ".csv");
        BufferedWriter writer = new BufferedWriter(new FileWriter(destCsvFile));
        List curves;
        CurveGroup curveGroup = (CurveGroup) table.getElementsByClass(CurveGroup.class).get(0);
        Curve curve;
        curves = curveGroup.getRefs();
        yAxisValueStr = "";
        timeValueVerbal = "";
        List displayedCurves = getSimtableColumns(table);
        // Example: columns [time], A and B give a header with each translated title followed by
        // ";", quoted when it contains ";".
        for (int i2 = 0; i2 < displayedCurves.size() - 1; i2 = i2 + 2) {
            String curveText = (String) displayedCurves.get(i2);
            writer.write(quoteCsv(getColumnTitle(scenario, curveText)));
            writer.write(";");
        }
        writer.newLine();
        String timeTxt = "[time]";
        for (int ti = 0; ti < simu.getSimulationLength(); ti++) {
            timeValue = startTime + ti * stepSize;
            currentTime += stepSize;
            yAxisValueStr = "";
            xAxisValueStr = "";
            for (int i2 = 0; i2 < displayedCurves.size() - 1; i2 += 2) {
                String curveText = (String) displayedCurves.get(i2);
                double xAxisValue = 0.0;
                if (!timeCol) {
                    xAxisValue = DateUtilities.addUnits(startTime, model
                            .getTimeUnit(), ti).getTime();
                }
                timeValue = startTime + ti * stepSize;
                if (!timeCol) {
                    Date dateValue = DateUtilities.addUnits(startTime, model
                            .getTimeUnit(), ti);
                    DateFormat df = (DateFormat) DateUtilities.formatsByName.get(model
                            .getTimeUnit());
                    xAxisValueStr = df.format(dateValue);
                } else {
                    xAxisValueStr = nf.format(timeValue);
                }
                // Example with columns [time], A and B: the time value gets ";", A is at i2 = 2
                // with 2 < 4 and gets ";", B at i2 = 4 gets none, so a row reads t;a;b.
                if (timeTxt.equals(curveText)) {
                    writer.write(xAxisValueStr);
                    writer.write(";");
                } else {
                    curve = findCurve(curves, curveText);
                    if (curve == null) {
                        // an empty field keeps the later values under their headers
                        if (i2 < (displayedCurves.size() - 2)) {
                            writer.write(";");
                        }
                        continue;
                    }
                    ChartData oneCurve = (ChartData) curve.getRef();
                    if (timeCol) {
                        xAxisValue = startTime + ti * stepSize;
                    }
                    yAxisValueStr = MathUtil.formatNumber(oneCurve.getValue(xAxisValue,
                            simu.getMonteCarloIndex()));
                    if (Double.isNaN(oneCurve.getValue(xAxisValue, simu.getMonteCarloIndex()))) {
                        yAxisValueStr = "NaN";
                    }
                    writer.write(yAxisValueStr);
                    if (i2 < (displayedCurves.size() - 2)) {
                        writer.write(";");
                    }
                }
            }
            writer.newLine();
        }
        writer.flush();
        writer.close();
    }

    /**
     * Returns the first curve matching the column text, or null. For [desired]/[expected] columns
     * the series type and the parent factor name must match.
     */
    private Curve findCurve(final List curves, final String curveText) {
        Curve result = null;
        for (int j = 0; j < curves.size(); j++) {
            Curve test = (Curve) curves.get(j);
            ChartData cAsRef = (ChartData) (test.getRef());
            // Example: "Costs [desired]" strips to "Costs" by cutting the marker and the character
            // before it, then needs a SimSeries or XYSeries of type desired whose parent element
            // is a factor named Costs.
            if (curveText.endsWith("[desired]")) {
                String cText = curveText.substring(0, curveText.indexOf("[desired]") - 1);
                if ((cAsRef instanceof SimSeries || cAsRef instanceof XYSeries)
                        && "desired".equals(cAsRef.getType())
                        && cText.equals(((Factor) ((Element2) cAsRef)
                                .getParentElement()).getName())) {
                    return test;
                }

            } else if (curveText.endsWith("[expected]")) {
                String cText = curveText.substring(0, curveText.indexOf("[expected]") - 1);
                if ((cAsRef instanceof SimSeries || cAsRef instanceof XYSeries)
                        && "expected".equals(cAsRef.getType())
                        && cText.equals(((Factor) ((Element2) cAsRef)
                                .getParentElement()).getName())) {
                    return test;
                }

            } else {
                // Plain names must match the display name exactly; the first matching curve in
                // list order is returned.
                if (((ChartData) test.getRef()).getNameForDisplay().equals(curveText)) {
                    return test;
                }
            }
        }
        return result;
    }

    private void writeFactorCsvRow(final BufferedWriter writer, final List v, final int i,
            final Factor fac) throws IOException {
        writer.write(quoteCsv(fac.getName()));
        writer.write(";");
        // The description is quoted first and flattened after, so a description with ";" and line
        // breaks becomes one quoted line.
        String desc = quoteCsv(fac.getDescription());
        desc = flattenLines(desc);
        writer.write(desc);
        writer.write(";");
        writer.write(quoteCsv(fac.getUnit()));
        writer.write(";");
        writer.write(quoteCsv(fac.getFormulaText()));

        writer.write(";");
        // Incoming interactions are listed by their source element names in brackets, for example
        // "[Price][Demand]"; outgoing ones use target names in the same form.
        List dep = fac.getDependencies();
        StringBuffer values;
        values = new StringBuffer();
        for (Iterator it = dep.iterator(); it.hasNext();) {
            Interaction inter = (Interaction) it.next();
            Element2 inFromBox = inter.getFrom();
            values.append("[");
            values.append(inFromBox.getName());
            values.append("]");
        }
        writer.write(quoteCsv(values.toString()));
        writer.write(";");

        List cau = fac.getCauses();
        values = new StringBuffer();
        for (Iterator it = cau.iterator(); it.hasNext();) {
            Interaction inter = (Interaction) it.next();
            Element2 inFromBox = inter.getTo();
            values.append("[");
            values.append(inFromBox.getName());
            values.append("]");
        }
        writer.write(quoteCsv(values.toString()));

        writer.newLine();
    }

    /**
     * Quotes only when a ";" appears after the first character; a cell starting with ";" stays
     * unquoted, and inner quotes are not escaped. A null cell throws.
     */
    private String quoteCsv(String cell) {
        // Example: "a;b" becomes "\"a;b\"", while ";ab" stays as it is, because indexOf returns 0.
        if (cell.indexOf(";") > 0) {
            cell = "\"" + cell + "\"";
        }
        return cell;
    }

    private String flattenLines(final String s) {
        // Only '\n' is replaced with a space; a '\r' stays in the text.
        return s.replace('\n', ' ');
    }

    /**
     * An export needs images and templates only if the selection is more than just the description
     * and at least one of HTML, PDF or PS is chosen; CSV alone does not count.
     */
    private boolean isExportNeeded(final ExportSettings es) {
        boolean b = true;
        // Example: a selection holding only the project description gives false, and so does CSV
        // as the only output even with more elements selected.
        if (htmlExport.getRefs().size() == 1
                && (htmlExport.getRefs().get(0) instanceof Description)) {
            b = false;
        }
        if (!es.isHTMLChecked() && !es.isPDFChecked() && !es.isPSChecked()) {
            b = false;
        }
        return b;
    }

    /**
     * The stylesheet only defines the style1 class used by all generated table cells, with the
     * font and size from the saved settings.
     */
    private void writeCssFile() {
        String fontType = "";
        String fontSize = "";
        // getSettings supplies the font in slot 0 and the size in slot 1; with font Verdana and
        // size 10 the file reads ".style1 {font-size: 10pt; font-family: Verdana;}".
        String[] settings = getSettings();
        fontType = settings[0];
        fontSize = settings[1];
        logger.log(Level.FINE, "ExportTool.writeCssFile:fontType = " + fontType);
        logger.log(Level.FINE, "ExportTool.writeCssFile:fontSize = " + fontSize);

        String cssFileName = defaultStylesheet;

        logger.log(Level.INFO, "ExportTool.writeCssFile:filename = " + defaultStylesheet);
        try {
            File child = new File(cssFileName);
            File parent = child.getParentFile();
            // Only the direct parent directory is created; mkdir makes no deeper directories, so a
            // missing grandparent makes the FileWriter fail with an IOException that is logged.
            if (parent != null && !parent.exists()) {
                parent.mkdir();
            }
            BufferedWriter writer = new BufferedWriter(new FileWriter(cssFileName));
            writer.write(".style1 {font-size: ");
            writer.write(fontSize);
            writer.write("pt; font-family: ");
            writer.write(fontType);
            writer.write(";}");
            writer.close();
        } catch (IOException ex) {
            logger
                    .log(Level.WARNING, "ExportTool.writeCssFile, IOException {0}:",
                            new Object[] { ex });
        } catch (Exception ex) {
            logger
                    .log(Level.WARNING,
                            "ExportTool.writeCssFile, IOException {0}:", new Object[] { ex });
        }
    }

    /**
     * The tree is built so that the refs list holds ExportTreeNode wrappers in place of the chosen
     * elements; only the first occurrence is replaced, and elements not in the list are left as
     * is.
     */
    private void replaceElementInList(final SelectableTreeNode node, final Element2 elem, final List v) {
        // indexOf uses equals, so only the first equal entry is replaced; a later duplicate stays
        // a plain element.
        int index = v.indexOf(elem);
        if (index >= 0) {
            v.set(index, node);
        }
    }

    /**
     * In the refs list a subsystem that directly follows the HTMLExport element stands for its
     * matrix, and any other occurrence stands for its table. The matrix case also removes that
     * HTMLExport marker, so the list shrinks by one and the indices of later entries shift.
     */
    private void replaceTableOrMatrixElement(final SelectableTreeNode node, final Element2 elem,
            final String matrixOrTable, final List v) {
        // Example: [H, S, X, S], where H is htmlExport. The table pass skips index 1, which
        // follows H, and replaces index 3, giving [H, S, X, T]; the matrix pass then replaces
        // index 1 and removes H, giving [M, X, T].
        for (int i1 = 0; i1 < v.size(); i1++) {
            if (v.get(i1).equals(elem)) {
                if (matrixOrTable.equals("table")) {
                    if (i1 == 0) {
                        v.set(0, node);
                        break;
                    } else if (i1 > 0 && !v.get(i1 - 1).equals(htmlExport)) {
                        v.set(i1, node);
                        break;
                    }
                } else if (matrixOrTable.equals("matrix")) {
                    if (i1 > 0 && v.get(i1 - 1).equals(htmlExport)) {
                        v.set(i1, node);
                        v.remove(i1 - 1);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Images are named by their index in the selection, except diagrams, which use the external id
     * of the element they refer to, so subsystem pages can find them; the ids are assigned at the
     * start of every export.
     */
    private void exportImage(final Element2 elem, final String imageDir, final int i1) {
        // Example: index 4 gives <imageDir>/4.jpg for every element type except diagrams, which
        // use the externalId of their ref element instead.
        String imagePath = imageDir + File.separator + i1 + ".jpg";

        if (elem instanceof Subsystem) {
            crossImpactTool.showAt(elem, imagePath, "jpg", 1, 2);
        } else if (elem instanceof Scenario
                || elem instanceof Box || elem instanceof Factor) {
            treeTool.showAt(elem, imagePath, "jpg", 1, 2);
        } else if (elem instanceof Path) {
            pathTool.showAt(elem, imagePath, "jpg", 1, 2);
        } else if (elem instanceof Diagram) {
            // The diagram's ref property must be an Element2 with an externalId;
            // runSimulationExport assigns these ids before any image is exported.
            String fileExternalId = (String) ((Element2) elem.getProperty("ref"))
                    .getProperty("externalId");
            String imagePath2 = imageDir + File.separator + fileExternalId
                    + ".jpg";
            diagramTool.showAt(elem, imagePath2, "jpg", 1, 2);
        } else if (elem instanceof Chart) {
            chartTool.showAt(elem, imagePath, "jpg", 1, 2);
        }
    }

    private void openExportSheet() {
        // Building the tree replaces the selected elements in refs with nodes before the sheet
        // reads refs in instantiateSheet.
        ExportTreeNode rootNode = buildExportTree(project, refs);
        ISheet sheet = createSheet(rootNode);
        // When no sheet is created, no dialog is shown and the abstraction is left as it was.
        if (sheet != null) {
            sheet.activate();
            // The dialog receives exportAction, which the export button triggers, along with the
            // sheet's validation result model and the inherited toolbar and status bar flags.
            dialogHandler.showChangePropertiesDialog(sheet.getPresentation(), I18N.get("GUI")
                    .getString("ExportTool.title"),
                    project, exportAction, sheet
                            .getValidationResultModel(), hasToolbar,
                    hasStatusBar);
            this.setAbstraction(rootNode);
        }
    }

    /**
     * Writes one setting per line without a trailing newline; getSettings reads them back by
     * position, so the order must not change.
     */
    private void writeSettings(final String[] js) {
        if (js == null) {
            return;
        }
        logger.log(Level.FINE, "ExportTool.writeSettings, export file = " + settingsFile);
        try {
            File child = new File(settingsFile);
            File parent = child.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdir();
            }
            // Lines are separated by "\n" and not the platform separator; readLine in getSettings
            // accepts either.
            BufferedWriter writer = new BufferedWriter(new FileWriter(settingsFile));
            for (int s = 0; s < js.length; s++) {
                logger.log(Level.FINE, "ExportTool.writeSettings, writing "
                        + js[s]);
                writer.write(js[s]);
                if (s < js.length - 1) {
                    writer.write("\n");
                }
            }
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogConfigurator.getErrorHandler().userError("ExportTool.writeSettings_couldntWriteFile", new Object[0]);
        }
    }

    /**
     * Returns eight lines: font, font size, template, HTML flag, PDF flag, PS flag, stylesheet id
     * and CSV flag. A seven-line file from before the CSV option gets "false" appended. A file
     * longer than eight lines makes the array index fail, and the reader is never closed.
     */
    public String[] getSettings() {
        String[] result = new String[8];
        String fontTypeSet = "Verdana";
        String fontSizeSet = defaultFontSize;
        String templateNameSet = "";
        String pdfChkBoxSet = "false";
        String psChkBoxSet = "false";
        String stylesheetSet = defaultExportId;
        String csvChkBoxSet = "false";
        // Defaults in file order; the HTML flag defaults to "true" and the other output flags to
        // "false", so a first export without a settings file proposes HTML only.
        String[] defaultSettings = { fontTypeSet, fontSizeSet, templateNameSet,
                "true", pdfChkBoxSet, psChkBoxSet, stylesheetSet,
                csvChkBoxSet };
        File settings = new File(settingsFile);
        if (!settings.exists()) {
            return defaultSettings;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(settingsFile));
            String nextLine = "";
            int line = 0;
            while ((nextLine = reader.readLine()) != null) {
                logger.log(Level.FINE, "ExportTool.readSettings, writing "
                        + nextLine);
                // Lines are stored by position, so slot 0 is the font, slot 1 the size, and so on,
                // matching the order writeSettings writes.
                result[line] = nextLine;
                line++;
            }
            if (line == 7) { // settings without the csv entry
                result[7] = "false"; // add "false" for csv-checkBox
            }
            return result;
        } catch (IOException e) {
            LogConfigurator.getErrorHandler().userError("ExportTool.readSettings_couldntReadFile", new Object[0]);
            return defaultSettings;
        }
    }

    /**
     * Runs one export for the given settings. Factor descriptions are turned into HTML links for
     * the duration of the export and restored at the end, so every path that returns after that
     * point must restore them, as the early return for 250 or more elements does. Returns false
     * when the element limit is hit or the project fails validation.
     */
    public boolean runSimulationExport(final Project project2, final HTMLExport htmlExport2,
            final ExportSettings es) {
        ContextManager2 contextManager = this.screenState6.getModel();
        // The workstep is set to Project_definition before anything else; it is switched to
        // Simulation only when a simulation was run for the export.
        contextManager.setWorkstep("Project_definition");
        boolean isAutoExport = es.isQuiet();
        boolean isOk = true;
        // The global exporting flag is raised for the whole export and reset on both return paths.
        AppUtils.exporting = true;
        htmlExport = htmlExport2;
        boolean ordTableFlag;
        Scenario scenario = contextManager.getScenario();

        // Box coordinates are reset and external ids assigned before images and pages are written,
        // so diagram images and subsystem page names share the same ids.
        ModelUtilities.resetBoxCoords(scenario);

        ModelUtilities.assignExternalIds(project2);

        // The element list chosen in the settings becomes the HTMLExport selection, replacing
        // whatever the sheet held before.
        List refs2 = es.getExportElements();
        WaitDialogThread progDiag = new WaitDialogThread((I18N.get(
                "GUI").getString("WaitMessage.text")));
        // In quiet mode no progress dialog is started, though destroy is still called on it later.
        if (!isAutoExport) {
            progDiag.start();
        }

        // Original descriptions are kept per factor so they can be put back after the templates
        // have read the link-converted text.
        Map factorDescrs = new HashMap();
        List factors = scenario.findElementsByClass(Factor.class);
        Factor factor;
        String description;
        for (int i1 = 0; i1 < factors.size(); i1++) {
            factor = (Factor) factors.get(i1);
            description = factor.getDescription();
            factorDescrs.put(factor, description);
            description = AppUtils.linksToHtml(description);
            factor.setDescription(description);
        }

        htmlExport.setRefs(refs2);
        // Settings are saved before any output is written, so they persist even if the export
        // later fails.
        writeSettings(es.getSetting());

        if (htmlExport.getStylesheetName().endsWith("project.css")) {
            writeCssFile();
        }
        // The parameter array from the settings is shared by the FO transform and the HTML main
        // page; slot 0 holds the font and slot 4 the header colour used by the table writers.
        String[][] parameters = es.getParameters(false);
        String exPathFileName = es.getFileName(null);
        String imgDirEnding = I18N
                        .get("GUI")
                        .getString("ExportControl.imagesDirEnding");
        // Example: base "/out/report" gives the images directory "/out/report" plus the translated
        // ending, the FO file formatobject.fo inside it, and "/out/report_simtable.pdf" for the
        // tables.
        String imagesDirPathAndName = exPathFileName
                + imgDirEnding;
        String imaDirString = imagesDirPathAndName;
        String htmlFileName = exPathFileName.substring(exPathFileName
                .lastIndexOf(File.separator) + 1, exPathFileName.length());
        String foFile = imaDirString + File.separator + "formatobject"
                + ".fo";
        String ordPdfName = exPathFileName + "_simtable.pdf";

        // Exports of 250 or more selected elements are refused; in quiet mode the refusal is
        // silent and only the false result reports it.
        if (htmlExport.getRefs().size() >= 250) {
            if (!isAutoExport) {
                LogConfigurator.getErrorHandler().reportWarning("ExportTool.EXPORT_ACTION_more_than_max_amount_{0}", new Object[] { Integer.valueOf(250) });
                progDiag.destroy();
            }
            for (int i1 = 0; i1 < factors.size(); i1++) {
                factor = (Factor) factors.get(i1);
                factor.setDescription((String) factorDescrs.get(factor));
            }
            AppUtils.exporting = false;
            return false;
        }
        // ordTableFlag marks any chart, table or slider in the selection, which forces a
        // simulation run; ordTablesFlag marks only tables of type ordinaryType, which get their
        // own HTML, PDF and CSV table output.
        ordTableFlag = false;// a simulation element (chart, table or slider) was selected
        boolean ordTablesFlag = false;
        boolean imageExpOkFlag = true;

        ArrayList ordinaryTables = new ArrayList();
        // Elements are scanned only when at least one output is chosen; charts, tables and sliders
        // set ordTableFlag, and ordinary tables are also collected in selection order.
        if (es.isHTMLChecked() || es.isPDFChecked() || es.isPSChecked() || es.isCsvChecked()) {
            List refList = htmlExport.getRefs();
            for (int i1 = 0; i1 < refList.size(); i1++) {
                Element2 elem = (Element2) refList.get(i1);
                if (elem instanceof Chart || elem instanceof Table || elem instanceof InputManip) {
                    ordTableFlag = true;
                    if (elem instanceof Table) {
                        if ("ordinaryType".equals(elem.getProperty("type"))) {
                            ordTablesFlag = true;
                            ordinaryTables.add((Table) elem);
                        }
                    }
                }
            }

            if (ordTableFlag) {

                ValidatorService validatorService = (ValidatorService) this.screenState6.getMethods()
                        .findComponent("Validators");
                // On an invalid project all simulation elements are dropped from the selection and
                // the link list and overview parameters are rebuilt without them, so the templates
                // do not link to pages that will not be written.
                if (!validatorService.hasNoErrors()) {
                    if (!isAutoExport) {
                        progDiag.destroy();
                        JOptionPane.showMessageDialog(null, I18N.get("Errors")
                                .getString(
                                        "WorkstepAction.invalidateProject"),
                                I18N.get("Errors").getString(
                                        "WorkstepAction.invalidateProjectTitle"),
                                JOptionPane.WARNING_MESSAGE);
                    }
                    ordTableFlag = false;
                    ordTablesFlag = false;
                    isOk = false;
                    // The list removed from is htmlExport's refs itself, so the later images,
                    // pages and CSV all see the reduced selection.
                    List elementList = htmlExport.getRefs();
                    // Removal walks backwards so earlier indices stay valid while elements are
                    // removed.
                    for (int i1 = elementList.size() - 1; i1 >= 0; i1--) {
                        Object elem = elementList.get(i1);
                        if (elem instanceof Chart || elem instanceof Table || elem instanceof InputManip) {
                            elementList.remove(i1);
                        }
                    }
                    StringBuffer emptyPage = new StringBuffer();
                    // Slots 8 and 9 of both parameter rows are overwritten here; getParameters
                    // must return arrays with at least ten columns.
                    parameters[0][8] = "linklist";
                    // buildLinkList fills emptyPage as well as returning the link list, so the
                    // overview parameter is read from the buffer after the call.
                    parameters[1][8] = ExportRobot.buildLinkList(htmlExport, emptyPage);
                    parameters[0][9] = "simulationOverview";
                    parameters[1][9] = emptyPage.toString().trim();

                } else {
                    // The run is started without waiting, so the loop below polls every 100 ms
                    // until the state reaches 3 or more; a simulation that never gets there blocks
                    // this thread, and an interrupt is swallowed and polling continues.
                    actionRegistry.getAction("SystemDynamics.runSimulation").withArguments(new Object[] { Boolean.FALSE }).actionPerformed(
                                             new ActionEvent(this, -1, getClass().getName()));
                    List simulations = ProjectQueries.listSimulations(project2);
                    // The first simulation of project2 is polled; its state must reach 3 before
                    // any export output is written.
                    Simulation simu = (Simulation) simulations.get(0);
                    logger.log(Level.FINE, "before: simu state = " + simu.getState());
                    while (simu.getState() < 3) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                    logger.log(Level.FINE, " after: simu state = " + simu.getState());

                    if (!"Simulation".equals(contextManager.getCurrentWorkstep().getName())) {
                        contextManager.setWorkstep("Simulation");
                    }
                }
            }// ordTableFlag
            // Element images are written only when there is something besides a lone description
            // to export and an HTML, PDF or PS output is selected; isImageDirCurrent currently
            // always answers false, so images are regenerated every time.
            if (isExportNeeded(es) && !isImageDirCurrent(imaDirString)) {
                try {
                    // Images are exported from htmlExport's refs as they stand now, after a failed
                    // validation may have removed the simulation elements.
                    exportElementImages(htmlExport.getRefs(), imaDirString);
                } catch (OutOfMemoryError ex) {
                    // An out-of-memory error during image export is caught so the text exports
                    // still run; it later blocks only the PDF render.
                    imageExpOkFlag = false;
                    if (!isAutoExport) {
                        LogConfigurator.getErrorHandler().userError("ExportTool.EXPORT_ACTION_exceptionCreateImages_{0}", ex);
                    }
                }
            }
            if (es.isHTMLChecked() && ordTablesFlag) {
                writeSimtableHtml(ordinaryTables, es, parameters);
            }
            if ((es.isPDFChecked() || es.isPSChecked()) && ordTablesFlag) {
                // The table PDF is written for PS as well, but it is merged only in the PDF branch
                // and is otherwise left beside the other files.
                writeSimtablePdf(ordinaryTables, es, parameters, ordPdfName);
            }
        }// htmlOrPdf

        if (es.isPDFChecked() || es.isPSChecked()) {
            try {
                // The FO transform runs with Helvetica as font parameter, and the user's font is
                // put back afterwards for the HTML templates; if the transform throws, the restore
                // line is skipped and the HTML pass also gets Helvetica.
                String fontType = parameters[1][0];
                parameters[1][0] = "Helvetica";

                // The FO file goes into the images directory, which isImageDirCurrent creates when
                // images are exported.
                transformProjectToXml(project2, foFile, foTemplate, parameters);

                parameters[1][0] = fontType;
            } catch (TransformerFactoryConfigurationError ex) {
                LogConfigurator.getErrorHandler().userError("ExportTool.EXPORT_ACTION_TransformerFactoryConfigurationError_{0}", ex);
            } catch (TransformerException ex) {
                LogConfigurator.getErrorHandler().userError("ExportTool.EXPORT_ACTION_TransformerException_{0}", ex);
            }
        }

        Element2 element;
        if (es.isHTMLChecked()) {
            try {
                // Example: base "/out/report" gives the main page /out/report.htm, rendered with
                // the parameter row the FO pass restored.
                transformXmlToProject(project2, es.getFileName(null) + ".htm",
                        htmlTemplate, parameters);
                List refsForHtml = htmlExport.getRefs();
                List relatedSubs = new ArrayList();
                for (int i1 = 0; i1 < refsForHtml.size(); i1++) {
                    element = (Element2) refsForHtml.get(i1);
                    if (element instanceof Subsystem
                            || element instanceof Diagram) {
                        Subsystem sub = null;
                        if (element instanceof Subsystem) {
                            sub = (Subsystem) element;
                        } else {
                            sub = (Subsystem) element.getProperty("ref");
                        }
                        // A subsystem and its diagram can both be selected; relatedSubs makes sure
                        // each subsystem page is written only once, named after its external id.
                        if (!relatedSubs.contains(sub)) {
                            // Example: a subsystem with external id 7 gets the page report_7.htm
                            // under the images directory; setSubsystem is called before
                            // getParameters(true) so the parameters are built for that subsystem.
                            String i = sub.getExternalId();
                            es.setSubsystem(sub);
                            String[][] parameters2 = es.getParameters(true);
                            transformXmlToProject(project2, es
                                    .getFileName(imgDirEnding
                                            + File.separator + htmlFileName
                                            + "_" + i)
                                    + ".htm", subsystemTemplate, parameters2);
                            relatedSubs.add(sub);
                        }
                    }
                }
                if (ordTableFlag) {
                    // The simulation-result page is written whenever any simulation element is
                    // still selected, including when only charts or sliders were chosen.
                    String simResultsFile = es
                            .getFileName(imgDirEnding + File.separator
                                    + htmlFileName + "_simresults")
                            + ".htm";
                    String[][] parameters2 = es.getParameters(true);
                    transformXmlToProject(project2, simResultsFile, simresultTemplate,
                            parameters2);
                }
            } catch (TransformerFactoryConfigurationError ex) {
                if (!isAutoExport) {
                    LogConfigurator.getErrorHandler().userError("ExportTool.EXPORT_ACTION_TransformerFactoryConfigurationError_{0}", ex);
                }
            } catch (TransformerException ex) {
                if (!isAutoExport) {
                    LogConfigurator.getErrorHandler().userError("ExportTool.EXPORT_ACTION_TransformerException_{0}", ex);
                }
            }

            if (ModelerSettings.isRelativeData()) {
                String strImgDirPath = es
                        .getFileName(imgDirEnding);
                copyRelPathImages(strImgDirPath);
                cutPathSlashes(strImgDirPath);
            }

        } // if HTML

        // Transformation has been done: Now, let FOP do its job:
        if (es.isPDFChecked()) {
            // An out-of-memory error during image export blocks only the PDF; PostScript below is
            // still rendered from the same FO file.
            if (!imageExpOkFlag) {
                if (!isAutoExport) {
                    LogConfigurator.getErrorHandler().userError(
                            "ExportTool.noPdfPossible", new Object[0]);
                }
            } else {
                try {
                    // Renderer 1 is PDF and 7 is PostScript in this FOP driver. The simulation
                    // table PDF is merged behind the project PDF, and mergePdfs leaves the merged
                    // result under the project PDF name.
                    renderWithFop(foFile, exPathFileName + ".pdf", 1);
                    // Only the PDF is merged; the merged file ends up under the name report.pdf,
                    // and report_simtable.pdf is deleted.
                    if (ordTablesFlag) { // merge simtable-pdf to project-pdf
                        mergePdfs(exPathFileName + ".pdf", ordPdfName, exPathFileName
                                + "_output.pdf");
                    }
                } catch (IOException ioex) {
                    if (!isAutoExport) {
                        JOptionPane
                                .showMessageDialog(
                                        null,
                                        I18N
                                                .get("GUI")
                                                .getString(
                                                        "ExportTool.pdfExportError1")
                                                + es
                                                        .getFileName(null)
                                                + ".pdf"
                                                + I18N
                                                        .get(
                                                                "GUI")
                                                        .getString(
                                                                "ExportTool.pdfExportError2"),
                                        I18N.get("GUI").getString(
                                                "ExportTool.pdfExportErrorTitle"),
                                        JOptionPane.ERROR_MESSAGE);
                    }
                } catch (FOPException fex) {
                    if (!isAutoExport) {
                        LogConfigurator.getErrorHandler().userError("ExportTool.EXPORT_ACTION_FOP_Exception_{0}", fex);
                    }
                } finally {
                    // The progress dialog is destroyed in several places; this relies on destroy
                    // being harmless when called again or when the dialog was never started.
                    progDiag.destroy();
                }
            }
        }

        if (es.isPSChecked()) {
            try {
                // PostScript goes to <base>.ps; an IOException shows the same message as for PDF,
                // naming the .pdf file.
                renderWithFop(foFile, exPathFileName + ".ps", 7);

            } catch (IOException ioex) {
                if (!isAutoExport) {
                    JOptionPane
                            .showMessageDialog(
                                    null,
                                    I18N.get("GUI").getString(
                                            "ExportTool.pdfExportError1")
                                            + es
                                                    .getFileName(null)
                                            + ".pdf"
                                            + I18N
                                                    .get(
                                                            "GUI")
                                                    .getString(
                                                            "ExportTool.pdfExportError2"),
                                    I18N.get("GUI").getString(
                                            "ExportTool.pdfExportErrorTitle"),
                                    JOptionPane.ERROR_MESSAGE);
                }
            } catch (FOPException fex) {
                if (!isAutoExport) {
                    LogConfigurator.getErrorHandler().userError("ExportTool.EXPORT_ACTION_FOP_Exception_{0}", fex);
                }
            } finally {
                progDiag.destroy();
            }
        }

        // This call covers the runs that render neither PDF nor PS, so the progress dialog is
        // closed before the CSV step.
        progDiag.destroy();

        if (es.isCsvChecked()) {
            try {
                // The CSV step runs last and without the progress dialog; an IOException here is
                // reported only in interactive mode and does not change the returned value.
                writeCsvExport(exPathFileName);
            } catch (IOException ioex) {
                if (!isAutoExport) {
                    LogConfigurator.getErrorHandler().userError("ExportTool_IOExcption_for_{0}", new Object[] { ioex.getMessage() });
                }
            }
        }

        // Restore original descriptions:
        for (int i1 = 0; i1 < factors.size(); i1++) {
            // The descriptions saved before the export are put back, so the link-converted HTML
            // text does not stay in the model.
            factor = (Factor) factors.get(i1);
            description = (String) factorDescrs.get(factor);
            factor.setDescription(description);
        }

        // The global flag is reset here and on the early return for too many elements.
        AppUtils.exporting = false;
        // false only when validation removed the simulation elements; template, FOP, image and CSV
        // failures are reported but still return true.
        return isOk;
    }

}
