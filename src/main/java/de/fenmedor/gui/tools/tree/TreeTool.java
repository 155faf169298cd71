/*
 * Shows cause trees, use trees, diagram trees and aggregate views of model elements, and exports
 * such views as image files. Four actions are registered in initialize; each resolves its target
 * element, opens an undo edit and calls createSheetView. Tree requests arrive as {element,
 * "causeTree"} or {element, "useTree"} arrays and are shown in a modal window with a Close button,
 * a JDialog on Mac and a JModalDialog elsewhere; closing it disposes the window and later passes
 * the same abstraction to setAbstraction. instantiateSheet picks the control class from the
 * abstraction's type, and getTitle and getScrollPane read the current sheet and control. Image
 * export lays out a control or sheet in an undisplayed JWindow and passes its scroll pane to
 * GuiUtilities.exportImage.
 */
package de.fenmedor.gui.tools.tree;

import com.jgoodies.forms.builder.ButtonBarBuilder;

import de.fenmedor.AppUtils;
import de.fenmedor.ResourceLoader;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.DialogFactory;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.AggregateViewControl;
import de.fenmedor.gui.controls.Control;
import de.fenmedor.gui.controls.DiagramTreeControl;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.tools.AbstractSingleSheetPopupTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.ScrollPaneHost;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.cld.BoxPropertiesToolBase;
import de.fenmedor.gui.tools.diagrams.DiagramKitFactory;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.undo.UndoTransaction;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import nl.jj.swingx.gui.modal.JModalDialog;

@SuppressWarnings({"EmptyMethod", "ConstantConditions"})
public class TreeTool extends AbstractSingleSheetPopupTool implements BoxPropertiesToolBase, ScrollPaneHost {


    private IActionRegistry actionRegistry2;
    // Set in initialize from the "Screenstate" child; every control gets it, and the actions read
    // the selection and tool panel from it, so it must be set before any sheet or action is used.
    private ScreenState2 screenState9;
    protected ContextManager2 contextManager;
    // Control of the most recently instantiated sheet, export sheets included; getScrollPane reads
    // it.
    private Control control;
    // Only one of dialog and modalDialog is in use at a time, chosen by platform; disposeDialogs
    // clears both.
    private JDialog dialog;
    private JModalDialog modalDialog;


    public TreeTool() {
        super(false, false);
    }

    // Tree requests are intercepted: the sheet is built, activated and placed in an 800x600 modal
    // window with the Close button at the bottom. null is returned for them because the sheet
    // lives in its own window; any other abstraction, such as a Subsystem alone, goes to the base
    // class. For the JDialog, created modal, setVisible does not return until the window closes.
    @Override
    public ISheet createSheetView(Object abstraction) {
        if (abstraction instanceof Object[] && ("causeTree".equals(((Object[]) abstraction)[1]) || "useTree".equals(((Object[]) abstraction)[1]))) {
            ISheet sheet = createSheet(abstraction);
            sheet.activate();
            if (AppUtils.isMac()) {
                dialog = createDialog();
                dialog.getContentPane().add(createButtonPanel(abstraction), BorderLayout.SOUTH);
                dialog.add(sheet.getPresentation(), BorderLayout.CENTER);
                dialog.setSize(800, 600);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                // DISPOSE_ON_CLOSE makes the title-bar close end in windowClosed as well, so both
                // ways of closing reach closeSheetLater.
                dialog.addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent e) {
                        closeSheetLater(abstraction);
                    }
                });
                dialog.setVisible(true);
            } else {

                modalDialog = createModalDialog();
                modalDialog.getContentPane().add(createButtonPanel(abstraction), BorderLayout.SOUTH);
                modalDialog.add(sheet.getPresentation(), BorderLayout.CENTER);
                modalDialog.setSize(800, 600);
                modalDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                modalDialog.addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent e) {
                        closeSheetLater(abstraction);
                    }
                });
                modalDialog.setVisible(true);
            }

            return null;
        } else {
            return super.createSheetView(abstraction);
        }
    }

    // invokeLater defers disposal until the current click or window event has finished; the window
    // is disposed first, then the same tree abstraction is passed to setAbstraction.
    private void closeSheetLater(final Object abstraction) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                disposeDialogs();
                setAbstraction(abstraction);
            }
        });
    }

    // A single right-aligned Close button, laid out through a ButtonBarBuilder, that closes the
    // same way as the title bar.
    private JPanel createButtonPanel(final Object abstraction) {
        String label = I18N.get("GUI").getString("DecisiveDialog.Close.buttontext");
        StyledButton closeButton = new StyledButton(label);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeSheetLater(abstraction);
            }
        });

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        ButtonBarBuilder builder = new ButtonBarBuilder();
        builder.addGriddedButtons(new JButton[]{closeButton});
        buttonPanel.add(builder.getPanel());
        return buttonPanel;
    }

    private void disposeDialogs() {
        if (modalDialog != null) {
            modalDialog.dispose();
            // Nulling the fields makes a second call a no-op. This happens, for example, when
            // Close disposes the window and its windowClosed listener queues closeSheetLater
            // again.
            modalDialog = null;
        }
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }

    // The current window becomes the owner; a Frame owner also gets the application icon. Any
    // other window is cast to Dialog, so the current window must be a Frame or a Dialog.
    private JDialog createDialog() {
        Window window = DialogFactory.currentWindow();
        if (window instanceof Frame) {
            URL iconUrl = ResourceLoader.getResourceUrl("de/fenmedor/resources/images/fenmedor.gif");
            ((Frame) window).setIconImage(Toolkit.getDefaultToolkit().getImage(iconUrl));
            return new JDialog((Frame) window, getTitle(), true);
        } else {
            return new JDialog((Dialog) window, getTitle(), true);
        }
    }

    // JModalDialog accepts any Window as owner and takes the icon itself, leaving the owner
    // unchanged.
    private JModalDialog createModalDialog() {
        URL iconUrl = ResourceLoader.getResourceUrl("de/fenmedor/resources/images/fenmedor.gif");
        Window window = DialogFactory.currentWindow();
        JModalDialog dialog = new JModalDialog(window, getTitle());
        dialog.setIconImage(Toolkit.getDefaultToolkit().getImage(iconUrl));
        return dialog;
    }

    // Only ever disables: a Box referencing a Subsystem, or any selection that is not a Box. A
    // null selection, or a Box referencing anything else, keeps the state refresh set. For
    // example, a Factor selected directly disables the action.
    private void updateActionState(IDecisiveAction action, Object scl) {
        if (scl != null && scl instanceof Box && ((Box) scl).getRef() instanceof Subsystem) {
            action.setEnabled(false);
        } else if (scl != null && !(scl instanceof Box)) {
            action.setEnabled(false);
        }
    }

    // Control chosen by type: Subsystem gets DiagramTreeControl, Aggregate gets
    // AggregateViewControl, and anything else, including the tree arrays and a Model, gets
    // TreeControl. Every control except the aggregate view gets the popup listener.
    @Override
    protected ISheet instantiateSheet(Object abstraction) {
        control = null;
        if (abstraction instanceof Subsystem) control = new DiagramTreeControl(this, screenState9);
        else if (abstraction instanceof Aggregate) control = new AggregateViewControl(screenState9);
        else control = new TreeControl(this, screenState9);
        control.setAbstraction(abstraction);
        if (!(control instanceof AggregateViewControl)) addPopupListener();
        return new SheetAdapter(this, control);
    }

    // Collaborators are read from children after super.initialize; the actions use screenState9
    // and contextManager, which are assigned here before registration.
    @Override
    public void initialize() {
        super.initialize();
        screenState9 = (ScreenState2) children.get("Screenstate");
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

    // Title comes from the current sheet's abstraction: an Aggregate uses the aggregate view key,
    // any other Element2 the diagram tree key, and anything else is read as a tree array. For
    // example, {box, "causeTree"} gives key causetree_for_{0} with box as argument. Without a
    // current sheet the title is empty.
    @Override
    public String getTitle() {
        if (currentSheet == null) return "";
        String key = null;
        Object value1 = null;
        String value2 = null;
        Object abstraction = currentSheet.getAbstraction();
        if (abstraction instanceof Aggregate) {
            key = "TreeTool.aggregateView_for_{0}.TITLE";
            value1 = abstraction;
        } else if (abstraction instanceof Element2) {
            key = "TreeTool.diagramtree";
            value1 = abstraction;
        } else {
            value1 = ((Object[]) abstraction)[0];
            value2 = (String) ((Object[]) abstraction)[1];
            if ("causeTree".equals(value2)) key = "TreeTool.causetree_for_{0}.TITLE";
            else if ("useTree".equals(value2)) key = "TreeTool.usetree_for_{0}.TITLE";
        }
        return I18N.get("GUI").getString(key, value1);
    }

    // Returns null for aggregate views and before any sheet has been instantiated.
    public JScrollPane getScrollPane() {
        if (control instanceof TreeControl) return ((TreeControl) control).getSender();
        else if (control instanceof DiagramTreeControl) return ((DiagramTreeControl) control).getSender();
        else return null;
    }

    // A separate TreeControl with no owning tool is built for the box's looked-up element and laid
    // out by pack in a JWindow that is never shown, so its components have sizes before export.
    // I/O errors are only printed; any other Throwable rolls back the undo edit. The finally block
    // always ends the edit and disposes the control and window.
    private void exportTreeImage(Box box, String filename, String treeName, String imageFormat, int width, int height) {
        Element2 ref = (Element2) lookup(box);
        TreeControl exporter = new TreeControl(null, screenState9);
        JWindow exporterWindow = new JWindow();
        final UndoTransaction u = ref.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.showUseTree"), true);
        try {
            exporter.setAbstraction(new Object[]{ref, treeName});
            exporterWindow.setContentPane(exporter.getPresentation());
            exporterWindow.pack();
            GuiUtilities.exportImage(exporter.getSender(), filename, imageFormat, width, height);
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Throwable e) {
            u.rollback(e, "create image of use tree");
        } finally {
            u.end();
            exporter.dispose();
            exporterWindow.dispose();
        }
    }

    /**
     * Saves an image of the cause tree of a box, the use tree of a factor
     * or the system overview of a scenario.
     */
    @SuppressWarnings({"unchecked"})
    public void showAt(Element2 elem, String filename, String imageFormat, int width, int height) {
        if (elem instanceof Box) {
            logger.log(Level.FINE, "Exporting: Save cause tree Image of the box " + elem.getName());
            exportTreeImage((Box) elem, filename, "causeTree", imageFormat, width, height);
        } else if (elem instanceof Factor) {
            logger.log(Level.FINE, "Exporting: Save use tree Image of the box " + elem.getName());
            Factor factor = (Factor) elem;
            // For a factor, only the first non-ghost Box in the listed diagrams whose reference is
            // that same factor object is exported; without such a box no file is written.
            List<Box> boxes = ProjectQueries.listDiagramsOfClass(screenState9, Box.class);
            for (Box box : boxes) {
                if (box.getGhost() == false) {
                    if (box.getRef() == factor) {
                        exportTreeImage(box, filename, "useTree", imageFormat, width, height);
                        return;
                    }
                }
            }
        } else if (elem instanceof Scenario) {
            Scenario scen = (Scenario) elem;
            exportScenarioImage(scen, filename, imageFormat, width, height);
        }
    }

    // The scenario's model is looked up and opened as a sheet. getScrollPane then reads the
    // control of the most recently instantiated sheet, so export relies on that sheet being the
    // one just created. A null sheet means no export. An IOException is printed and the window
    // still disposed; other exceptions skip the disposal and the final setAbstraction.
    private void exportScenarioImage(Scenario scen, String filename, String imageFormat, int width, int height) {
        logger.log(Level.FINE, "Exporting: Save System Overview");
        Object abstraction = lookup(scen.getModel());
        ISheet sheet = createSheet(abstraction);
        if (sheet == null) {
            return;
        }
        sheet.activate();
        JWindow frame = new JWindow();
        frame.setContentPane(sheet.getPresentation());
        frame.pack();
        try {
            GuiUtilities.exportImage(getScrollPane(), filename, imageFormat, width, height);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        frame.dispose();
        setAbstraction(abstraction);
    }

    // The target is argument 0 after lookup, or else the current selection; with neither, nothing
    // opens. The target must be an Element2 because of the cast. The wait dialog brackets the
    // whole step, and the undo edit is always ended, and rolled back if opening the tree throws.
    private final IDecisiveAction causeTreeAction = new AbstractDecisiveAction("TreeTool.showCauseTree") {
        public void actionPerformed(ActionEvent e) {

            WaitDialogThread progressDialog = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
            progressDialog.start();
            Object a = getArgument(0);
            Object o = lookup(a);
            if (o == null) o = screenState9.getSelection();
            if (o == null) {
            } else {
                final UndoTransaction u = ((Element2) o).getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.showCauseTree"), true);
                try {
                    createSheetView(new Object[]{o, "causeTree"});
                } catch (Throwable exc) {
                    u.rollback(exc, "TreeTool.showCauseTree");
                } finally {
                    u.end();
                }
            }
            progressDialog.destroy();
        }

        // Enabled only when the tool panel is a DiagramKitFactory, something is selected and the
        // current workstep is named "Causal_analysis" or "Quantification". updateActionState can
        // then disable it again. For example, a Box referencing a Subsystem in "Quantification"
        // passes the first test but ends disabled.
        public void refresh() {
            boolean isEnable = false;
            SheetTool sheetTool2 = screenState9.getToolPanel();
            Object scl = screenState9.getSelection();
            String modelName = contextManager.getCurrentWorkstep().getName();
            if (sheetTool2 instanceof DiagramKitFactory && scl != null && ("Causal_analysis".equals(modelName) || "Quantification".equals(modelName))) {
               isEnable = true;
            }
            setEnabled(isEnable);
            updateActionState(this, scl);
        }
    };

    // Same flow as the cause tree action, but opens the tree with kind "useTree".
    private final IDecisiveAction useTreeAction = new AbstractDecisiveAction("TreeTool.showUseTree") {
        public void actionPerformed(ActionEvent e) {
            WaitDialogThread progressDialog = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
            progressDialog.start();
            Object a = getArgument(0);
            Object o = lookup(a);
            if (o == null) o = screenState9.getSelection();
            if (o == null) {
            } else {
                final UndoTransaction u = ((Element2) o).getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.showUseTree"), true);
                try {
                    createSheetView(new Object[]{o, "useTree"});
                } catch (Throwable exc) {
                    u.rollback(exc, "TreeTool.showUseTree");
                } finally {
                    u.end();
                }
            }
            progressDialog.destroy();
        }

        // Uses the same enabling rules as the cause tree action.
        public void refresh() {
            boolean isEnable = false;
            SheetTool sheetTool2 = screenState9.getToolPanel();
            Object scl = screenState9.getSelection();
            String modelName = contextManager.getCurrentWorkstep().getName();
            if (sheetTool2 instanceof DiagramKitFactory && scl != null && ("Causal_analysis".equals(modelName) || "Quantification".equals(modelName))) {
               isEnable = true;
            }
            setEnabled(isEnable);
            updateActionState(this, scl);
        }
    };

    // Only an Aggregate passed directly as argument 0 opens a view; there is no lookup or
    // selection fallback. There is no refresh override, so enabling is left to the base action.
    private final IDecisiveAction aggregateViewAction = new AbstractDecisiveAction("TreeTool.showAggregateView") {
        public void actionPerformed(ActionEvent e) {
            Object a = getArgument(0);
            if (a instanceof Aggregate) {
                final UndoTransaction u = ((Element2) a).getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.showDiagramTree"), true);
                try {
                    createSheetView(a);
                } catch (Throwable exc) {
                    u.rollback(exc, "TreeTool.showDiagramTree");
                } finally {
                    u.end();
                }
            } else {
                logger.log(Level.INFO, "No aggregate found");
            }
        }
    };


    // Opens the diagram tree for the current scenario's model after lookup; the result must be an
    // Element2, and null opens nothing.
    private final IDecisiveAction diagramTreeAction = new AbstractDecisiveAction("TreeTool.showDiagramTree") {
        public void actionPerformed(ActionEvent e) {
            Model model = ((ContextManager2) children.get("ContextManager")).getScenario().getModel();
            Object abstraction = lookup(model);
            if (abstraction != null) {
                final UndoTransaction u = ((Element2) abstraction).getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.showDiagramTree"), true);
                try {
                    createSheetView(abstraction);
                } catch (Throwable exc) {
                    u.rollback(exc, "TreeTool.showDiagramTree");
                } finally {
                    u.end();
                }
            }

        }

        // Enabled unless the project has no diagrams, or has exactly one whose name isEmptyString
        // reports as empty. Two or more diagrams always enable it, whatever their names.
        public void refresh() {
            @SuppressWarnings({"unchecked"})
            List<Diagram> v = contextManager.getProject().getElementsByClass(Diagram.class);
            int i = v.size();
            if (i == 0) setEnabled(false);
            else if (i == 1) {
                if (ModelUtilities.isEmptyString((v.get(0)).getName())) setEnabled(false);
                else setEnabled(true);
            } else setEnabled(true);
        }
    };
}
