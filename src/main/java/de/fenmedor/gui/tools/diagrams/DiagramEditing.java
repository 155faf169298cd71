/*
 * Supplies the diagram sheet's editing commands as registry actions: inserting boxes, labels and
 * image boxes, removing elements, zooming, closing sheets, toggling display options, copying or
 * moving factors and aggregates between subsystem diagrams, and finding and showing feedback
 * loops. initialize must run first because it fills the collaborator fields from the children map
 * and the component lookup, then builds the zoom actions and registers the actions. Most actions
 * reach the open diagram through getPresenter and getDiagramControl, which yield null unless the
 * screen state's current tool panel is a DiagramKitFactory. Many actions wrap their model change
 * in an undo transaction that is rolled back on failure and ended in a finally block. The
 * box-insert dialogs share the insertPosition anchor, and the loop actions share currentPath.
 */
package de.fenmedor.gui.tools.diagrams;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.AbstractComponent;
import de.fenmedor.IFileDialogue;
import de.fenmedor.LicenceStatus;
import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.Actions;
import de.fenmedor.actions.BaseAction;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.swing.OkCancelDialog;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.explorer.ModelExplorerTool;
import de.fenmedor.gui.trees.ChooserTree;
import de.fenmedor.gui.trees.SelectableTreeNode;
import de.fenmedor.gui.util.LayoutUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.editor.ElementEditor;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.methods.graph.GraphLayout;
import de.fenmedor.methods.graph.GraphService2;
import de.fenmedor.methods.graph.IPath;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.ImageboxGroup;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Label;
import de.fenmedor.model.elems.LoopLabel;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Path;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.apache.commons.io.FileUtils;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphModel;

/**
 * Component that owns the diagram-editing actions and registers them in the action registry once
 * its children are wired in initialize.
 */
public class DiagramEditing extends AbstractComponent implements DiagramCellFactory {
    /**
     * Logger named after the package rather than the class, so one level setting covers every
     * class in the diagrams package; the anonymous actions below all log through it.
     */
    protected Logger logger = Logger.getLogger(getClass().getPackage().getName());
    /**
     * These four collaborators, and the three fields after currentPath, stay null until initialize
     * runs, so no action may run before it.
     */
    private IActionRegistry actionRegistry;
    private ContextManager2 contextManager;
    private ComponentLookup componentLookup;
    private ScreenState2 screenState;
    private SubsystemEditor subsystemEditor;
    /**
     * Reassigned each time the subsystems menu is built, to the registry's DiagramTool
     * parentDiagram action, which that menu adds as an item in its own right.
     */
    private IDecisiveAction parentDiagramAction;
    /**
     * Path last chosen in the loop chooser. showLoops compares a new choice with it to skip
     * re-selecting the same context, hidePath clears it, and initializeCurrentPath may seed it
     * from a visible loop label.
     */
    private IPath currentPath;

    /**
     * Returns the same field as getCurrentPath.
     */
    public IPath getPath() {
        return currentPath;
    }

    /**
     * Anchor for new boxes. The insert dialogs set it from a Coord argument or reset it to (10,
     * 10), updateLayout overwrites it, offsetPosition reads it, and the external-aggregate action
     * moves it as it places boxes. It is shared by all these actions, so the last writer decides
     * the next anchor.
     */
    private Coord insertPosition;
    private IFileDialogue fileDialogue;
    private ModelExplorerTool modelExplorerTool;
    /**
     * The zoom actions are created in registerActions rather than here, so they are null until
     * initialize has run.
     */
    protected IDecisiveAction zoomInAction;
    protected IDecisiveAction zoomOutAction;
    protected IDecisiveAction zoomResetAction;
    /**
     * Closes the sheet of the diagram given as argument 0, or of the active sheet when no argument
     * is given, as one undoable edit.
     */
    private final IDecisiveAction closeDiagramAction = new AbstractDecisiveAction("DiagramEditing.closeDiagram") {
        @Override
        public void actionPerformed(ActionEvent event) {
            logger.fine("in CLOSE_DIAGRAM_ACTION");
            SheetTool toolPanel = getPresenter();
            ISheet activeSheet = toolPanel.getActiveSheet();
            // With no active sheet there is nothing to close and nothing to fall back on.
            if (activeSheet == null) {
                return;
            }
            // Argument 0, when present, must be a Diagram or the cast fails.
            Diagram argument = (Diagram) getArgument(0);
            Diagram activeDiagram = (Diagram) activeSheet.getAbstraction();
            if (argument == null) {
                argument = activeDiagram;
            }
            // Identity check: only closing the diagram that is currently shown requires another
            // sheet to be shown in its place.
            boolean closesActiveWindow = argument == activeDiagram;
            UndoTransaction transaction = argument.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.closeDiagram"), true);
            try {
                toolPanel.setAbstraction(argument);
                boolean shouldCreateNewSheet = false;
                Object abstraction = null;
                if (closesActiveWindow) {
                    // Takes the first sheet other than the active one; its abstraction is opened
                    // in a new view. With only one sheet, no other sheet is found and no view is
                    // created.
                    ISheet[] sheets = toolPanel.getSheets();
                    for (int i = 0; i < sheets.length; i++) {
                        if (sheets[i] != activeSheet) {
                            abstraction = sheets[i].getAbstraction();
                            shouldCreateNewSheet = true;
                            break;
                        }
                    }
                }
                if (closesActiveWindow && shouldCreateNewSheet) {
                    toolPanel.createSheetView(abstraction);
                }
            } catch (Throwable t) {
                // Catching Throwable makes errors as well as exceptions roll the edit back; the
                // finally still ends the transaction.
                transaction.rollback(t, "DiagramEditing.closeDiagram");
            } finally {
                transaction.end();
            }
            if (argument != null) {
                // Collapses the closed diagram's subsystem node in the model explorer; a diagram
                // whose ref is not a Subsystem leaves the explorer as it is.
                Element2 representedElement = argument.getRef();
                if (representedElement instanceof Subsystem) {
                    modelExplorerTool.setExpanded((Subsystem) representedElement, false);
                }
            }
        }

        @Override
        public void refresh() {
            SheetTool sheetTool = getPresenter();
            if (sheetTool != null) {
                // Enabled only while two or more sheets are open, so the last sheet cannot be
                // closed. With no diagram presenter the previous enabled state is kept.
                if (sheetTool.getSheets().length <= 1) {
                    setEnabled(false);
                } else {
                    setEnabled(true);
                }
            }
        }
    };
    protected final IDecisiveAction editAction = new AbstractDecisiveAction("DiagramEditing.edit") {
        @Override
        public void actionPerformed(ActionEvent event) {
            logger.log(Level.FINE, "Entered action {0}", new Object[]{getName()});
            // Argument 0 takes precedence over the screen selection; with neither present the
            // action does nothing.
            Element2 selection = (Element2) getArgument(0);
            if (selection == null) {
                selection = (Element2) screenState.getSelection();
                if (selection != null) {
                    editElement(selection);
                }
            } else {
                editElement(selection);
            }
        }

        @Override
        public void refresh() {
            SheetTool toolPanel = screenState.getToolPanel();
            Object selection = screenState.getSelection();
            // Needs a DiagramKitFactory panel and a non-null selection that is not an Arrow;
            // arrows cannot be edited through this action while it is enabled by refresh.
            if (toolPanel instanceof DiagramKitFactory && selection != null && !(selection instanceof Arrow)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    };
    protected final IDecisiveAction removeAction = new AbstractDecisiveAction("DiagramEditing.remove") {
        @Override
        public void actionPerformed(ActionEvent event) {
            // The screen is marked dirty for the whole removal and reset to clean at the end.
            screenState.setDirty(true);
            Object argument = getArgument(0);
            // Argument 0 may be an array of elements to remove; otherwise the diagram control's
            // selected model elements are used. Either way the list replaces the inherited
            // arguments field, whose length bounds the loop below.
            if (argument instanceof Object[]) {
                arguments = (Object[]) argument;
            } else {
                List selection = getDiagramControl().getSelectedModelElements();
                arguments = selection.toArray();
            }
            // The wait dialog is shown while the validators are paused; afterwards they are
            // restarted only if they were running before.
            WaitDialogThread progress = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
            progress.start();
            ValidatorService validators = (ValidatorService) componentLookup.findComponent("Validators");
            boolean runStatus = validators.isRunning();
            validators.stop();
            // The raw key is passed to the diagram's beginUpdate, rollbackUpdate and endUpdate,
            // which bracket all removals into a single update.
            String undoableString = "UndoableEdit.removeFromDiagram";
            Diagram diagram = (Diagram) getPresenter().getAbstraction();
            if (diagram != null) {
                try {
                    diagram.beginUpdate(undoableString);
                    for (int i = 0; i < arguments.length; i++) {
                        Element2 element = (Element2) getArgument(i);
                        // Null entries are skipped; every other entry must be an Element2.
                        if (element != null) {
                            removeFromDiagram(diagram, element);
                        }
                    }
                } catch (Throwable th) {
                    diagram.rollbackUpdate(undoableString, th);
                } finally {
                    // endUpdate runs even after a rollback. Then the diagram tool's selection is
                    // cleared, since the removed elements may have been selected.
                    diagram.endUpdate(undoableString);
                    SheetTool tool = componentLookup.findTool("DiagramTool");
                    tool.select(null);
                    if (runStatus) {
                        validators.start();
                    }
                }
                progress.destroy();
            }
            screenState.setDirty(false);
        }

        private void removeFromDiagram(Diagram diagram, Element2 element) {
            logger.log(Level.FINE, "action remove for {0}", new Object[]{element});
            // Removal is delegated to the subsystem editor, which receives only the element.
            subsystemEditor.removeElement(element);
        }

        @Override
        public void refresh() {
            SheetTool sheetTool = screenState.getToolPanel();
            Object selection = screenState.getSelection();
            // Enabled for any selection on a diagram panel except an arrow whose interaction has
            // the type "derived". An arrow's ref must be an Interaction or the cast fails.
            if (sheetTool instanceof DiagramKitFactory && selection != null) {
                setEnabled(true);
                if (selection instanceof Arrow) {
                    Interaction i = (Interaction) ((Arrow) selection).getRef();
                    if (i != null && "derived".equals(i.getType())) {
                        setEnabled(false);
                    }
                }
            } else {
                setEnabled(false);
            }
        }
    };
    protected final IDecisiveAction insertFactorAction = new AbstractDecisiveAction("DiagramEditing.insertFactor") {
        @Override
        public void actionPerformed(ActionEvent event) {
            logger.log(Level.FINE, "Entered action {0}", new Object[]{getName()});
            // Arguments are the location (defaulting to (10, 10) when absent), the description
            // text and the target diagram; the last two may be null and are passed on to
            // createCell.
            Point2D p = (Point2D) getArgument(0);
            if (p == null) {
                p = new Point(10, 10);
            }
            String description_ = (String) getArgument(1);
            Diagram userDiagram = (Diagram) getArgument(2);
            DefaultGraphCell cell = createCell(p, Box.class, description_, userDiagram);
            // The new Box is stored under the action value key DiagramEditing.userObject, so code
            // holding this action can read it once actionPerformed returns.
            Box userObject = (Box) cell.getUserObject();
            putValue("DiagramEditing.userObject", userObject);
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            // Enabled only in the Causal_analysis, Quantification and Exploration worksteps.
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName) || "Exploration".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    };
    protected final IDecisiveAction insertCardAction = new AbstractDecisiveAction("DiagramEditing.insertCard") {
        @Override
        public void actionPerformed(ActionEvent event) {
            logger.log(Level.FINE, "Entered action {0}", new Object[]{getName()});
            Point2D p = (Point2D) getArgument(0);
            if (p == null) {
                p = new Point(10, 10);
            }
            // No target diagram is passed, so createCell uses the active sheet, or asks the
            // DiagramTool for a sheet for null when none is active.
            Diagram userDiagram = null;
            createCell(p, Box.class, null, userDiagram);
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            // Enabled only in the Exploration workstep, unlike the factor insert, which also
            // allows the two analysis worksteps.
            if ("Exploration".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    };
    protected final IDecisiveAction insertLabelAction = new AbstractDecisiveAction("DiagramEditing.insertLabel") {
        @Override
        public void actionPerformed(ActionEvent event) {
            // The guard avoids building the argument array when FINE logging is off.
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Entered action {0}", new Object[]{getName()});
            }
            Point2D p = (Point2D) getArgument(0);
            if (p == null) {
                p = new Point(10, 10);
            }
            // Inserts a Label with no description into the active sheet's diagram.
            createCell(p, Label.class, null, null);
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            // Enabled only in Causal_analysis and Quantification.
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }

        @Override
        public void setEnabled(boolean arg) {
            super.setEnabled(arg);
        }
    };
    protected final IDecisiveAction toBackAction = new AbstractDecisiveAction("DiagramEditing.toBack") {
        @Override
        public void actionPerformed(ActionEvent event) {
            // Argument 0 is the element whose cell is sent to the back of the jgraph model's
            // drawing order.
            Element2 element2 = (Element2) getArgument(0);
            DiagramAbstraction abstraction = getDiagramControl().getDiagramAbstraction();
            GraphModel graphModel = abstraction.getGraphModel();
            DefaultGraphCell cell = abstraction.cellFor(element2);
            graphModel.toBack(new Object[]{cell});
            // Image boxes additionally have their order recorded in the parent diagram's
            // ImageboxGroup. The group is created and added to the diagram on first use; if there
            // are several, the first is used.
            if (element2 instanceof Imagebox) {
                // The image box's parent must be a Diagram or the cast fails; a null parent is
                // only logged.
                Diagram diagram = (Diagram) element2.getParentElement();
                if (diagram != null) {
                    List igGroups = diagram.getElementsByClass(ImageboxGroup.class);
                    ImageboxGroup ig;
                    ig = null;
                    if (igGroups.size() == 0) {
                        ig = new ImageboxGroup();
                        diagram.addElement(ig);
                    } else {
                        ig = (ImageboxGroup) igGroups.get(0);
                    }
                    logger.log(Level.FINE, "DiagramEditing.TO_BACK_ACTION:moveRefToTop " + element2);
                    ig.moveRefToTop(element2);
                } else {
                    logger.log(Level.FINE, "DiagramEditing.TO_BACK_ACTION:No Diagram found!");
                }
            }
        }
    };
    protected final IDecisiveAction insertImageboxAction = new AbstractDecisiveAction("DiagramEditing.insertImagebox") {
        @Override
        public void actionPerformed(ActionEvent event) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Entered action {0}", new Object[0]);
            }
            Point2D p = (Point2D) getArgument(0);
            if (p == null) {
                p = new Point(10, 10);
            }
            // The user picks an image file; cancelling yields null and nothing is inserted.
            String filename_ = fileDialogue.chooseFile(null, "image");
            if (filename_ == null) {
                return;
            }
            Project project = contextManager.getProject();
            // With a project directory set, the stored name becomes relative to it. A file already
            // in the directory keeps the rest of its path, and a file elsewhere is copied into the
            // directory and stored by its base name. Example: with directory /p/, /p/img/a.png
            // gives img/a.png, /p/a.png gives a.png, and /x/a.png is copied to /p/ and gives
            // a.png. These checks are plain string operations, with the directory string joined
            // directly to the base name.
            if (!project.getRelativeDirectory().equals("")) {
                String shortname = filename_.substring(filename_.lastIndexOf(File.separator) + 1).trim();
                try {
                    if (!filename_.equals(project.getRelativeDirectory() + shortname)) {
                        if (filename_.startsWith(project.getRelativeDirectory())) {
                            shortname = filename_.substring(project.getRelativeDirectory().length());
                        } else {
                            FileUtils.copyFileToDirectory(new File(filename_.trim()), new File(project.getRelativeDirectory()));
                        }
                    }
                } catch (Exception e) {
                    // A failed copy is reported to the user, and the base name is still used as
                    // the file name.
                    LogConfigurator.getErrorHandler().userError("HyperlinkControl.File.noMove", (new Object[]{e.getMessage()}));
                }
                filename_ = shortname;
            }
            if (filename_ != null) {
                logger.log(Level.FINER, "destination file = " + filename_);
                // The cell is inserted first, under createCell's own update bracket; the image
                // box's directory and file name are then set in a separate undo transaction.
                DefaultGraphCell cell = createCell(p, Imagebox.class, null, null);
                Imagebox imageBox = (Imagebox) cell.getUserObject();
                String undoableString = I18N.get("Undo").getString("UndoableEdit.insertImagebox");
                UndoTransaction transaction = imageBox.getStorage().createEdit(undoableString, false);
                try {
                    imageBox.setAbstractpath(project.getRelativeDirectory());
                    imageBox.setFilename(filename_);
                } catch (Exception e) {
                    transaction.rollback(e, undoableString);
                } finally {
                    transaction.end();
                }
            }
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            // Enabled only in Causal_analysis and Quantification.
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }

        @Override
        public void setEnabled(boolean arg) {
            super.setEnabled(arg);
        }
    };
    /**
     * Toggle whose initial state comes from ModelerSettings. super.actionPerformed runs first; the
     * frame's annotation flag is then flipped from the frame's current value, not from the
     * action's state.
     */
    private final BaseAction enableAnnotationsAction = new BaseAction("DiagramEditing.enableDisableAnnotations", ModelerSettings.isEnableAnnotations()) {
        @Override
        public void actionPerformed(ActionEvent event) {
            super.actionPerformed(event);
            IApplicationFrame appFrame = screenState.getApplicationFrame();
            boolean show = appFrame.isAnnotationsShown();
            appFrame.setAnnotationsShown(!show);
            SheetTool diagramTool = componentLookup.findTool("DiagramTool");
            SheetTool explorationTool = componentLookup.findTool("ExplorationTool");
            // Both the diagram tool and the exploration tool have their selection cleared after
            // the switch; both must be found by the lookup.
            diagramTool.select(null);
            explorationTool.select(null);
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName) || "Exploration".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    };
    /**
     * Same pattern as the annotations toggle, applied to the frame's descriptions flag.
     */
    private final BaseAction enableDescriptionsAction = new BaseAction("DiagramEditing.enableDisableDescriptions", ModelerSettings.isDescriptionIcon()) {
        @Override
        public void actionPerformed(ActionEvent event) {
            super.actionPerformed(event);
            IApplicationFrame appFrame = screenState.getApplicationFrame();
            boolean show = appFrame.isDescriptionsShown();
            appFrame.setDescriptionsShown(!show);
            SheetTool diagramTool = componentLookup.findTool("DiagramTool");
            SheetTool explorationTool = componentLookup.findTool("ExplorationTool");
            diagramTool.select(null);
            explorationTool.select(null);
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName) || "Exploration".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    };
    /**
     * Same toggle pattern for arrow labels, but enabled only in the two analysis worksteps, not in
     * Exploration.
     */
    private final BaseAction toggleArrowLabelAction = new BaseAction("DiagramEditing.toggleArrowLabel", ModelerSettings.isToggleArrowLabels()) {
        @Override
        public void actionPerformed(ActionEvent event) {
            super.actionPerformed(event);
            IApplicationFrame appFrame = screenState.getApplicationFrame();
            boolean show = appFrame.isArrowLabelsShown();
            appFrame.setArrowLabelsShown(!show);
            // Only the current scenario's arrows are refreshed on the diagram control, so their
            // labels are redrawn with the new setting.
            List arrows = ProjectQueries.listScenarioElements(contextManager.getScenario(), Arrow.class);
            getDiagramControl().refresh(arrows);
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    };
    private final IDecisiveAction loopsAction = new AbstractDecisiveAction("DiagramEditing.loops") {
        @Override
        public void actionPerformed(ActionEvent event) {
            Group modelOrSubsystem;
            ISheet iDiagramControl = getDiagramControl();
            modelOrSubsystem = null;
            // Argument 0, if it is a Group, sets the search scope, and a Subsystem is widened to
            // its enclosing Model so the search covers the whole model. Otherwise the active
            // sheet's diagram is the scope, which findLoops searches by its boxes. With neither,
            // the scope is null.
            if (arguments.length > 0 && (arguments[0] instanceof Group)) {
                modelOrSubsystem = (Group) arguments[0];
                if (modelOrSubsystem instanceof Subsystem) {
                    modelOrSubsystem = (Group) modelOrSubsystem.getAncestorByClass(Model.class);
                }
            } else if (iDiagramControl != null) {
                modelOrSubsystem = (Group) iDiagramControl.getAbstraction();
            }
            Element2 otherEnd = null;
            // Argument 1, if it is an element, limits the results to loops through that element;
            // otherwise it stays null.
            if (arguments.length > 1 && (arguments[1] instanceof Element2)) {
                otherEnd = (Element2) arguments[1];
            }
            showLoops(modelOrSubsystem, otherEnd, true);
        }
    };
    private final IDecisiveAction showAllLoopsAction = new AbstractDecisiveAction("DiagramEditing.showAllLoops") {
        @Override
        public void actionPerformed(ActionEvent event) {
            Element2 otherEnd = null;
            Group modelOrSubsystem;
            // Unlike the loops action, a Subsystem argument is used as given, and without one the
            // scope is the current scenario's model.
            if (arguments.length > 0 && arguments[0] instanceof Group) {
                modelOrSubsystem = (Group) arguments[0];
            } else {
                modelOrSubsystem = contextManager.getScenario().getModel();
            }
            if (arguments.length > 1 && (arguments[1] instanceof Element2)) {
                otherEnd = (Element2) arguments[1];
            }
            showLoops(modelOrSubsystem, otherEnd, true);
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            // Enabled only in Causal_analysis and Quantification.
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    };
    private final IDecisiveAction resetLoopsAction = new AbstractDecisiveAction("DiagramEditing.resetLoops") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Recomputes the loop labels of the active sheet's diagram as one undoable edit. The
            // return after a rollback still runs the finally block, so the transaction is ended
            // either way.
            Diagram diagram = (Diagram) getDiagramControl().getAbstraction();
            UndoTransaction transaction = diagram.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.resetLoops"), true);
            try {
                GraphLayout.updateLoopLabels(diagram, subsystemEditor);
            } catch (Throwable th) {
                transaction.rollback(th, "DiagramEditing.resetLoops");
                return;
            } finally {
                transaction.end();
            }
        }
    };
    private final AbstractDecisiveAction showInsertExternalAction = new AbstractDecisiveAction("DiagramEditing.showInsertExternal") {
        @Override
        public void actionPerformed(ActionEvent event) {
            WaitDialogThread waitMessage = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
            SheetTool diagramTool = componentLookup.findTool("DiagramTool");
            Diagram diagram = (Diagram) diagramTool.getAbstraction();
            if (diagram != null) {
                Object argument = getArgument(0);
                // A Coord argument becomes the insert anchor; anything else resets the anchor to
                // (10, 10).
                if (argument instanceof Coord) {
                    insertPosition = (Coord) argument;
                } else {
                    insertPosition = new Coord(10, 10);
                }
                Model model = contextManager.getScenario().getModel();
                Element2 subsystem = diagram.getRef();
                // Offers factors from all subsystems except the diagram's own. buildTree returns
                // null when the diagram shows the model itself, and every entry is preselected
                // only when a tree was built.
                SelectableTreeNode rootNode = buildTree(model, subsystem, false, Factor.class);
                List chosenFactors = chooseElements(rootNode, rootNode != null);
                // Places one box per chosen factor, spread out from the anchor; the returned list
                // is not used further here.
                List addedBoxes = filterElements(chosenFactors, diagram);
            }
            waitMessage.destroy();
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    };
    private final AbstractDecisiveAction showInsertInternalAggregateAction = new AbstractDecisiveAction("DiagramEditing.showInsertInternalAggregate") {
        @Override
        public void actionPerformed(ActionEvent event) {
            // Does nothing without a licence.
            if (!LicenceStatus.isLicenced()) {
                return;
            }
            WaitDialogThread waitMessage = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
            SheetTool diagramTool = componentLookup.findTool("DiagramTool");
            Diagram diagram = (Diagram) diagramTool.getAbstraction();
            if (diagram != null) {
                Object argument = getArgument(0);
                if (argument instanceof Coord) {
                    insertPosition = (Coord) argument;
                } else {
                    insertPosition = new Coord(10, 10);
                }
                // The diagram's ref must be a Subsystem. The flat tree holds only that subsystem's
                // own aggregates, and none are preselected.
                Subsystem subsystem = (Subsystem) diagram.getRef();
                SelectableTreeNode rootNode_ = new SelectableTreeNode(subsystem);
                addElementsOfClass(rootNode_, subsystem, Aggregate.class);
                List selectedAggregates = chooseElements(rootNode_, false);
                List addedBoxes = filterElements(selectedAggregates, diagram);
            }
            waitMessage.destroy();
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    };
    private final AbstractDecisiveAction showInsertExternalAggregateAction = new AbstractDecisiveAction("DiagramEditing.showInsertExternalAggregate") {
        @Override
        public void actionPerformed(ActionEvent event) {
            if (!LicenceStatus.isLicenced()) {
                return;
            }
            SheetTool diagramTool = componentLookup.findTool("DiagramTool");
            Diagram diagram = (Diagram) diagramTool.getAbstraction();
            if (diagram != null) {
                Object argument = getArgument(0);
                if (argument instanceof Coord) {
                    insertPosition = (Coord) argument;
                } else {
                    insertPosition = new Coord(10, 10);
                }
                Model model = contextManager.getScenario().getModel();
                Element2 subsystem = diagram.getRef();
                // Same tree as the external factor copy, but listing aggregates.
                SelectableTreeNode rootNode = buildTree(model, subsystem, false, Aggregate.class);
                // One undo transaction covers every box created in this batch.
                UndoTransaction transaction = diagram.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.factorToDiagram"), true);
                WaitDialogThread waitMessage = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
                try {
                    boolean showAllContexts = rootNode != null;
                    List chosenAggregates = chooseElements(rootNode, showAllContexts);
                    waitMessage.start();
                    // Each box is placed 20 units right and down from the previous one, and the
                    // advanced position stays in insertPosition. Starting from (10, 10), three
                    // aggregates land at (10, 10), (30, 30) and (50, 50), and the anchor ends at
                    // (70, 70).
                    int length = chosenAggregates.size();
                    for (int i = 0; i < length; i++) {
                        Element2 o = (Element2) chosenAggregates.get(i);
                        subsystemEditor.createBoxAt(o, diagram, insertPosition);
                        int x = insertPosition.getXpos();
                        insertPosition.setXpos(x + 20);
                        int y = insertPosition.getYpos();
                        insertPosition.setYpos(y + 20);
                    }
                } catch (Throwable th) {
                    transaction.rollback(th, "UndoableEdit.factorToDiagram");
                } finally {
                    transaction.end();
                }
                // After the transaction ends, the active sheet is redrawn for the diagram.
                diagramTool.getActiveSheet().refresh(diagram);
                waitMessage.destroy();
            }
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    };
    private AbstractDecisiveAction showMoveFactorAction = new AbstractDecisiveAction("DiagramEditing.showMoveFactor") {
        @Override
        public void actionPerformed(ActionEvent event) {
            WaitDialogThread waitMessage = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
            SheetTool diagramTool = componentLookup.findTool("DiagramTool");
            Diagram diagram = (Diagram) diagramTool.getAbstraction();
            if (diagram != null) {
                Object argument = getArgument(0);
                if (argument instanceof Coord) {
                    insertPosition = (Coord) argument;
                } else {
                    insertPosition = new Coord(10, 10);
                }
                Model model = contextManager.getScenario().getModel();
                Element2 subsystem = diagram.getRef();
                // With afterwardsPaste true, the diagram's own subsystem keeps its node, without
                // its own factors, so nested subsystems below it can still be reached.
                SelectableTreeNode rootNode = buildTree(model, subsystem, true, Factor.class);
                List selectedFactors = chooseElements(rootNode, rootNode != null);
                // Moves each chosen factor's existing box into this diagram instead of creating a
                // copy.
                addElements(selectedFactors, diagram);
            }
            waitMessage.destroy();
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    };
    private AbstractDecisiveAction showMoveAggregateAction = new AbstractDecisiveAction("DiagramEditing.showMoveAggregate") {
        @Override
        public void actionPerformed(ActionEvent event) {
            WaitDialogThread waitMessage = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
            SheetTool tool = componentLookup.findTool("DiagramTool");
            Diagram diagram = (Diagram) tool.getAbstraction();
            if (diagram != null) {
                Object argument = getArgument(0);
                if (argument instanceof Coord) {
                    insertPosition = (Coord) argument;
                } else {
                    insertPosition = new Coord(10, 10);
                }
                Model model = contextManager.getScenario().getModel();
                Element2 subsystem = diagram.getRef();
                // Same tree as the factor move, listing aggregates.
                SelectableTreeNode rootNode = buildTree(model, subsystem, true, Aggregate.class);
                List selectedAggregates = chooseElements(rootNode, rootNode != null);
                moveAggregates(selectedAggregates, diagram);
            }
            waitMessage.destroy();
        }

        // For each aggregate, takes the first diagram in its scenario that refers to the
        // aggregate's parent subsystem, looks there for the box that refers to the aggregate, and
        // asks AggregateEditing to add the aggregate to the target diagram at that box's
        // coordinates. Aggregates without a scenario, an old diagram or a box are skipped without
        // notice. The batch forms one transaction on the first aggregate's undo storage; null or
        // empty input does nothing.
        private void moveAggregates(List selectedAggregates, Diagram diagram) {
            if (selectedAggregates == null) {
                return;
            }
            if (selectedAggregates.size() == 0) {
                return;
            }
            Aggregate elem1 = (Aggregate) selectedAggregates.get(0);
            UndoStorage storage = elem1.getStorage();
            String undoableString = I18N.get("Undo").getString("UndoableEdit.DiagramEditing.moveAggregates");
            UndoTransaction transaction = storage.createEdit(undoableString, true);
            try {
                int size = selectedAggregates.size();
                for (int i = 0; i < size; i++) {
                    Aggregate aggr = (Aggregate) selectedAggregates.get(i);
                    Subsystem subsystem = aggr.getParentSubsystem();
                    Scenario scenario = (Scenario) subsystem.getAncestorByClass(Scenario.class);
                    if (scenario != null) {
                        Diagram oldDiagram = null;
                        List diagrams = scenario.findElementsByRef(subsystem, Diagram.class);
                        if (diagrams.size() > 0) {
                            oldDiagram = (Diagram) diagrams.get(0);
                        }
                        if (oldDiagram != null) {
                            Box boxOf = null;
                            List boxes = oldDiagram.getElementsByClass(Box.class);
                            for (int j = 0; j < boxes.size(); j++) {
                                Box box = (Box) boxes.get(j);
                                Element2 obj = box.getRef();
                                // Identity comparison: only the box whose ref is this very
                                // aggregate object matches.
                                if (obj == aggr) {
                                    boxOf = box;
                                    break;
                                }
                            }
                            if (boxOf != null) {
                                ElementEditor aggregateEditing = (ElementEditor) screenState.getMethods().findComponent("AggregateEditing");
                                Coord abb = boxOf.getCoord();
                                aggregateEditing.addAggregate(diagram, aggr, new Point(abb.getXpos(), abb.getYpos()));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                transaction.rollback(e, undoableString);
                return;
            } finally {
                transaction.end();
            }
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    };
    private IDecisiveAction showCopyOfFactorAction = new DecisiveMenu("DiagramEditing.showCopyOfFactor") {
        @Override
        public List buildItems(Object[] arguments) {
            List menuItems = new ArrayList();
            JMenuItem menuItem = showInsertExternalAction.asMenuItem();
            Actions.addKeyStrokes(menuItem, showInsertExternalAction);
            menuItems.add(menuItem);
            menuItem = showInsertGhostAction.asMenuItem();
            Actions.addKeyStrokes(menuItem, showInsertGhostAction);
            menuItems.add(menuItem);
            return menuItems;
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName)) {
                SheetTool sheetTool = getPresenter();
                if (sheetTool != null) {
                    Diagram diagram = (Diagram) sheetTool.getAbstraction();
                    if (diagram != null) {
                        String type = diagram.getType();
                        // In the analysis worksteps the menu is disabled for diagrams of type
                        // "sfd". With no presenter or no diagram, the enabled state is left
                        // unchanged.
                        if ("sfd".equals(type)) {
                            setEnabled(false);
                        } else {
                            setEnabled(true);
                        }
                    }
                }
            } else {
                setEnabled(false);
            }
        }
    };
    private IDecisiveAction showSubsystemsMenuAction = new DecisiveMenu("DiagramEditing.showSubsystemsMenu") {
        @Override
        public List buildItems(Object[] arguments) {
            List menuItems = new ArrayList();
            // The items come from the registry: the DiagramTool cld_diagrams action and
            // TreeTool.showDiagramTree become menu items with key strokes, and the DiagramTool
            // parentDiagram action is added as the action object itself and also kept in
            // parentDiagramAction.
            String actionId = LayoutUtilities.joinWithDot("DiagramTool", "cld_diagrams");
            IDecisiveAction action = actionRegistry.getAction(actionId);
            JMenuItem menuItem = action.asMenuItem();
            Actions.addKeyStrokes(menuItem, action);
            menuItems.add(menuItem);
            action = actionRegistry.getAction("TreeTool.showDiagramTree");
            menuItem = action.asMenuItem();
            Actions.addKeyStrokes(menuItem, action);
            menuItems.add(menuItem);
            actionId = LayoutUtilities.joinWithDot("DiagramTool", "parentDiagram");
            parentDiagramAction = actionRegistry.getAction(actionId);
            menuItems.add(parentDiagramAction);
            return menuItems;
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    };
    private AbstractDecisiveAction showInsertGhostAction = new AbstractDecisiveAction("DiagramEditing.showInsertGhost") {
        @Override
        public void actionPerformed(ActionEvent event) {
            WaitDialogThread waitMessage = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
            SheetTool diagramTool = componentLookup.findTool("DiagramTool");
            Diagram diagram = (Diagram) diagramTool.getAbstraction();
            if (diagram != null) {
                Object argument = getArgument(0);
                if (argument instanceof Coord) {
                    insertPosition = (Coord) argument;
                } else {
                    insertPosition = new Coord(10, 10);
                }
                // The diagram's ref must be a Subsystem. The tree offers its own factors, none
                // preselected, and one further box is placed for each chosen factor.
                Subsystem subsystem = (Subsystem) diagram.getRef();
                SelectableTreeNode rootNode_ = new SelectableTreeNode(subsystem);
                addElementsOfClass(rootNode_, subsystem, Factor.class);
                List selectedFactors = chooseElements(rootNode_, false);
                List addedBoxes = filterElements(selectedFactors, diagram);
            }
            waitMessage.destroy();
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    };
    private DecisiveMenu showInsertAggregateAction = new DecisiveMenu("DiagramEditing.showInsertAggregate") {
        @Override
        public List buildItems(Object[] arguments) {
            List items = new ArrayList();
            // Argument 0 must be the Coord where the new aggregate goes; it is bound to each of
            // the four AggregateEditing creation actions.
            Coord coord = (Coord) arguments[0];
            items.add(actionRegistry.getAction("AggregateEditing.newProducer").withArguments(new Object[]{coord}));
            items.add(actionRegistry.getAction("AggregateEditing.newResource").withArguments(new Object[]{coord}));
            items.add(actionRegistry.getAction("AggregateEditing.newNonlevelResource").withArguments(new Object[]{coord}));
            items.add(actionRegistry.getAction("AggregateEditing.newMilestone").withArguments(new Object[]{coord}));
            return items;
        }

        @Override
        public void refresh() {
            String contextName = contextManager.getCurrentWorkstep().getName();
            if ("Causal_analysis".equals(contextName) || "Quantification".equals(contextName)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    };
    private final IDecisiveAction showPathAction = new AbstractDecisiveAction("DiagramEditing.showPath") {
        @Override
        public void actionPerformed(ActionEvent event) {
            IDiagramControl diagramControl = getDiagramControl();
            // With no active diagram sheet there is nothing to show.
            if (diagramControl == null) {
                return;
            }
            Diagram diagram = (Diagram) diagramControl.getAbstraction();
            UndoTransaction transaction = diagram.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.ShowPath"), true);
            try {
                // Argument 0 is the path to display; showing it is one undoable edit, and
                // currentPath is not changed here.
                IPath path = (IPath) getArgument(0);
                GraphLayout.showPathInDiagram(diagram, path, subsystemEditor, screenState);
            } catch (Throwable th) {
                transaction.rollback(th, "DiagramEditing.showPath");
                return;
            } finally {
                transaction.end();
            }
        }
    };
    private final IDecisiveAction hidePathAction = new AbstractDecisiveAction("DiagramEditing.hidePath") {
        @Override
        public void actionPerformed(ActionEvent event) {
            // Hiding a path reuses the loop-label reset and its undo text. currentPath is cleared
            // only when that reset succeeds, so the next showLoops derives it afresh.
            Diagram diagram = (Diagram) getDiagramControl().getAbstraction();
            UndoTransaction transaction = diagram.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.resetLoops"), true);
            try {
                GraphLayout.updateLoopLabels(diagram, subsystemEditor);
                currentPath = null;
            } catch (Throwable th) {
                transaction.rollback(th, "DiagramEditing.hidePath");
                return;
            } finally {
                transaction.end();
            }
        }
    };
    private final IDecisiveAction changePolarityAction = new BaseAction("DiagramEditing.changePolarity") {
        @Override
        public void actionPerformed(ActionEvent event) {
            // Argument 0 must be an Arrow whose ref is an Interaction.
            Arrow arrow = (Arrow) getArgument(0);
            Interaction interaction = (Interaction) arrow.getRef();
            int polarity = interaction.getPolarity();
            UndoTransaction transaction = arrow.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.changePolarity_{0}", interaction.getName()), true);
            try {
                // Negating flips the sign: 1 becomes -1 and -1 becomes 1, while a polarity of 0
                // stays 0.
                polarity *= -1;
                interaction.setPolarity(polarity);
                // Each visible loop label is hidden and shown again so that its display picks up
                // the new polarity; hidden labels stay hidden.
                List allLoopLabels = ProjectQueries.listDiagramsOfClass(screenState, LoopLabel.class);
                Iterator i = allLoopLabels.iterator();
                while (i.hasNext()) {
                    LoopLabel loop = (LoopLabel) i.next();
                    if (loop.getVisible()) {
                        loop.setVisible(false);
                        loop.setVisible(true);
                    }
                }
            } catch (Throwable th) {
                transaction.rollback(th, "DiagramEditing.changePolarity");
                return;
            } finally {
                transaction.end();
            }
        }
    };
    private final IDecisiveAction distributeBoxesAction = new AbstractDecisiveAction("DiagramEditing.distributeBoxes") {
        @Override
        public void actionPerformed(ActionEvent event) {
            WaitDialogThread waitMessage = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
            // Validators are paused during the layout and restarted in the finally block only if
            // they were running before.
            waitMessage.start();
            ValidatorService validators = (ValidatorService) componentLookup.findComponent("Validators");
            boolean runStatus = validators.isRunning();
            validators.stop();
            // Argument 0 must be a Box; the layout is computed from it, and its undo storage holds
            // the transaction.
            Box selection = (Box) getArgument(0);
            UndoStorage storage = selection.getStorage();
            String undoableString = I18N.get("Undo").getString("UndoableEdit.distributeBoxes");
            UndoTransaction transaction = storage.createEdit(undoableString, false);
            try {
                GraphLayout.layout(selection, false, 0);
                Diagram diagram = (Diagram) getPresenter().getAbstraction();
                List arrows = diagram.getElementsByClass(Arrow.class);
                // The loop iterates over a copy because removing and re-adding arrows changes the
                // diagram's own list while it is being walked.
                List arrowsCopy = new ArrayList(arrows);
                // re-adding each arrow puts it on top of the boxes
                for (int i = 0; i < arrowsCopy.size(); i++) {
                    Arrow arrow = (Arrow) arrowsCopy.get(i);
                    diagram.removeElement(arrow);
                    diagram.addElement(arrow);
                }
            } catch (Exception e) {
                transaction.rollback(e, undoableString);
            } finally {
                transaction.end();
                if (runStatus) {
                    validators.start();
                }
            }
            waitMessage.destroy();
        }
    };

    /**
     * Creates the shared anchor on first use and sets it to (x, y). The insert dialogs overwrite
     * it when they run, but a direct call to filterElements offsets from it.
     */
    public void updateLayout(int x, int y) {
        if (insertPosition == null) {
            insertPosition = new Coord();
        }
        insertPosition.setXpos(x);
        insertPosition.setYpos(y);
    }

    @Override
    public void initialize() {
        // Order matters: componentLookup is read from children before it is used to find the
        // editor, the file dialogue and the explorer tool, and registerActions comes last because
        // it needs actionRegistry and creates the zoom actions.
        super.initialize();
        componentLookup = (ComponentLookup) children.get("ComponentFactory");
        actionRegistry = (IActionRegistry) children.get("ActionRegistry");
        contextManager = (ContextManager2) children.get("ContextManager");
        screenState = (ScreenState2) children.get("Screenstate");
        subsystemEditor = (SubsystemEditor) componentLookup.findComponent("SubsystemEditing");
        fileDialogue = (IFileDialogue) componentLookup.findComponent("FileDialogue");
        modelExplorerTool = (ModelExplorerTool) componentLookup.findTool("ModelExplorerTool");
        registerActions();
    }

    private void registerActions() {
        zoomInAction = new AbstractDecisiveAction("DiagramEditing.zoomIn") {
            @Override
            public void actionPerformed(ActionEvent event) {
                IDiagramControl diagramControl = getDiagramControl();
                // The diagram is used only for its undo storage, so a zoom step can be undone like
                // an edit.
                Element2 diagram = (Element2) diagramControl.getAbstraction();
                logger.log(Level.FINE, "Entered action {0} for {1}", new Object[]{getName(), diagram});
                UndoTransaction transaction = diagram.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.zoomIn"), true);
                try {
                    // Zooming in multiplies the scale by 1.2 and zooming out by 1/1.2, so one of
                    // each returns to the start: 1.0 becomes 1.2 and then 1.0 again, up to float
                    // rounding.
                    diagramControl.changeZoomBy(1.2f);
                } catch (Throwable t) {
                    transaction.rollback(t, "DiagramEditing.zoomIn");
                    return;
                } finally {
                    transaction.end();
                }
            }
        };
        zoomOutAction = new AbstractDecisiveAction("DiagramEditing.zoomOut") {
            @Override
            public void actionPerformed(ActionEvent event) {
                IDiagramControl diagramControl = getDiagramControl();
                Element2 diagram = (Element2) diagramControl.getAbstraction();
                logger.log(Level.FINE, "Entered action {0} for {1}", new Object[]{getName(), diagram});
                UndoTransaction transaction = diagram.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.zoomOut"), true);
                try {
                    diagramControl.changeZoomBy(1 / 1.2f);
                } catch (Throwable t) {
                    transaction.rollback(t, "DiagramEditing.zoomOut");
                    return;
                } finally {
                    transaction.end();
                }
            }
        };
        zoomResetAction = new AbstractDecisiveAction("DiagramEditing.zoomReset") {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Unlike the other two zoom actions, this one is created here but does not appear
                // in the registration list below.
                IDiagramControl diagramControl = getDiagramControl();
                Element2 abstraction = (Element2) diagramControl.getAbstraction();
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Entered action {0} for {1}", new Object[]{getName(), abstraction});
                }
                UndoTransaction transaction = abstraction.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.zoomReset"), true);
                try {
                    diagramControl.resetZoom();
                } catch (Throwable t) {
                    transaction.rollback(t, "DiagramEditing.zoomReset");
                    return;
                } finally {
                    transaction.end();
                }
            }
        };
        // Each action is registered under the name it was constructed with; the registry serves
        // them to menus and to createAction calls.
        actionRegistry.registerAction(zoomInAction);
        actionRegistry.registerAction(zoomOutAction);
        actionRegistry.registerAction(editAction);
        actionRegistry.registerAction(removeAction);
        actionRegistry.registerAction(insertCardAction);
        actionRegistry.registerAction(insertFactorAction);
        actionRegistry.registerAction(insertLabelAction);
        actionRegistry.registerAction(insertImageboxAction);
        actionRegistry.registerAction(closeDiagramAction);
        actionRegistry.registerAction(distributeBoxesAction);
        actionRegistry.registerAction(enableAnnotationsAction);
        actionRegistry.registerAction(enableDescriptionsAction);
        actionRegistry.registerAction(toggleArrowLabelAction);
        actionRegistry.registerAction(showInsertAggregateAction);
        actionRegistry.registerAction(showInsertInternalAggregateAction);
        actionRegistry.registerAction(showInsertExternalAggregateAction);
        actionRegistry.registerAction(showInsertExternalAction);
        actionRegistry.registerAction(resetLoopsAction);
        actionRegistry.registerAction(loopsAction);
        actionRegistry.registerAction(showAllLoopsAction);
        actionRegistry.registerAction(showInsertGhostAction);
        actionRegistry.registerAction(showInsertExternalAction);
        actionRegistry.registerAction(showCopyOfFactorAction);
        actionRegistry.registerAction(showMoveFactorAction);
        actionRegistry.registerAction(showMoveAggregateAction);
        actionRegistry.registerAction(changePolarityAction);
        actionRegistry.registerAction(showPathAction);
        actionRegistry.registerAction(hidePathAction);
        actionRegistry.registerAction(showSubsystemsMenuAction);
        actionRegistry.registerAction(toBackAction);
    }

    /**
     * Selects the element on the active diagram control and opens its editor inside one undo
     * transaction named after the element; any failure rolls the transaction back.
     */
    public void editElement(Element2 selection) {
        UndoTransaction transaction = selection.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.editDiagram_{0}", selection.getName()), true);
        try {
            IDiagramControl gui = getDiagramControl();
            gui.setSelection(selection);
            gui.editSelection();
        } catch (Throwable t) {
            transaction.rollback(t, "DiagramEditing.edit");
            return;
        } finally {
            transaction.end();
        }
    }

    /**
     * Inserts a node of elementClass at location with in-place editing and returns its cell, or
     * null if the insert fails.
     */
    public DefaultGraphCell createCell(Point2D location, Class elementClass, String description_, Diagram userDiagram) {
        DefaultGraphCell cell = null;
        IDiagramControl gui = getDiagramControl();
        // With no diagram sheet active, the presenter must be a DiagramTool, which supplies or
        // creates a sheet for userDiagram.
        if (gui == null) {
            gui = (IDiagramControl) ((DiagramTool) getPresenter()).getOrCreateSheet(userDiagram);
        }
        String undoableString = "UndoableEdit.diagram_beginUpdate_insertBox";
        Diagram diagram = (Diagram) gui.getAbstraction();
        try {
            // The insert is bracketed by the diagram's beginUpdate and endUpdate. On failure the
            // error is reported and rollbackUpdate runs, and endUpdate is not reached on that
            // path.
            diagram.beginUpdate(undoableString);
            cell = gui.insertNodeWithEditing(location, elementClass, description_, userDiagram);
        } catch (Throwable th) {
            LogConfigurator.getErrorHandler().errorWithCause("DiagramEditing.rollback_INSERT", th);
            diagram.rollbackUpdate(undoableString, th);
            return cell;
        }
        diagram.endUpdate(undoableString);
        return cell;
    }

    /**
     * Asks the LoopAnalysis service for loop paths: through the boxes of a Diagram scope,
     * otherwise through the Interaction elements of the group. mandatoryElement may be null.
     */
    private final List findLoops(Group appropriateParent, Element2 mandatoryElement) {
        GraphService2 graphService = (GraphService2) componentLookup.findComponent("LoopAnalysis");
        List map;
        if (appropriateParent instanceof Diagram) {
            map = graphService.findBoxesOfDiagram((Diagram) appropriateParent, mandatoryElement);
        } else {
            map = graphService.findElementsOf(appropriateParent, mandatoryElement, Interaction.class);
        }
        List result = new ArrayList();
        int length = map.size();
        for (int i = 0; i < length; i++) {
            IPath path = (IPath) map.get(i);
            // Paths with a derived edge are dropped. Each remaining path is replaced by its
            // counterpart in the scenario's model when DiagramUtilities finds one, and is kept as
            // found otherwise.
            if (!path.containsDerivedEdge()) {
                Model model = contextManager.getScenario().getModel();
                IPath realPath = DiagramUtilities.findModelPath(model, path);
                if (realPath != null) {
                    result.add(realPath);
                } else {
                    result.add(path);
                }
            }
        }
        logger.log(Level.FINE, "DiagramEditing: createLoopsList, result size = " + result.size());
        return result;
    }

    private void showLoops(Group group, Element2 source, boolean safe) {
        ConfirmDialog dialogHandler = screenState.getDialogHandler();
        String text;
        WaitDialogThread waitMessage = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
        waitMessage.start();
        // The search runs synchronously, so the wait dialog covers only the time spent searching.
        List result = findLoops(group, source);
        waitMessage.destroy();
        if (result.isEmpty()) {
            dialogHandler.showTextMessage(I18N.get("GUI").getString("DiagramEditing.no_loops_found_message"));
        } else {
            text = "";
            // Only the headline is capped at 1000; the full list still goes to the chooser. With
            // 1500 loops the headline shows 1000 in its maximum wording, and with 250 loops it
            // shows the count 250.
            if (result.size() >= 1000) {
                Integer max = 1000;
                text = I18N.get("GUI").getString("DiagramEditing.loopchooser_headline_max_loopCount_{0}", max.toString());
            } else {
                Integer count = result.size();
                text = I18N.get("GUI").getString("DiagramEditing.loopchooser_headline_loopCount_{0}", count.toString());
            }
            // The chooser starts with nothing preselected, and only the first selected path is
            // used.
            List selected = dialogHandler.chooseList(result, Collections.EMPTY_LIST, I18N.get("GUI").getString("DiagramEditing.loopchooser_window_title"), text);
            IDiagramControl gui = getDiagramControl();
            // Cancelling, an empty choice or no active diagram sheet ends the method here without
            // touching currentPath.
            if (selected == null || selected.isEmpty() || gui == null) {
                return;
            }
            // Seeds currentPath from a visible loop label, so choosing the loop already on display
            // skips the context change.
            if (currentPath == null) {
                initializeCurrentPath(group);
            }
            IPath chosenPath = (IPath) selected.get(0);
            text = "UndoableEdit.createLoop";
            // The transaction is created and ended only inside the if, when the chosen path
            // differs from the current one.
            if (currentPath == null || !chosenPath.getEdges().equals(currentPath.getEdges())) {
                UndoTransaction transaction = ((Element2) gui.getAbstraction()).getStorage().createEdit(I18N.get("Undo").getString(text), true);
                try {
                    // Applies the path's context to the screen state inside one undo transaction.
                    chosenPath.selectContext(screenState);
                } catch (Throwable t) {
                    transaction.rollback(t, "DiagramEditing.showAllLoops");
                } finally {
                    transaction.end();
                }
            }
            // The PathTool.open action is created for the chosen path but run only when safe is
            // true; both callers in this class pass true.
            IDecisiveAction action = actionRegistry.createAction("PathTool.open", chosenPath);
            if (safe) {
                action.actionPerformed(null);
            }
            // Recorded even when the context step was skipped, so hidePath and getCurrentPath see
            // the latest choice.
            currentPath = chosenPath;
        }
    }

    private void initializeCurrentPath(Group group) {
        // Only a Subsystem scope is handled. The first matching diagram in its scenario that
        // refers to the group is searched, and the ref of its first visible loop label, which must
        // be a Path, becomes currentPath.
        if (group instanceof Subsystem) {
            Scenario scenario = (Scenario) group.getAncestorByClass(Scenario.class);
            if (scenario != null) {
                List diagramTrail = scenario.findElementsByClassAndProperty(Diagram.class, "ref", group, 2);
                if (diagramTrail.size() > 0) {
                    Diagram diagram = (Diagram) diagramTrail.get(0);
                    List loopLabels = diagram.getElementsByClass(LoopLabel.class);
                    for (int i = 0; i < loopLabels.size(); i++) {
                        LoopLabel aktLoop = (LoopLabel) loopLabels.get(i);
                        if (aktLoop.getVisible()) {
                            currentPath = (Path) aktLoop.getRef();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the active sheet of the diagram presenter, or null when the current tool panel is
     * not a DiagramKitFactory.
     */
    private IDiagramControl getDiagramControl() {
        DiagramKitFactory toolPanel = getPresenter();
        if (toolPanel != null) {
            return (IDiagramControl) toolPanel.getActiveSheet();
        }
        return null;
    }

    public DiagramKitFactory getPresenter() {
        SheetTool toolPanel = screenState.getToolPanel();
        if (toolPanel instanceof DiagramKitFactory) {
            return (DiagramKitFactory) toolPanel;
        }
        return null;
    }

    /**
     * Adds one leaf under parent for each direct element of elementClass in the subsystem.
     */
    private void addElementsOfClass(SelectableTreeNode parent, Subsystem subsystem, Class elementClass) {
        List elementsOfClass = subsystem.getElementsByClass(elementClass);
        Iterator iterator = elementsOfClass.iterator();
        while (iterator.hasNext()) {
            SelectableTreeNode node = new SelectableTreeNode(iterator.next(), false);
            parent.add(node);
        }
    }

    /**
     * Shows a modal OK/Cancel dialog with the chooser tree in a 208 by 230 dlu cell. autoSelectAll
     * preselects every entry. On OK the selected objects are returned, and otherwise the immutable
     * empty list, which callers must not modify.
     */
    private List chooseElements(SelectableTreeNode rootNode, boolean autoSelectAll) {
        ChooserTree chooserTree = new ChooserTree(rootNode);
        chooserTree.setAllSelected(autoSelectAll);
        JPanel panel = new JPanel(new BorderLayout());
        FormLayout layout = new FormLayout("208dlu", "230dlu");
        CellConstraints cc = new CellConstraints();
        PanelBuilder builder = new PanelBuilder(layout);
        builder.add(chooserTree.getView(), cc.xy(1, 1));
        panel.add(builder.getPanel(), "Center");
        panel.add(new JPanel(), "South");
        OkCancelDialog dialog = new OkCancelDialog(true, true);
        int result = dialog.showDialog(panel, I18N.get("GUI").getString("DiagramEditing.selectionDialog"), null);
        if (result == OkCancelDialog.RESULT_OK) {
            return chooserTree.getSelectedObjects();
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Creates one box per element through the subsystem editor, spread from insertPosition, in one
     * transaction on the first element's undo storage. It returns the created boxes, only those
     * made before a failure, or null for null or empty input. Once past the empty checks, the
     * diagram tool's selection is cleared.
     */
    public List filterElements(List selectedFactors, Diagram diagram) {
        if (selectedFactors == null) {
            return null;
        }
        if (selectedFactors.size() == 0) {
            return null;
        }
        List addedBoxes = new ArrayList();
        Element2 elem1 = (Element2) selectedFactors.get(0);
        UndoStorage storage = elem1.getStorage();
        String undoableString = I18N.get("Undo").getString("UndoableEdit.DiagramEditing.copyElements");
        Box temp = null;
        UndoTransaction transaction = storage.createEdit(undoableString, true);
        try {
            int size = selectedFactors.size();
            for (int i = 0; i < size; i++) {
                Element2 elem = (Element2) selectedFactors.get(i);
                // With the anchor at (10, 10), three elements get boxes at (10, 10), (50, 30) and
                // (90, 50), since each index adds 40 to x and 20 to y.
                temp = subsystemEditor.createBoxAt(elem, diagram, offsetPosition(i, size));
                addedBoxes.add(temp);
            }
        } catch (Exception e) {
            transaction.rollback(e, undoableString);
            return addedBoxes;
        } finally {
            transaction.end();
            SheetTool sheetTool = componentLookup.findTool("DiagramTool");
            sheetTool.select(null);
        }
        return addedBoxes;
    }

    /**
     * Returns a new Coord and leaves insertPosition unchanged; a missing anchor is first created
     * with Coord's default constructor.
     */
    private Coord offsetPosition(int index, int arraySize) {
        int xOffset = 40;
        int yOffset = 20;
        if (insertPosition == null) {
            insertPosition = new Coord();
        }
        int x = insertPosition.getXpos() + xOffset * index;
        int y = insertPosition.getYpos() + yOffset * index;
        return new Coord(x, y);
    }

    /**
     * Builds the chooser tree recursively below rootSubsystem, pruning branches that hold no
     * matching elements and no non-empty nested subsystem, so an empty result is null.
     * undoSubsystem never contributes its own elements. When afterwardsPaste is false, its whole
     * branch, nested subsystems included, is left out. Example: model M with subsystems A and B,
     * where A is the excluded one and only B holds factors, gives M with child B.
     */
    private SelectableTreeNode buildTree(Subsystem rootSubsystem, Element2 undoSubsystem, boolean afterwardsPaste, Class elementClass) {
        if (!afterwardsPaste && undoSubsystem == rootSubsystem) {
            return null;
        }
        SelectableTreeNode result = new SelectableTreeNode(rootSubsystem);
        if (rootSubsystem != undoSubsystem) {
            addElementsOfClass(result, rootSubsystem, elementClass);
        }
        List subSubsystems = rootSubsystem.getElementsByClass(Subsystem.class);
        Iterator iterator = subSubsystems.iterator();
        while (iterator.hasNext()) {
            Subsystem iterSubsystem = (Subsystem) iterator.next();
            SelectableTreeNode treeNode = buildTree(iterSubsystem, undoSubsystem, afterwardsPaste, elementClass);
            if (treeNode != null) {
                result.add(treeNode);
            }
        }
        if (result.getChildCount() > 0) {
            return result;
        }
        return null;
    }

    /**
     * Moves the existing box of each factor into the diagram through the subsystem editor, in one
     * transaction on the first factor's undo storage. Null or empty input does nothing, and every
     * element must be a Factor.
     */
    public void addElements(List selectedFactors, Diagram diagram) {
        if (selectedFactors == null) {
            return;
        }
        if (selectedFactors.size() == 0) {
            return;
        }
        Factor elem1 = (Factor) selectedFactors.get(0);
        UndoStorage storage = elem1.getStorage();
        String undoableString = I18N.get("Undo").getString("UndoableEdit.DiagramEditing.moveFactors");
        UndoTransaction transaction = storage.createEdit(undoableString, true);
        try {
            int size = selectedFactors.size();
            for (int i = 0; i < size; i++) {
                Factor factor = (Factor) selectedFactors.get(i);
                // Finds the box the factor already has, so it is moved rather than duplicated.
                Box oldBox = EditingUtilities.factorBox(factor);
                subsystemEditor.placeBoxInDiagram(oldBox, diagram);
            }
        } catch (Exception e) {
            transaction.rollback(e, undoableString);
            return;
        } finally {
            transaction.end();
        }
    }

    /**
     * Null until a loop is chosen or initializeCurrentPath seeds it, and null again after hidePath
     * succeeds.
     */
    public IPath getCurrentPath() {
        return currentPath;
    }
}
