package de.fenmedor.gui.tools.cld;

import de.fenmedor.actions.ArgumentAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.GuiController;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.controls.AggregateViewControl;
import de.fenmedor.gui.controls.ConfigControl;
import de.fenmedor.gui.controls.DiagramTreeControl;
import de.fenmedor.gui.tools.AbstractSingleSheetPopupTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.ScrollableChartTool;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.diagrams.DiagramTool2;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.EditContext;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtil;
import de.fenmedor.model.util.ProjectElements;
import de.fenmedor.undo.ErrorSink;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JScrollPane;
import javax.swing.JWindow;

/**
 * Popup tool that opens tree sheets: cause and use trees for a selected element, a diagram tree
 * for the model, and an aggregate view. The sheet abstraction is either a model element or an
 * Object[] of {element, "causeTree" | "useTree"}; getKey and TreeControl rely on that shape.
 */
public class TreeTool extends AbstractSingleSheetPopupTool implements ITreeTool, ScrollableChartTool {
    private IActionRegistry actionRegistry2;
    private GuiController screenState5;
    protected EditContext contextManager;
    private ConfigControl sheetControl;

    /**
     * Falls back to the current selection when the argument does not resolve. The sheet runs
     * inside one edit so failures are reported through the sink, and reset always runs.
     */
    private final IDecisiveAction causeTreeAction = new ArgumentAction(
            "TreeTool.showCauseTree") {

        @Override
        public void actionPerformed(ActionEvent e) {
            Object o = getArgument(0);
            Object oo = resolve(o);
            if (oo == null) {
                oo = screenState5.getSelection();
            }

            if (oo != null) {
                ErrorSink sink = ((ModelElement) oo).getStorage().beginEdit(I18N
                        .get("Undo").getString("UndoableEdit.showCauseTree"),
                        true);
                try {
                    createSheet(new Object[] { oo, "causeTree" });
                } catch (Throwable t) {
                    sink.report(t, "TreeTool.showCauseTree");
                } finally {
                    sink.reset();
                }
            }
        }

        @Override
        public void refresh() {
            SheetTool currTool = screenState5.getCurrentView();
            Object selectedElement = screenState5.getSelection();
            String selectedWorkstep = contextManager.getWorkstep().getName();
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
     * Can only disable, never enable: turns the action off for a Box whose ref is a Subsystem and
     * for any non-Box selection. A null selection leaves the state set by the caller.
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

    private final IDecisiveAction useTreeAction = new ArgumentAction(
            "TreeTool.showUseTree") {

        @Override
        public void actionPerformed(ActionEvent e) {
            Object o = getArgument(0);
            Object oo = resolve(o);
            if (oo == null) {
                oo = screenState5.getSelection();
            }
            if (oo != null) {
                ErrorSink sink = ((ModelElement) oo).getStorage().beginEdit(I18N
                        .get("Undo").getString("UndoableEdit.showUseTree"),
                        true);
                try {
                    createSheet(new Object[] { oo, "useTree" });
                } catch (Throwable t) {
                    sink.report(t, "TreeTool.showUseTree");
                } finally {
                    sink.reset();
                }
            }
        }

        @Override
        public void refresh() {
            SheetTool currTool = screenState5.getCurrentView();
            Object selectedElement = screenState5.getSelection();
            String selectedWorkstep = contextManager.getWorkstep().getName();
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

    private final IDecisiveAction aggregateViewAction = new ArgumentAction(
            "TreeTool.showAggregateView") {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only an Aggregate is accepted here; any other argument is logged and ignored, with
            // no edit started.
            Object o = getArgument(0);
            if (o instanceof Aggregate) {
                ErrorSink sink = ((ModelElement) o).getStorage().beginEdit(I18N
                        .get("Undo").getString(
                                "UndoableEdit.showDiagramTree"), true);
                try {
                    createSheet(o);
                } catch (Throwable t) {
                    sink.report(t, "TreeTool.showDiagramTree");
                } finally {
                    sink.reset();
                }
            } else {
                logger.log(Level.INFO, "No aggregate found");
            }

        }
    };

    private final IDecisiveAction diagramTreeAction = new ArgumentAction(
            "TreeTool.showDiagramTree") {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Always opens on the model of the current scenario, whatever argument the action was
            // given.
            Model mm = ((EditContext) children.get("ContextManager")).getScenario().getModel();
            Object oo = resolve(mm);
            if (oo != null) {
                ErrorSink sink = ((ModelElement) oo).getStorage().beginEdit(I18N
                        .get("Undo").getString("UndoableEdit.showDiagramTree"),
                        true);
                try {
                    createSheet(oo);
                } catch (Throwable t) {
                    sink.report(t, "TreeTool.showDiagramTree");
                } finally {
                    sink.reset();
                }
            }
        }

        @Override
        public void refresh() {
            List<Diagram> diagrams = contextManager.getScenario().getElementsByClass(Diagram.class);
            int diadiagrams = diagrams.size();
            if (diadiagrams == 0) {
                setEnabled(false);
            } else if (diadiagrams == 1) {// only one?
                Diagram dia = diagrams.get(0);
                if (ModelUtil.isRemark(dia.getName())) {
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

    @Override
    protected ISheet createSheetFor(Object abstraction) {
        sheetControl = null;
        if (abstraction instanceof Subsystem) {
            sheetControl = new DiagramTreeControl(this, screenState5);
        } else if (abstraction instanceof Aggregate) {
            sheetControl = new AggregateViewControl(this, screenState5);
        } else {
            sheetControl = new TreeControl(this, screenState5);
        }
        sheetControl.setAbstraction(abstraction);        
        
        installPopupListener();

        return new SheetAdapter(this, sheetControl);
    }

    @Override
    public void initialize3() {
        // screenState5 and contextManager must be set before the actions are registered, because
        // the actions' refresh reads both.
        super.initialize3();
        screenState5 = (GuiController) children.get("Screenstate");
        contextManager = (EditContext)children.get("ContextManager");
        registerActions();
    }

    private void registerActions() {
        actionRegistry2 = (IActionRegistry) children.get("ActionRegistry");
        actionRegistry2.registerAction(causeTreeAction);
        actionRegistry2.registerAction(useTreeAction);
        actionRegistry2.registerAction(diagramTreeAction);
        actionRegistry2.registerAction(aggregateViewAction);
    }

    @Override
    public String getKey() {
        Object o = currentSheet.getAbstraction();
        String key = null;
        Object v = null;
        if (o instanceof Aggregate) {
            key = "TreeTool.aggregateView_for_{0}.TITLE";
            v = o;
        } else if (o instanceof ModelElement) {
            key = "TreeTool.diagramtree";
            v = o;
        } else {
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
     * Returns null for an AggregateViewControl, so callers exporting an aggregate view get no
     * scroll pane.
     */
    public JScrollPane getSheetScrollPane() {
        if (sheetControl instanceof TreeControl) {
            return ((TreeControl) sheetControl).getSender();
        } else if (sheetControl instanceof DiagramTreeControl) {
            return ((DiagramTreeControl) sheetControl).getSender();
        }
        return null;
    }

    /**
     * Renders the tree offscreen: the control is packed into an undisplayed JWindow so it gets a
     * size before the image is taken. The control and window are disposed even on failure.
     */
    private void exportBoxTree(Box box, String fileName, String mode,
            String fileExtension, int width, int height) {
        ModelElement oo = (ModelElement) this.resolve(box);
        TreeControl ctrl = new TreeControl(null, screenState5);
        JWindow w = new JWindow();
        ErrorSink sink = oo.getStorage().beginEdit(I18N
                .get("Undo").getString("UndoableEdit.showUseTree"), true);
        try {
            ctrl.setAbstraction(new Object[] { oo, mode });
            w.setContentPane(ctrl.getPresentation());
            w.pack();
            GuiUtilities.exportComponentImage(ctrl.getSender(), fileName,
                    fileExtension, width, height);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            sink.report(t, "create image of use tree");
        } finally {
            sink.reset();
            ctrl.dispose();
            w.dispose();
        }
    }

    /**
     * A Box exports its cause tree; a Factor exports the use tree of the first non-ghost box that
     * refers to it, and nothing if there is none; a Scenario exports the overview. Other types are
     * ignored.
     */
    public void exportTreeImage(ModelElement aggregate, String fileName,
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

    private void exportOverview(Scenario root, String fileName,
            String fileExtension, int width, int height) {
        logger.log(Level.FINE, "Exporting: Save System Overview");
        Object mm = resolve(root.getModel());
        ISheet overview = getSheetFor(mm);
        if (overview == null)
            return;
        overview.activate();
        JWindow window = new JWindow();
        window.setContentPane(overview.getPresentation());
        window.pack();

        try {
            GuiUtilities.exportComponentImage(getSheetScrollPane(), fileName,
                    fileExtension, width, height);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Not reached when the export throws something other than IOException.
        window.dispose();

        setAbstraction2(mm);
    }
}
