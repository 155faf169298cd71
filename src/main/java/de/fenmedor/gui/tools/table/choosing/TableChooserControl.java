/*
 * Shows a checkbox tree of curves for a curve group, with a validation report below it.
 * setAbstraction asks the TableChooserTool to build the tree, validates it, and only then creates
 * the Swing components. The selection and presentation methods therefore work only after
 * setAbstraction. Validation reports an error when the tree offers nothing to choose.
 */
package de.fenmedor.gui.tools.table.choosing;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.AbstractionHolder;
import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.trees.ChooserTree;
import de.fenmedor.gui.trees.SelectableTreeNode;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.CurveGroup;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class TableChooserControl extends AbstractControl {
    
    /**
     * Root node returned by the tool's buildTree. It is null before setAbstraction and after
     * dispose.
     */
    private ChooserTreeNode abstraction;
    
    private JComponent presentation;
    
    private ChooserTree selectionTree;
    
    private SheetTool tool;
    
    /**
     * Validator whose result is pushed into the validation model. Its abstraction is just the
     * class name.
     */
    private final AbstractionHolder validator = new AbstractionHolder() {
        
        public Object getAbstraction() {
            return this.getClass().getName();
        }
        
        public void setAbstraction(Object abstraction) {}

        public ValidationResult validate() {
            ValidationResult v = new ValidationResult();
            
            // Reports an error when the root holds exactly one child and that child is empty. An
            // example is a model with no factors or subsystems and no dominant-path curves added
            // beside it.
            if ((TableChooserControl.this.abstraction.getRoot().getChildCount() == 1) && (((SelectableTreeNode)TableChooserControl.this.abstraction.getRoot().getChildAt(0)).getChildCount() == 0))
            v.addError(I18N.get("GUI").getString("TableChooserControl.nothingToSelect"));

            // On the first validation, called from setAbstraction, the presentation does not exist
            // yet, so refresh is skipped.
            if (TableChooserControl.this.presentation != null)
                TableChooserControl.this.refresh(null);

            return v;
        }
    };
    
    public TableChooserControl(SheetTool tool) {
        this.tool = tool;
        // The dialog reads its messages through this composite model.
        validationModel = new CompositeValidationResultModel();
    }
    
    protected void initialize() {
        // The tree must exist before the panel that embeds it is built.
        initComponents();
        presentation = createPresentation();
    }
    
    private void initComponents() {
        // Built from the current abstraction, so a tree must already have been set.
        selectionTree = new ChooserTree(I18N.get("GUI").getString("ChartChooserControl.header"), abstraction);
        selectionTree.setFont(GuiUtilities.getDefaultFont());
    }
    
    private JComponent createPresentation() {
        BorderLayout layout = new BorderLayout();
        JPanel panel = new JPanel(layout);
        panel.add(selectionTree.getViewComponent(), BorderLayout.CENTER);

        // The report list sits under the tree and shows the errors from the validation model.
        panel.add(ValidationResultViewFactory.createReportList(validationModel), BorderLayout.SOUTH);
        
        return panel;
    }

    public void setSelection(Object selection) {
        selectionTree.setSelection(selection);
    }

    public Object getSelection() {
        return selectionTree.getSelection();
    }

    public Object getAbstraction() {
        return abstraction;
    }

    public void setAbstraction(Object abstraction) {
        // The tool must be a TableChooserTool, and the argument must be a CurveGroup or null. Null
        // yields a tree with nothing ticked.
        this.abstraction = (ChooserTreeNode)((TableChooserTool)tool).buildTree((CurveGroup)abstraction);
        
        // Validation runs before initialize, so the first result is in the model before the dialog
        // shows it.
        this.validationModel.setValidationResult(this.validator.validate());
        this.initialize();
    }

    public JComponent getPresentation() {
        return presentation;
    }

    public void dispose() {
        // Only the tree and root are released. The presentation stays reachable.
        this.selectionTree = null;
        this.abstraction = null;
    }

    /**
     * Only re-lays out and repaints, and requires the presentation to exist.
     */
    public void refresh(Object event) {
        presentation.revalidate();
        presentation.repaint();
    }

}
