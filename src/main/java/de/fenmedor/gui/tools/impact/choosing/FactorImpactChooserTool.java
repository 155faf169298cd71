/*
 * Chooser tool behind the impact chart's factor selection. Its open action, registered during
 * initialize, receives a FactorImpactConfiguration, builds a sheet whose control shows a tree of
 * the project's factors, and shows it in an OK/Cancel dialog. buildTree is called back by that
 * control. It lays out the first scenario, its model subsystem and the nested subsystems,
 * pre-checking factors already in the selection. On OK, the configuration's selection is replaced
 * by the checked nodes inside a single undo transaction.
 */
package de.fenmedor.gui.tools.impact.choosing;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.swing.OkCancelDialog;
import de.fenmedor.gui.tools.AbstractChooserTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.trees.SelectableTreeNode;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.FactorImpactConfiguration;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Offer a chooser tree to select the factors whose impact is displayed.
 */
class FactorImpactChooserTool extends AbstractChooserTool
    {

    /**
     * Selection of the configuration most recently passed to buildTree; addFactor reads it to
     * pre-check nodes.
     */
    private List selectedFactors;

    private final IDecisiveAction openAction = new AbstractDecisiveAction("FactorImpactChooserTool.open")
        {
        public void actionPerformed(ActionEvent e)
            {
            FactorImpactConfiguration abstraction = (FactorImpactConfiguration) getArgument(0);

            boolean resizable = false;
            boolean blocking = true;
            OkCancelDialog dialog = new OkCancelDialog(blocking, resizable, true);
            dialog.setWide(true);
            Frame parent = null;
            // instantiateSheet already hands the configuration to the control, which builds its
            // tree through buildTree.
            SheetAdapter sheetAdapter = (SheetAdapter) instantiateSheet(abstraction);
            FactorImpactChooserControl control = (FactorImpactChooserControl) sheetAdapter.getControl();
            int okOrCancel = dialog.showDialog(control.getPresentation(), I18N.get("GUI").getString("FactorImpactChooserControl.title"),
                    control.getValidationResultModel());
            // Compared against the result constant.
            if (okOrCancel == OkCancelDialog.RESULT_OK)
                {
                List newValue = (List) control.getSelection();
                UndoStorage undoStorage = abstraction.getStorage();
                // Without undo storage, the chosen selection is dropped and the configuration
                // stays unchanged.
                if (undoStorage != null)
                    {
                    String undoKey = "UndoableEdit.addOrRemove";
                    String undoName = I18N.get("Undo").getString(undoKey);
                    UndoTransaction transaction = undoStorage.createEdit(undoName, true);
                    try
                        {
                        // Clear first, then add each checked node's element, so the result matches
                        // the dialog exactly; both steps belong to the same undo edit.
                        abstraction.setSelection(null);

                        for (int i = 0; i < newValue.size(); i++)
                            {
                            abstraction.addSelection(((Element2) ((SelectionNode) newValue.get(i)).getUserObject()));
                            }
                        }
                    catch (Exception ex)
                        {
                        // A failure rolls the edit back, and end still runs in the finally block
                        // to close the transaction.
                        transaction.rollback(ex, undoName);
                        }
                    finally
                        {
                        transaction.end();
                        }
                    }

                }

            }
        };

    /**
     * Initialize the tool and register the open action.
     */
    @Override
    public void initialize()
        {
        super.initialize();
        registerOpenAction();
        }

    /**
     * Register the <open> action.
     */
    private void registerOpenAction()
        {
        // The ActionRegistry is taken from the tool's children map under that key.
        IActionRegistry registry = (IActionRegistry) children.get("ActionRegistry");
        registry.registerAction(openAction);
        }

    /**
     * Create a sheet to display <abstraction>.
     *
     * @param abstraction the abstraction.
     */
    @Override
    protected ISheet instantiateSheet(Object abstraction)
        {
        ISheet sheet = null;
        FactorImpactChooserControl control = new FactorImpactChooserControl(this);
        sheet = new SheetAdapter(this, control);

        sheet.setAbstraction(abstraction);
        return sheet;
        }

    /**
     * Uses the project's first scenario, so the project must have at least one. The returned root
     * is a SelectionNode for that scenario with the model subsystem below it.
     */
    protected DefaultMutableTreeNode buildTree(FactorImpactConfiguration configuration)
        {
        if (configuration != null)
            {
            this.selectedFactors = configuration.getSelection();
            }

        Project project = (Project) configuration.getAncestorByClass(Project.class);
        Scenario s = (Scenario) ProjectQueries.listScenarios(project).get(0);
        SelectionNode top = new SelectionNode(s);
        Subsystem ss = s.getModel();
        return addSubsystem(ss, top);
        }

    /**
     * Adds a node for ss under top, with its factors first and then each nested subsystem, and
     * returns top. For example, model M holding factor F and subsystem X with factor G gives M
     * with children F and X, and G under X.
     */
    private DefaultMutableTreeNode addSubsystem(Subsystem ss, SelectionNode top)
        {
        SelectionNode pn = new SelectionNode(ss);

        top.add(pn);
        for (Iterator iter = ss.getElementsByClass(Factor.class).iterator(); iter.hasNext();)
            {
            Factor element = (Factor) iter.next();
            addFactor(pn, element);
            }

        for (Iterator iter = ss.getElementsByClass(Subsystem.class).iterator(); iter.hasNext();)
            {
            Subsystem newss = (Subsystem) iter.next();
            // addSubsystem returns its top argument, so pn keeps pointing at this subsystem's node
            // and each nested subsystem is added under it.
            pn = (SelectionNode) addSubsystem(newss, pn);
            }

        return top;
        }

    private void addFactor(SelectableTreeNode parent, Factor element)
        {
        // Factor nodes are selectable. A node starts checked when its factor is in the selection
        // or its parent node reports itself selected.
        SelectableTreeNode newChild = new SelectionNode(element);
        parent.add(newChild);
        ((SelectionNode) newChild).setSelectable(true);
        boolean isChecked = false;

        if (selectedFactors.contains(element))
            {
            isChecked = true;
            }

        if (parent.isSelected())
            {
            isChecked = true;
            }
        if (isChecked)
            {
            ((SelectionNode) newChild).setChecked(true);
            }

        }

    }
