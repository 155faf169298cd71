/*
 * Runs a multi-sheet tool in which each sheet is a DiagramControl showing one Diagram, and
 * registers the actions that open, switch, export and print those diagrams. Most opening actions
 * wrap their work in an undo transaction that is rolled back on any Throwable and ended in every
 * case. They all funnel into createSheetView, which finds or builds the sheet through createSheet
 * and getOrCreateSheet. It then swaps the active sheet, moves refGroupListener to the new
 * diagram's ref group, records the change, may propagate the subsystem, refreshes the toolbar and
 * passes the diagram to the DominantPathTool. initialize must run first, because it resolves
 * componentFactory and modelExplorerTool and registers the actions.
 */
package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.actions.BaseAction;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ToolScreen;
import de.fenmedor.gui.layout.ToolBarHolder;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.AbstractTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.ScrollPaneHost;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.diagrams.kits.DiagramKitApi;
import de.fenmedor.gui.tools.explorer.ModelExplorerTool;
import de.fenmedor.gui.tools.quickfixes.DiagramControlHolder;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.editor.ElementFactory;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.model.ModelAdapter;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Draft;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Exploration;
import de.fenmedor.model.elems.LoopLabel;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;
import de.norvovio.isp.krueger.export.ExportUI;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JWindow;

import org.jgraph.graph.DefaultGraphCell;

public class DiagramTool extends AbstractMultiSheetTool implements
        DiagramKitFactory, DiagramTool2, ScrollPaneHost {
    // =============================================================== ATTRIBUTES
    // ----------------------------------------------------------- VARIABLES
    private Logger logger = Logger.getLogger(this.getClass().getPackage()
            .getName());

    /**
     * Resolved in initialize; the open-diagram action uses it to expand the opened subsystem's
     * node.
     */
    private ModelExplorerTool modelExplorerTool;

    /**
     * Attached to the scenario in initialize and to the current diagram's ref group in
     * createSheetView. Any property change clears the selection and then closes sheets that show a
     * root diagram.
     */
    private final PropertyChangeListener refGroupListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            select(null);
            closeInvalidSheets();
        }
    };

    // ------------------------------------------------------------- ACTIONS
    private IDecisiveAction propertiesAction;

    private IDecisiveAction modelDetailsAction;

    private IDecisiveAction brainstormingAction;

    private IDecisiveAction cldAction;

    private IDecisiveAction openDiagramAction;

    private IDecisiveAction selectionAction;

    private IDecisiveAction parentDiagramAction;

    private IDecisiveAction saveAsAction;

    private IDecisiveAction printAction;

    private IDecisiveAction cldDiagramsAction;

    private IDecisiveAction cldSfdViewAction;

    private BaseAction toggleSfdViewAction;

    private boolean scenarioChanging; // set while the scenario changes; suppresses tool selection

    /**
     * Set only in parametrize; while false, updateSubsystemRef leaves the context's subsystem
     * unchanged.
     */
    private boolean propagatesSubsystem; // <role>.PROPAGATES_SUBSYSTEM = yes in the composition config

    /**
     * Off-screen control built without a dominant-path sheet, used only by showAt to render an
     * element to an image file.
     */
    private DiagramControl model_details;

    /**
     * Hosts model_details' presentation and is packed before each export, so that presentation is
     * laid out with real sizes.
     */
    private JWindow window;

    // ---------------------------------------------------------------- ACTIONS
    private IDecisiveAction createPropertiesAction() {
        // Argument 0 is the clicked element. Because && binds tighter than ||, the test accepts
        // boxes that are not subsystems, any Arrow and any LoopLabel; everything else is ignored
        // without a message.
        return new AbstractDecisiveAction(translate("showProperties")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                logger.fine("action show properties.");
                Object o = getArgument(0);
                if (o instanceof Box && !((Box) o).isSubsystem() || o instanceof Arrow
                        || o instanceof LoopLabel) {
                    screenState.addModelElement((Element2) o);
                }
            }
        };
    }

    private IDecisiveAction createModelDetailsAction() {
        return new AbstractDecisiveAction(translate("openModelDetails")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Element2 model = getCurrentDiagram().getRef();
                // The transaction is taken from the element's storage before the null test below.
                // A diagram without a reference takes it from the scenario's storage instead.
                UndoTransaction trans = (model != null ? model.getStorage()
                        : contextManager.getScenario().getStorage()).createEdit(
                        I18N.get("Undo").getString(
                                "UndoableEdit.openModelDetails"), true);
                try {
                    // A diagram whose reference is not a Subsystem shows the scenario's whole
                    // model instead, so the details view always gets some element.
                    if (model == null || !(model instanceof Subsystem)) {
                        model = contextManager.getScenario().getModel();
                    }
                    screenState.addModelElement(model);
                } catch (Throwable x) {
                    trans.rollback(x, "openModelDetails");
                } finally {
                    trans.end();
                }
            }
        };
    }

    /**
     * Returns the active sheet's abstraction cast to Diagram, or null when no sheet is active;
     * createSheetView compares its value before and after switching.
     */
    private Diagram getCurrentDiagram() {
        if (currentSheet != null) {
            return (Diagram) currentSheet.getAbstraction();
        } else {
            return null;
        }
    }

    private IDecisiveAction createBrainstormingAction() {
        return new AbstractDecisiveAction(translate("openContextBrainstorming")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // the diagram made on the first visit is no step of the user's: not significant
                UndoTransaction trans = contextManager
                        .getProject()
                        .getStorage()
                        .createEdit(
                                I18N.get("Undo").getString(
                                        "UndoableEdit.openContextBrainstorming"),
                                false);
                try {
                    // Finds the latest brainstorming diagram in the exploration, or creates it,
                    // and then opens it.
                    openBrainstormingDiagram();
                } catch (Throwable x) {
                    trans.rollback(x, "openContextBrainstorming");
                } finally {
                    trans.end();
                }
            }
        };
    }

    private IDecisiveAction createCldAction() {
        return new AbstractDecisiveAction(translate("openContextCld")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Recorded in the project's storage; argument 0 is the view type string handed to
                // openDiagramOfType.
                UndoTransaction trans = contextManager.getProject().getStorage()
                        .createEdit(I18N.get("Undo").getString("UndoableEdit.openContextCld"), true);
                try {
                    String type = (String) getArgument(0);
                    logger.log(Level.FINER, "in OPEN_DIAGRAMM_ACTION ({0})", type);
                    openDiagramOfType(type);
                } catch (Throwable x) {
                    trans.rollback(x, "openContextCld");
                } finally {
                    trans.end();
                }
            }
        };
    }

    private IDecisiveAction createOpenDiagramAction() {
        return new AbstractDecisiveAction(translate("openDiagram")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Diagram diagram = (Diagram) getArgument(0);
                logger.log(Level.FINER, "in OPEN_DIAGRAM_ACTION ({0})", diagram);
                // The edit is recorded in the storage of the diagram being opened.
                UndoTransaction trans = diagram.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.openDiagram"), true);
                try {
                    createSheetView(diagram);
                } catch (Throwable x) {
                    trans.rollback(x, "openDiagram");
                } finally {
                    trans.end();
                }
                // Once the diagram is open, a diagram that refers to a Subsystem also expands that
                // subsystem's node in the model explorer.
                if (diagram != null) {
                    Element2 model = diagram.getRef();
                    if (model instanceof Subsystem) {
                        modelExplorerTool.setExpanded((Subsystem) model, true);
                    }
                }
            }
        };
    }

    /**
     * Create the action that opens the diagram of the selected subsystem.
     * 
     * @return the action
     */
    private IDecisiveAction createSelectionAction() {
        // Opens the diagram of the single selected subsystem box through openSelectedDiagram,
        // inside an undo transaction on the scenario's storage.
        return new AbstractDecisiveAction(translate("openSelection")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                UndoTransaction trans = contextManager
                        .getScenario()
                        .getStorage()
                        .createEdit(
                                I18N.get("Undo").getString(
                                        "UndoableEdit.openSelection"), true);
                try {
                    logger.fine("in OPEN_SELECTION_ACTION");
                    openSelectedDiagram(e);
                } catch (Throwable x) {
                    trans.rollback(x, "openSelection");
                } finally {
                    trans.end();
                }
            }

            @Override
            public void refresh() {
                // Enabled only when the tool's selection is a Box that is a subsystem; a null
                // selection or any other object disables it.
                Object selection = DiagramTool.this.getSelection();
                if (selection != null) {
                    setEnabled(selection instanceof Box
                            && ((Box) selection).isSubsystem());
                } else {
                    setEnabled(false);
                }
            }
        };
    }

    private IDecisiveAction createParentDiagramAction() {
        return new AbstractDecisiveAction(translate("parentDiagram")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With no parent, pd is null, and createSheetView(null) returns null without
                // touching any sheet, so the action then does nothing.
                Diagram pd = EditingUtilities.parentDiagram(getCurrentDiagram());
                UndoTransaction trans = contextManager.getScenario().getStorage()
                        .createEdit(I18N.get("Undo").getString("UndoableEdit.openParentDiagram"), true);
                try {
                    createSheetView(pd);
                } catch (Throwable x) {
                    trans.rollback(x, "parentDiagram");
                } finally {
                    trans.end();
                }
            }

            @Override
            public void refresh() {
                // Enabled only in the Causal_analysis or Quantification workstep, with a current
                // diagram that has a parent diagram.
                Diagram diagram = getCurrentDiagram();
                String stepName = contextManager.getCurrentWorkstep().getName();
                if (("Causal_analysis".equals(stepName) || "Quantification".equals(stepName)) && diagram != null) {
                    if (EditingUtilities.parentDiagram(diagram) != null) {
                        setEnabled(true);
                    } else {
                        setEnabled(false);
                    }
                } else {
                    setEnabled(false);
                }
            }
        };
    }

    private IDecisiveAction createSaveAsAction() {
        return new AbstractDecisiveAction(translate("saveAs")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Argument 0 is either a tool role, looked up through componentFactory, or a
                // ScrollPaneHost itself. registerActions binds this tool's role as the default.
                ScrollPaneHost dt = null;
                Object arg = getArgument(0);
                if (arg instanceof String) {
                    dt = (ScrollPaneHost) componentFactory
                            .findTool((String) arg);
                } else if (arg instanceof ScrollPaneHost) {
                    dt = (ScrollPaneHost) arg;
                }
                if (arg != null) {
                    JScrollPane sp = dt.getScrollPane();
                    // The exported component is the viewport's view, not the scroll pane, so the
                    // whole diagram is written rather than only the visible part; the scroll pane
                    // is still passed along.
                    Component comp = sp.getViewport().getView();
                    try {
                        // The title is the active sheet's abstraction as text, empty when no sheet
                        // is active; a tool with role "TreeTool" uses its own title instead.
                        String title = "";
                        if (((AbstractTool) dt).getActiveSheet() != null) {
                            title = ((AbstractTool) dt).getActiveSheet()
                                    .getAbstraction().toString();
                        }
                        SheetTool st = (SheetTool) dt;
                        if ("TreeTool".equals(st.getRole())) {
                            title = st.getTitle();
                        }
                        ExportUI.exportDialog(comp, sp, title);
                    } catch (IOException e1) {
                        // An IOException from the export dialog is reported through the error
                        // handler under the key SAVEAS.ioerror and goes no further.
                        LogConfigurator.getErrorHandler().errorWithCause(
                                "SAVEAS.ioerror",
                                e1);
                    }
                }

            }
        };
    }

    /**
     * Create the print action.
     * 
     * @return the action
     */
    private IDecisiveAction createPrintAction() {
        return new AbstractDecisiveAction(translate("print")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
                // Except on Mac OS, the request is preset to one copy of ISO A4 in landscape; on
                // Mac the attribute set stays empty.
                if (!System.getProperty("os.name").trim().startsWith("Mac")) {
                    aset.add(new Copies(1));
                    aset.add(MediaSizeName.ISO_A4);
                    aset.add(OrientationRequested.LANDSCAPE);
                }
                String title = "";
                JComponent comp = DiagramTool.this.getPresentation();
                String arg = (String) getArgument(0);
                // Argument 0 is a tool role, by default this tool's role. FactorImpactTool prints
                // its whole presentation; any other tool prints its scroll pane's view.
                if (arg != null) {
                    ScrollPaneHost dt = (ScrollPaneHost) componentFactory.findTool(arg);
                    if ("FactorImpactTool".equals(((SheetTool) dt).getRole())) {
                        comp = ((SheetTool) dt).getPresentation();
                    } else {
                        comp = (JComponent) dt.getScrollPane().getViewport().getView();
                    }
                    title = ((AbstractTool) dt).getTitle();
                    // Builds an HTML heading from the tool title, then the user.name property
                    // ("unknown" if unset) and the current time; for a tool titled Loops this
                    // begins "<html><h1>Loops</h1><h2>by ".
                    title = "<html><h1>" + title + "</h1><h2>by " + System.getProperty("user.name", "unknown")
                            + " at " + Calendar.getInstance().getTime().toString() + "</h2></html>";
                } else {
                    // With no argument, the current diagram's name is used as the heading instead.
                    title = "<html><h1>" + getCurrentDiagram().getName()
                            + "</h1><h2>by " + System.getProperty("user.name", "unknown")
                            + " at " + Calendar.getInstance().getTime().toString() + "</h2></html>";
                }
                // Printing itself is left to the registered "FileDialogue.print" action, which is
                // created with the component, title and attributes and invoked at once with the
                // same event.
                actionRegistry.createAction("FileDialogue.print", comp, title, aset)
                        .actionPerformed(e);
            }
        };
    }

    private IDecisiveAction createCldDiagramsAction() {
        return new AbstractDecisiveAction(translate("cld_diagrams")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Lists every Diagram in the current scenario; with none, an error message is
                // shown and nothing opens.
                List allDiagrams = contextManager.getScenario().getElementsByClass(Diagram.class);

                if (allDiagrams.isEmpty()) {
                    LogConfigurator.getErrorHandler().errorMessage(
                            "DiagramTool.no_diagrams_found_message");
                } else {
                    // The chooser starts with nothing preselected. A cancelled (null) or empty
                    // result returns, and only the first chosen diagram is opened.
                    List result = screenState.getDialogHandler().chooseList(
                            allDiagrams,
                            Collections.EMPTY_LIST,
                            I18N.get("GUI").getString(
                                    "DiagramTool.diagramchooser_window_title"),
                            null);

                    if (result == null || result.size() == 0) {
                        return;
                    }

                    Diagram diagram = (Diagram) result.get(0);
                    UndoTransaction trans = diagram.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.open_diagram", diagram.getName()), true);
                    try {
                        // A "cld" diagram may only be shown in Causal_analysis or Quantification.
                        // From any other step, such as Exploration, stepName becomes
                        // Causal_analysis.
                        String stepName = contextManager.getCurrentWorkstep().getName();
                        if ("cld".equals(diagram.getType()) && !stepName.equals("Causal_analysis") && !stepName.equals("Quantification")) {
                            stepName = "Causal_analysis";
                        }
                        // setWorkstep is called only when hasWorkstep reports the step absent.
                        if (!contextManager.hasWorkstep(stepName)) {
                            contextManager.setWorkstep(stepName);
                        }
                        // Opening goes through the tool registered as "DiagramTool" after
                        // selecting it in the application frame, not necessarily through this
                        // instance.
                        SheetTool dt = componentFactory.findTool("DiagramTool");
                        screenState.getApplicationFrame().selectTool("DiagramTool");
                        dt.createSheetView(diagram);
                    } catch (Throwable x) {
                        trans.rollback(x, "toggleSfdView");
                    } finally {
                        trans.end();
                    }
                }
            }
        };
    }

    private IDecisiveAction createCldSfdViewAction() {
        return new AbstractDecisiveAction(translate("cldSfdView")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Argument 0 is the target type. Only a real change of type creates an undo edit,
                // so asking for the current type leaves no entry. Unlike the toggle action, the
                // sheet's abstraction is not re-applied here.
                UndoStorage storage = getCurrentDiagram().getStorage();
                String curType = getCurrentDiagram().getType();
                String type = (String) getArgument(0);
                if (!curType.equals(type)) {
                    UndoTransaction trans = storage.createEdit(I18N.get("Undo").getString("UndoableEdit.showCLDSFDView"), true);
                    try {
                        getCurrentDiagram().setType(type);
                    } catch (Throwable x) {
                        trans.rollback(x, "cldSfdView");
                    } finally {
                        trans.end();
                    }
                }
            }
        };
    }

    private BaseAction createToggleSfdViewAction() {
        return new BaseAction(translate("toggleSfdView")) {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Calls the base action's own handling first, then switches the current diagram
                // between "cld" and "sfd".
                super.actionPerformed(arg0);
                Diagram diagram = getCurrentDiagram();
                UndoStorage storage = diagram.getStorage();
                ISheet sheet = DiagramTool.this.getActiveSheet();
                UndoTransaction trans = storage.beginTransaction(I18N.get("Undo").getString("UndoableEdit.showCLDSFDView"), true, false);
                try {
                    String type = diagram.getType();
                    // Swaps cld to sfd and sfd to cld, and keeps the action's selected state equal
                    // to "the diagram is sfd"; any other type is left untouched. The same diagram
                    // is re-applied to the sheet so it is drawn again in the new type.
                    if ("cld".equals(type)) {
                        diagram.setType("sfd");
                        setSelected(true);
                        sheet.setAbstraction(diagram);
                    } else if ("sfd".equals(type)) {
                        diagram.setType("cld");
                        setSelected(false);
                        sheet.setAbstraction(diagram);
                    }
                } catch (Throwable x) {
                    trans.rollback(x, "toggleSfdView");
                } finally {
                    trans.end();
                }
            }
        };
    }

    // ------------------------------------------------------- PROTECTED METHODS
    /**
     * Handle the select action.
     * <p>
     * The active sheet specifies all selected cells that are displayed in the
     * diagram. If exactly one model element is found open a view for a
     * subsystem.
     * 
     * @param event
     *            the action event
     */
    protected void openSelectedDiagram(ActionEvent event) {
        Element2 found = null;
        IDiagramControl control = (IDiagramControl) getActiveSheet();
        // Only the active sheet's selection cells are read; this method assumes the active sheet
        // is an IDiagramControl.
        Object[] selections = control.getSelectionCells();
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "{0}.openSelection: #selectedCells={1}",
                    new Object[] { getRole(), new Integer(selections.length) });
        }
        // Exactly one selected cell is considered, so the loop runs once; with none or several,
        // found stays null and nothing opens.
        if (selections.length == 1) {
            for (int i = 0; i < selections.length; i++) {
                found = (Element2) ((DefaultGraphCell) selections[i])
                        .getUserObject();
            }
        }
        if (found == null) {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "{0}.openSelection: No model element found", getRole());
            }
        } else if (found instanceof Box) {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER,
                        "{0}.openSelection: Found model element {1}",
                        new Object[] { getRole(), found });
            }
            // A Box's reference is taken as a Subsystem, and the diagram found for that subsystem
            // is opened.
            createSheetView(EditingUtilities.findDiagram((Subsystem) ((Box) found).getRef()));
        }
    }

    /**
     * Open a view for the model diagram in this case.
     * 
     * @param type
     *            the model type
     */
    protected void openDiagramOfType(String type) {
        // The diagram is looked up for the context's current subsystem before any sheet is closed.
        // applyModelType runs before createSheetView, so existing sheets are redrawn for the new
        // type before the diagram is activated.
        Diagram diagram = EditingUtilities.findDiagram(contextManager
                .getSubsystem());
        closeInvalidSheets();
        applyModelType(type);
        createSheetView(diagram);
    }

    /**
     * Activate the sheets for a specific model type.
     * 
     * @param type
     *            the model type
     */
    private void applyModelType(String type) {
        // Stores the type as the context's view-state key. The compare is null-safe: from "cld" to
        // "cld" nothing is redrawn, while from null to "cld" every sheet and the toolbar are
        // refreshed.
        String oldType = contextManager.getViewStateKey();
        contextManager.setViewStateKey(type);
        if (!ModelUtilities.equalsNullSafe(oldType, type)) {
            // re-apply the abstractions so that the sheets are redrawn
            ISheet sheets[] = getSheets();
            for (int i = 0; i < sheets.length; i++) {
                sheets[i].setAbstraction(sheets[i].getAbstraction());
            }
            updateToolBar();
        }
    }

    /**
     * Open a view for the brainstorming diagram.
     */
    protected void openBrainstormingDiagram() {
        Diagram brainstormingDiagram = null;

        Project model = contextManager.getProject();
        Exploration exploration = model.getExploration();
        // A project written without an exploration part gets one, with its draft, as a new
        // project has.
        if (exploration == null) {
            exploration = new Exploration();
            model.addElement(exploration);
            exploration.addElement(new Draft());
        }
        List diagrams = exploration.getElementsByClass(Diagram.class);
        // Scans from the end of the list, so the brainstorming diagram last in list order wins
        // when there are several.
        for (int i = diagrams.size() - 1; i >= 0; i--) {
            Diagram current = (Diagram) diagrams.get(i);
            if ("brainstorming".equals(current.getType())) {
                brainstormingDiagram = current;
                break;
            }
        }
        // When none exists, the Editing component creates one for the exploration and its draft.
        if (brainstormingDiagram == null) {
            logger.info(I18N.get("Errors").getString("DiagramTool.creating_new_{0}-diagram", "brainstorming"));
            Draft draft = model.getExploration().getDraft();
            brainstormingDiagram = ((ElementFactory) componentFactory.findComponent("Editing")).createDiagramFor(exploration, draft, "brainstorming");
        }
        createSheetView(brainstormingDiagram);
    }

    @Override
    public void parametrize(Properties p) {
        super.parametrize(p);
        // The key is this tool's role plus ".PROPAGATES_SUBSYSTEM", compared ignoring case. Under
        // role DiagramTool, "YES" turns propagation on; a missing property turns it off.
        propagatesSubsystem = "yes".equalsIgnoreCase(p.getProperty(getRole() + ".PROPAGATES_SUBSYSTEM"));
    }

    // ---------------------------------------------------------- initialize()
    @Override
    public void initialize() {
        // componentFactory and modelExplorerTool are resolved before anything else here uses them.
        componentFactory = (ComponentLookup) children.get("ComponentFactory");
        modelExplorerTool = (ModelExplorerTool) componentFactory.findTool("ModelExplorerTool");
        modelListener = new ModelAdapter() {
            @Override
            public void projectRenamed(Project oldModel, Project newModel) {
                // Closes sheets whose diagram belongs to another project or has been detached,
                // then refreshes every action so their enabled states follow.
                removeStaleSheets(newModel);
                screenState.getActionRegistry().refreshAll();
            }

            @Override
            public void scenarioRenamed(Scenario oldScenario, Scenario newScenario) {
                // The flag keeps createSheetView from selecting this tool while sheets are rebuilt
                // for the new scenario.
                scenarioChanging = true;
                String stepName = contextManager.getCurrentWorkstep().getName();
                if ("Exploration".equals(stepName) || "Causal_analysis".equals(stepName) || "Quantification".equals(stepName)) {
                    // Passing null makes every diagram with any project count as stale, so in
                    // these three worksteps all such sheets are closed. The current subsystem's
                    // diagram is then opened again.
                    removeStaleSheets(null);
                    Diagram diagram = EditingUtilities.findDiagram(contextManager.getSubsystem());
                    createSheetView(diagram);
                }
                scenarioChanging = false;
            }
        };
        super.initialize();
        registerActions();
        // The listener is attached to the scenario current at initialization.
        contextManager.getScenario().addPropertyChangeListener(refGroupListener);
        // Built with a null presentation, so this off-screen control has no dominant-path sheet.
        model_details = new DiagramControl(this, null, screenState);
        window = new JWindow();
        window.setContentPane(model_details.getPresentation());
    }

    private void registerActions() {
        brainstormingAction = createBrainstormingAction();
        cldAction = createCldAction();
        openDiagramAction = createOpenDiagramAction();
        modelDetailsAction = createModelDetailsAction();
        parentDiagramAction = createParentDiagramAction();
        selectionAction = createSelectionAction();
        cldSfdViewAction = createCldSfdViewAction();
        toggleSfdViewAction = createToggleSfdViewAction();
        propertiesAction = createPropertiesAction();
        // Save-as and print are bound to this tool's role as argument 0, so by default they export
        // or print this tool's view.
        saveAsAction = createSaveAsAction().withArguments(new Object[] { getRole() });
        printAction = createPrintAction().withArguments(new Object[] { getRole() });
        cldDiagramsAction = createCldDiagramsAction();

        actionRegistry.registerAction(brainstormingAction);
        actionRegistry.registerAction(cldAction);
        actionRegistry.registerAction(openDiagramAction);
        actionRegistry.registerAction(modelDetailsAction);
        actionRegistry.registerAction(parentDiagramAction);
        actionRegistry.registerAction(selectionAction);
        actionRegistry.registerAction(cldSfdViewAction);
        actionRegistry.registerAction(toggleSfdViewAction);
        actionRegistry.registerAction(propertiesAction);
        actionRegistry.registerAction(saveAsAction);
        actionRegistry.registerAction(printAction);
        actionRegistry.registerAction(cldDiagramsAction);
    }

    @Override
    public void refresh() {
        // After the inherited refresh, pushes the active sheet's toolbar into the layout.
        super.refresh();
        updateToolBar();
    }

    /**
     * Finally update the tool bar before an active change.
     * <p>
     * This is the place where we add the tool bar to the layout state. In
     * contrary to the Java default concept of a tool bar, the tool bar is part
     * of the control.
     */
    private void updateToolBar() {
        IDiagramControl control = (IDiagramControl) getActiveSheet();
        // Only when there is an active sheet and changesToolbar is set. The sheet's toolbar
        // becomes the left toolbar, and the sheet is handed to the layout state.
        if (control != null && changesToolbar) {
            ToolBarHolder state = screenState.getLayoutState();
            state.setLeftToolBar(control.getToolBar());
            state.setSheet(control);
            // handle toolbar buttons
            Diagram diagram = (Diagram) control.getAbstraction();
            // A sheet without a diagram leaves the toggle's selected state as it was.
            if(diagram != null)
              toggleSfdViewAction.setSelected("sfd".equals(diagram.getType()));
        }
    }

    /**
     * Reset the tool and remove its tool bar from the layout.
     */
    @Override
    public void reset() {
        super.reset();
        ToolBarHolder state = screenState.getLayoutState();
        // The cast makes the null argument resolve to the JToolBar parameter type.
        state.setLeftToolBar((JToolBar) null);
    }

    /**
     * Explicitly create a new sheet.
     * <p>
     * This can be done, when new content becomes available, but you don't want
     * to show it immediately. The major difference to the activation is the
     * fact the we don't make active, in contrary we do not make a model change.
     * <p>
     * This method is also called with {@link #createSheetView(Object)}, when
     * the requested sheet does not yet exists.
     * 
     * @param obj
     *            the abstraction
     */
    @Override
    public ISheet createSheet(Object obj) {
        // An existing sheet is returned as found. A new one is made only for a Diagram that is not
        // a root, so a root diagram without a sheet, or any other object, yields null. The new
        // sheet is not activated.
        ISheet sheet = findSheet(obj);
        if (sheet == null && obj instanceof Diagram
                && !ModelUtilities.isRoot((Diagram) obj)) {
            sheet = getOrCreateSheet(obj);
            // A QuickfixTool, when configured, is pointed at the new control.
            DiagramControlHolder qft = (DiagramControlHolder) componentFactory
                    .findTool("QuickfixTool");
            if (qft != null) {
                qft.setDiagramControl((IDiagramControl) sheet);
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "{0}.openSheet for diagram={1}", new Object[] { getRole(), obj });
            }
            if (getParentPane() != null) {
                getParentPane().addTool(this);
            }
            // Recorded as "added" with a null old value.
            recordChange("added", null, obj);
        }
        return sheet;
    }

    /**
     * Use this method, to display a new sheet. If the sheet was not found, we
     * make a creation.
     * <p>
     * This method is called from this context manager and all other places,
     * where it needs to be shown on the screen. Since this makes also a
     * workstep change required by the context, there is no separate method, the
     * only difference is this is a model change.
     * <p>
     * 
     * @param obj
     *            the abstraction
     * @return the sheet
     */
    @Override
    public ISheet createSheetView(Object obj) {
        logger.log(Level.FINEST, "activate sheet {0}", obj);
        // Non-diagrams and root diagrams return null without changing the active sheet.
        if (obj instanceof Diagram && !ModelUtilities.isRoot((Diagram) obj)) {
            ISheet newSheet = findSheet(obj);
            ToolScreen parentPane = getParentPane();
            if (newSheet == null) {
                newSheet = createSheet(obj);
            }
            Diagram lastDiagram = getCurrentDiagram();
            // The listener leaves the previous diagram's ref group so that group's changes no
            // longer close sheets here. It is added back further down, to the new diagram's group,
            // which keeps one registration even when the same diagram is reopened.
            if (lastDiagram != null && lastDiagram.getRefGroup() != null)
                lastDiagram.getRefGroup().removePropertyChangeListener(refGroupListener);
            // The old sheet is deactivated before the new one is activated.
            if (currentSheet != null) {
                currentSheet.deactivate();
            }
            currentSheet = newSheet;
            if (currentSheet != null) {
                currentSheet.activate();
            }
            if ((!scenarioChanging) && (parentPane != null)) {
                parentPane.selectTool(getRole()); // activate
            }
            if (parentPane != null) {
                parentPane.addTool(this);
            }
            Diagram newDiagram = getCurrentDiagram();
            // Compared by identity. Only a real switch records the change, propagates the
            // subsystem and updates the toolbar and selection; reopening the same diagram skips
            // all four.
            if (lastDiagram != newDiagram) {
                recordChange("set", lastDiagram, newDiagram);
                updateSubsystemRef(newDiagram);
                updateToolBar();
                updateSelection();
            }
            // After finalizing the Model, we add the listener for the refgroup
            // further updates
            if(newDiagram!=null && newDiagram.getRefGroup() != null)
              newDiagram.getRefGroup().addPropertyChangeListener(refGroupListener);
            // The DominantPathTool is given the new diagram on every call, even when it is
            // unchanged.
            SheetTool dpt = componentFactory.findTool("DominantPathTool");
            dpt.createSheetView(newDiagram);
            newSheet.refresh(newSheet);
            return newSheet;            
        }
        return null;
    }

    /**
     * 
     * @param abstraction
     *            -- the element to be drawn
     * @param filename
     *            -- the target filename
     * @param mimeType
     *            -- the image type
     */
    public void showAt(Element2 abstraction, String filename, String mimeType, int x, int y) {
        // Loads the element into the off-screen control and packs the window so it is laid out.
        // Its saveable presentation is then exported to the file in the given image type; an
        // IOException is only printed to the error stream.
        model_details.setAbstraction(abstraction);
        window.pack();
        try {
            GuiUtilities.exportImage(model_details.getSaveablePresentation(),
                    filename, mimeType, x, y);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void updateSubsystemRef(Diagram diagram) {
        // Only with propagation on and a diagram that refers to a Subsystem is the context's
        // subsystem replaced; a diagram referring to any other element, or a null diagram, changes
        // nothing.
        if ((diagram != null) && propagatesSubsystem) {
            Element2 element = diagram.getRef();
            if (element instanceof Subsystem) {
                contextManager.setSubsystem((Subsystem) element);
            }
        }
    }

    public DiagramKitApi createKit(Diagram diagram) {
        Object oKit = null;
        // The kit class name is chosen by DiagramUtilities from the context and the diagram.
        String className = DiagramUtilities.getKitClassName(
                contextManager,
                diagram);
        ElementFactory editing_tool = (ElementFactory) componentFactory
                .findComponent("Editing");
        SubsystemEditor subsystem_editing_tool = (SubsystemEditor) componentFactory
                .findComponent("SubsystemEditing");
        try {
            // The kit is made with the class's no-argument constructor. The diagram is attached
            // only after actions, editor listener, controller and panel are wired. Each of the
            // three reflective failures becomes an IllegalArgumentException whose localized
            // message names the class.
            Class<?> klaz = Class.forName(className);
            oKit = klaz.newInstance();
            DiagramKitApi kit = (DiagramKitApi) oKit;
            kit.registerActions(actionRegistry);
            kit.setEditorListener(editing_tool);
            kit.setEditorController(subsystem_editing_tool);
            kit.setGraphEditorPanel(screenState);
            kit.attachDiagram(diagram);
            return kit;
        } catch (java.lang.InstantiationException e) {
            throw new IllegalArgumentException(I18N.get("Errors").getString("DiagramPresentation.illegal.kitclass.{0}", className));
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(I18N.get("Errors").getString("DiagramPresentation.illegal.kitclass.{0}", className));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(I18N.get("Errors").getString("DiagramPresentation.illegal.kitclass.{0}", className));
        }
    }

    public JScrollPane getScrollPane() {
        // Assumes the active sheet is a DiagramControl; save-as reaches this through the
        // ScrollPaneHost interface.
        return ((DiagramControl) getActiveSheet()).getSaveablePresentation();
    }

    /**
     * {@inheritDoc} In the case of the diagram tool, we return the
     * {@link Diagram} that is an ancestor of the element. Otherwise return
     * <code>null</code>.
     */
    @Override
    public Object lookup(Object abstraction) {
        Diagram diagram = null;
        // Returns the nearest Diagram ancestor of an Element2, and null for any other object.
        if (abstraction instanceof Element2) {
            diagram = (Diagram) ((Element2) abstraction)
                    .getAncestorByClass(Diagram.class);
        }
        return diagram;
    }

    // ----------------------------------------------------- PROTECTED METHODS
    /**
     * Create a sheet, that is not active yet.
     * 
     * @param abstraction
     *            the abstraction
     */
    protected ISheet getOrCreateSheet(Object abstraction) {
        // An existing sheet only gets the diagram set again. Otherwise a new DiagramControl is
        // added to sheets, embedding a dominant-path sheet only when the scenario's simulation has
        // dominant path analysis on; it is not activated here.
        Diagram diagram = (Diagram) abstraction;
        IDiagramControl control = (IDiagramControl) findSheet(diagram);
        if (control == null) {
            ISheet presentation = null;
            if (contextManager.getScenario().getModel().getSimulation().getDominantPathAnalysis()) {
                presentation = createDominantPathSheet(diagram);
            }
            control = new DiagramControl(this, presentation, screenState);
            control.setAbstraction(diagram);
            sheets.add(control);
        } else {
            control.setAbstraction(diagram);
        }
        return control;
    }

    private ISheet createDominantPathSheet(Diagram diagram) {
        // Only a tool running under the role "DiagramTool" embeds a dominant-path sheet; other
        // roles get null.
        if ("DiagramTool".equals(getRole())) {
            return componentFactory.findTool("DominantPathTool").createSheet(diagram);
        }
        return null;
    }

    /**
     * Remove those sheets, whose diagram does not belong to the given
     * {@link Project} or has no parent element. This situation occurs, when
     * you navigate upwards the trees up to the resp. {@link Project}.
     * 
     * @param project
     *            the matching {@link Project} or <code>null</code> in the case
     *            of navigating upwards.
     */
    private void removeStaleSheets(Project project) {
        // Iterates over a copy, so sheets can change while setAbstraction is called for each stale
        // diagram. Projects are compared by identity, so a null project makes every diagram that
        // has a project stale.
        for (Iterator it = new ArrayList(sheets).iterator(); it.hasNext();) {
            ISheet sheet = (ISheet) it.next();
            Diagram diagram = (Diagram) sheet.getAbstraction();
            if (diagram != null) {
                if (diagram.getProject() != project || diagram.getParentElement() == null) {
                    setAbstraction((Object) diagram);
                }
            } else {
                // Every sheet must hold a diagram; one without fails with a RuntimeException.
                throw new RuntimeException(
                        "******* RUNTIMEERROR: sheet w/o diagram");
            }
        }
    }

    /**
     * This marks the place, where we close the views that do not match the
     * semantics: the sheets showing a root diagram are closed.
     */
    private void closeInvalidSheets() {
        // getSheets returns an array, so sheets closed through setAbstraction do not disturb this
        // loop; only root diagrams are passed on.
        ISheet[] allSheets = getSheets();
        for (int i = 0; i < allSheets.length; i++) {
            Diagram diagram = (Diagram) allSheets[i].getAbstraction();
            if (ModelUtilities.isRoot(diagram)) {
                setAbstraction((Object) diagram);
            }
        }
    }

}

// ############################################################### END CLASS
// ################################################################
