/*
 * Registers four argument actions that open tree sheets, builds the matching control for each
 * sheet abstraction, and exports tree and overview images. initialize takes the screen state,
 * context manager and action registry from the children map and then registers the actions, whose
 * refresh methods read the first two fields. instantiateSheet stores the control it builds in
 * sheetControl, which getScrollPane and the overview export read afterwards. Each action that
 * opens a sheet does so inside an undo transaction that is rolled back on any throwable and ended
 * in a finally block.
 */
package de.fenmedor.gui.tools.cld;

import de.fenmedor.actions.ArgumentAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.controls.AggregateViewControl;
import de.fenmedor.gui.controls.ConfigControl;
import de.fenmedor.gui.controls.DiagramTreeControl;
import de.fenmedor.gui.tools.AbstractSingleSheetPopupTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.ScrollPaneHost;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.diagrams.DiagramTool2;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.ProjectElements;
import de.fenmedor.undo.UndoTransaction;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JScrollPane;
import javax.swing.JWindow;

/**
 * Popup tool that opens tree sheets: cause and use trees for a selected element, a diagram tree
 * for the model, and an aggregate view. The sheet abstraction is either a model element or an
 * Object[] of {element, "causeTree" | "useTree"}; getTitle and TreeControl rely on that shape.
 */
public class TreeTool extends AbstractSingleSheetPopupTool implements ITreeTool, ScrollPaneHost {
    private IActionRegistry actionRegistry2;
    /**
     * Set in initialize; read by the actions' refresh methods and handed to every control this
     * tool builds.
     */
    private ScreenState2 screenState5;
    protected ContextManager2 contextManager;
    /**
     * Control built by the latest instantiateSheet call, null before the first sheet;
     * getScrollPane depends on it.
     */
    private ConfigControl sheetControl;

    /**
     * Opens a cause tree for argument 0 as resolved by lookup, or for the current selection when
     * lookup yields null; the target is cast to Element2 to reach its storage.
     */
    private final IDecisiveAction causeTreeAction = new ArgumentAction(
            "TreeTool.showCauseTree") {

        @Override
        public void actionPerformed(ActionEvent e) {
            Object o = getArgument(0);
            Object oo = lookup(o);
            if (oo == null) {
                oo = screenState5.getSelection();
            }

            if (oo != null) {
                // The abstraction is the two-entry {element, marker} array that getTitle and
                // TreeControl decode; the edit is rolled back on any failure and ended on every
                // path.
                UndoTransaction sink = ((Element2) oo).getStorage().createEdit(I18N
                        .get("Undo").getString("UndoableEdit.showCauseTree"),
                        true);
                try {
                    createSheetView(new Object[] { oo, "causeTree" });
                } catch (Throwable t) {
                    sink.rollback(t, "TreeTool.showCauseTree");
                } finally {
                    sink.end();
                }
            }
        }

        // Enabled only when a DiagramTool2 is the tool panel, something is selected and the
        // workstep is Causal_analysis or Quantification; setActionEnabled can afterwards only
        // switch it off.
        @Override
        public void refresh() {
            SheetTool currTool = screenState5.getToolPanel();
            Object selectedElement = screenState5.getSelection();
            String selectedWorkstep = contextManager.getCurrentWorkstep().getName();
            /*
             * Enable Cause and Use Tree in Causal Analysis and Quantification
             */
            if (currTool instanceof DiagramTool2 && selectedElement != null
                    && ("Causal_analysis".equals(selectedWorkstep) || "Quantification"
                            .equals(selectedWorkstep)))
                setEnabled(true);
            else
                setEnabled(false);
            // Must run after setEnabled, since it only ever disables; run first, its veto would be
            // overwritten by setEnabled(true).
            setActionEnabled(this, selectedElement);
        }

    };

    /**
     * Never enables anything. Because && binds tighter than ||, the action is disabled when the
     * selection is a Box whose ref is a Subsystem, or when it is any non-null non-Box. Example: a
     * Box referencing a Factor, selected in Quantification with a diagram tool open, stays
     * enabled, while a Box referencing a Subsystem is disabled. A null selection leaves the state
     * as it was.
     */
    private void setActionEnabled(IDecisiveAction action, Object selectedElement) {
        if (selectedElement != null &&
                selectedElement instanceof Box &&
                ((Box) selectedElement).getRef() instanceof Subsystem ||
                selectedElement != null &&
                        !(selectedElement instanceof Box)) {
            action.setEnabled(false);
        }
    }

    /**
     * Same lookup, selection fallback, undo handling and enabling rules as the cause-tree action,
     * but with the useTree marker.
     */
    private final IDecisiveAction useTreeAction = new ArgumentAction(
            "TreeTool.showUseTree") {

        @Override
        public void actionPerformed(ActionEvent e) {
            Object o = getArgument(0);
            Object oo = lookup(o);
            if (oo == null) {
                oo = screenState5.getSelection();
            }
            if (oo != null) {
                UndoTransaction sink = ((Element2) oo).getStorage().createEdit(I18N
                        .get("Undo").getString("UndoableEdit.showUseTree"),
                        true);
                try {
                    createSheetView(new Object[] { oo, "useTree" });
                } catch (Throwable t) {
                    sink.rollback(t, "TreeTool.showUseTree");
                } finally {
                    sink.end();
                }
            }
        }

        @Override
        public void refresh() {
            SheetTool currTool = screenState5.getToolPanel();
            Object selectedElement = screenState5.getSelection();
            String selectedWorkstep = contextManager.getCurrentWorkstep().getName();
            /*
             * Enable Cause and Use Tree in Causal Analysis and Quantification
             */
            if (currTool instanceof DiagramTool2 && selectedElement != null
                    && ("Causal_analysis".equals(selectedWorkstep) || "Quantification"
                            .equals(selectedWorkstep)))
                setEnabled(true);
            else
                setEnabled(false);
            setActionEnabled(this, selectedElement);
        }
    };

    /**
     * Opens an aggregate view only when argument 0 is an Aggregate, passing the element itself so
     * instantiateSheet picks AggregateViewControl; any other argument is only logged. It keeps the
     * inherited refresh, and its undo edit reuses the diagram-tree label.
     */
    private final IDecisiveAction aggregateViewAction = new ArgumentAction(
            "TreeTool.showAggregateView") {

        @Override
        public void actionPerformed(ActionEvent e) {
            Object o = getArgument(0);
            if (o instanceof Aggregate) {
                UndoTransaction sink = ((Element2) o).getStorage().createEdit(I18N
                        .get("Undo").getString(
                                "UndoableEdit.showDiagramTree"), true);
                try {
                    createSheet(o);
                } catch (Throwable t) {
                    sink.rollback(t, "TreeTool.showDiagramTree");
                } finally {
                    sink.end();
                }
            } else {
                logger.log(Level.INFO, "No aggregate found");
            }

        }
    };

    /**
     * Opens a sheet for the current scenario's model after lookup; if lookup returns null nothing
     * happens and no undo edit is created.
     */
    private final IDecisiveAction diagramTreeAction = new ArgumentAction(
            "TreeTool.showDiagramTree") {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The context manager is read from the children map here, not from the field.
            Model mm = ((ContextManager2) children.get("ContextManager")).getScenario().getModel();
            Object oo = lookup(mm);
            if (oo != null) {
                UndoTransaction sink = ((Element2) oo).getStorage().createEdit(I18N
                        .get("Undo").getString("UndoableEdit.showDiagramTree"),
                        true);
                try {
                    createSheet(oo);
                } catch (Throwable t) {
                    sink.rollback(t, "TreeTool.showDiagramTree");
                } finally {
                    sink.end();
                }
            }
        }

        @Override
        public void refresh() {
            // Example: no diagrams disables the action, exactly one diagram enables it only if its
            // name is non-empty, and two or more always enable it.
            List<Diagram> diagrams = contextManager.getScenario().getElementsByClass(Diagram.class);
            int diagramCount = diagrams.size();
            if (diagramCount == 0) {
                setEnabled(false);
            } else if (diagramCount == 1) {// only one?
                Diagram dia = diagrams.get(0);
                if (ModelUtilities.isEmptyString(dia.getName())) {
                    setEnabled(false);
                } else {
                    setEnabled(true);
                }
            } else { // more than one
                setEnabled(true);
            }
        }
    };

    public TreeTool() {
        super(false, false);
    }

    /**
     * Chooses the control by the abstraction's type: Subsystem gives DiagramTreeControl, Aggregate
     * gives AggregateViewControl, and anything else, including the {element, marker} arrays, gives
     * TreeControl. The new control overwrites sheetControl, so getScrollPane refers to the sheet
     * built last.
     */
    @Override
    protected ISheet instantiateSheet(Object abstraction) {
        sheetControl = null;
        if (abstraction instanceof Subsystem) {
            sheetControl = new DiagramTreeControl(this, screenState5);
        } else if (abstraction instanceof Aggregate) {
            sheetControl = new AggregateViewControl(screenState5);
        } else {
            sheetControl = new TreeControl(this, screenState5);
        }
        sheetControl.setAbstraction(abstraction);        
        
        // A popup listener is added for every sheet this method builds.
        addPopupListener();

        return new SheetAdapter(this, sheetControl);
    }

    @Override
    public void initialize() {
        // screenState5 and contextManager must be set before the actions are registered, because
        // the actions' refresh reads both.
        super.initialize();
        screenState5 = (ScreenState2) children.get("Screenstate");
        contextManager = (ContextManager2) children.get("ContextManager");
        registerActions();
    }

    private void registerActions() {
        actionRegistry2 = (IActionRegistry) children.get("ActionRegistry");
        actionRegistry2.registerAction(causeTreeAction);
        actionRegistry2.registerAction(useTreeAction);
        actionRegistry2.registerAction(diagramTreeAction);
        actionRegistry2.registerAction(aggregateViewAction);
    }

    /**
     * Aggregate is tested before Element2, so an aggregate gets the aggregate-view title while
     * other Element2 abstractions get the diagram-tree key. Anything else is read as the {element,
     * marker} array, whose first entry fills the {0} placeholder.
     */
    @Override
    public String getTitle() {
        Object o = currentSheet.getAbstraction();
        String key = null;
        Object v = null;
        if (o instanceof Aggregate) {
            key = "TreeTool.aggregateView_for_{0}.TITLE";
            v = o;
        } else if (o instanceof Element2) {
            key = "TreeTool.diagramtree";
            v = o;
        } else {
            // Any abstraction that is not an Element2 must be this array; a marker other than
            // causeTree or useTree leaves key null.
            Object[] args = (Object[]) o;
            v = args[0];
            String title = (String) args[1];

            if ("causeTree".equals(title)) {
                key = "TreeTool.causetree_for_{0}.TITLE";
            } else if ("useTree".equals(title)) {
                key = "TreeTool.usetree_for_{0}.TITLE";
            }
        }
        return I18N.get("GUI").getString(key, v);
    }

    /**
     * Returns the sender pane for tree and diagram-tree controls; an aggregate view, or no sheet
     * built yet, gives null.
     */
    public JScrollPane getScrollPane() {
        if (sheetControl instanceof TreeControl) {
            return ((TreeControl) sheetControl).getSender();
        } else if (sheetControl instanceof DiagramTreeControl) {
            return ((DiagramTreeControl) sheetControl).getSender();
        }
        return null;
    }

    /**
     * Renders a cause or use tree for the box without showing it. A TreeControl with no tool gets
     * the {element, mode} abstraction and is placed in a JWindow that is never made visible, then
     * packed so its components have sizes before exportImage writes the sender pane. The undo
     * label is the use-tree one whichever mode is passed.
     */
    private void exportBoxTree(Box box, String fileName, String mode,
            String fileExtension, int width, int height) {
        Element2 oo = (Element2) this.lookup(box);
        TreeControl ctrl = new TreeControl(null, screenState5);
        JWindow w = new JWindow();
        UndoTransaction sink = oo.getStorage().createEdit(I18N
                .get("Undo").getString("UndoableEdit.showUseTree"), true);
        try {
            ctrl.setAbstraction(new Object[] { oo, mode });
            w.setContentPane(ctrl.getPresentation());
            w.pack();
            GuiUtilities.exportImage(ctrl.getSender(), fileName,
                    fileExtension, width, height);
        } catch (IOException e) {
            // An I/O error is only printed and the edit is not rolled back; any other throwable
            // rolls it back.
            e.printStackTrace();
        } catch (Throwable t) {
            sink.rollback(t, "create image of use tree");
        } finally {
            // The edit is ended and both the control and the window are disposed on every path,
            // including failures.
            sink.end();
            ctrl.dispose();
            w.dispose();
        }
    }

    /**
     * Chooses the export by runtime type. A Box exports its own cause tree. A Factor exports the
     * use tree of the first non-ghost box whose ref is that same factor object (== comparison). A
     * Scenario exports the model overview. Other types, or a factor with no such box, write no
     * file.
     */
    public void showAt(Element2 aggregate, String fileName,
            String fileExtension, int width, int height) {
        if (aggregate instanceof Box) {
            logger.log(Level.FINE,
                    "Exporting: Save cause tree Image of the box "
                            + aggregate.getName());
            exportBoxTree((Box) aggregate, fileName, "causeTree", fileExtension, width, height);
        } else if (aggregate instanceof Factor) {
            logger.log(Level.FINE,
                    "Exporting: Save use tree Image of the box "
                            + aggregate.getName());
            // lookup the first box for this value
            List<Box> boxes = ProjectElements.elementsOf(screenState5,
                    Box.class);
            Factor value = (Factor) aggregate;
            for (Box box : boxes) {
                if (!box.getGhost() && box.getRef() == value) {
                    exportBoxTree(box, fileName, "useTree", fileExtension, width, height);
                    break;
                }
            }
        } else if (aggregate instanceof Scenario) {
            exportOverview((Scenario) aggregate, fileName, fileExtension, width, height);
        }
    }

    /**
     * Builds a sheet for the scenario's model, activates it and packs its presentation in an
     * unshown JWindow, then exports whatever getScrollPane returns, which comes from sheetControl.
     * If createSheet returns null nothing is written; afterwards the window is disposed and the
     * tool's abstraction is set to the model.
     */
    private void exportOverview(Scenario root, String fileName,
            String fileExtension, int width, int height) {
        logger.log(Level.FINE, "Exporting: Save System Overview");
        Object mm = lookup(root.getModel());
        ISheet overview = createSheet(mm);
        if (overview == null)
            return;
        overview.activate();
        JWindow window = new JWindow();
        window.setContentPane(overview.getPresentation());
        window.pack();

        try {
            GuiUtilities.exportImage(getScrollPane(), fileName,
                    fileExtension, width, height);
        } catch (IOException e) {
            // An I/O error is only printed; the window is still disposed and the abstraction still
            // set.
            e.printStackTrace();
        }

        window.dispose();

        setAbstraction(mm);
    }
}
