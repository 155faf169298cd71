/*
 * Presents a ChooserTree of curves above a list of validation messages, and keeps that list
 * current as the selection changes. The owning ChartChooserTool builds the tree in setAbstraction.
 * That method also rebuilds the tree and panel, validates once and registers the inner validator
 * on the new tree model. The validator checks the selection count, an empty tree and single-curve
 * mode. It reruns on tree structure changes and on each getSelection call, and its results go into
 * the inherited validationModel.
 */
package de.fenmedor.gui.tools.chart.choosing;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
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
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * Control for choosing curves. E.g. to add new curves to a chart.
 * <br>
 *
 * @see de.fenmedor.gui.trees.ChooserTree
 */
public class ChartChooserControl extends AbstractControl {

   /**
    * The tree holding all elements.
    */
   private ChooserTree chooserTree;

   /**
    * The abstraciton used by the chooser tree to display elements.
    */
   private ChooserNode abstraction;

   /**
     * A panel containing the chooser tree and a validation result list's view.
    */
   private JComponent presentation;

   /**
    * How many curves are selected to be added.
    */
   private int curvesToAdd = 0;

  /**
   * The tool holding this control.
   */
   private final SheetTool tool;

   /**
    * the tree model of the chooser tree.
    */
   private DefaultTreeModel treeModel;

   /**
    * true when only one curve is allowed to be selected.
    */
   private boolean onlyOneCurveAllowed = false;

   /**
    * Logger
    */
   private Logger logger = Logger.getLogger( getClass().getPackage().getName());

   /**
    * Checks the current selection; it is also the listener added to the tree model in
    * setAbstraction and removed in dispose.
    */
   private final AbstractionHolder validator = new ChartChooserValidator();

   public ChartChooserControl(SheetTool tool) {
      this.tool = tool;
      // The composite model must exist before initialize, because createPresentation binds the
      // report list to it.
      this.validationModel = new CompositeValidationResultModel(); 
      // abstraction is still null here, so this first tree has no content; setAbstraction builds
      // it again.
      initialize();
   }

   /**
    *  Sets whether only one curve is allowed to be selected.
    *  
    *  @param setting
    *         When true only a single curve is allowed for selection. 
    */
   public void setIsOnlyOneCurveAllowed( boolean setting) {
      // Read only when validation runs, so a change counts from the next validation, not the one
      // setAbstraction already did.
      this.onlyOneCurveAllowed = setting;
   }

   protected void initialize() {
      initComponents();
      // Each call replaces presentation with a new panel around the new tree, so callers must
      // fetch getPresentation after the last setAbstraction.
      presentation = createPresentation();

   }

   private void initComponents() {
      chooserTree =
              new ChooserTree(I18N.get("GUI").getString("ChartChooserControl.header"),
              abstraction);
      chooserTree.setFont(GuiUtilities.getDefaultFont());
   }

   private JComponent createPresentation() {
     BorderLayout layout = new BorderLayout();
     JPanel panel = new JPanel( layout );
     panel.add( chooserTree.getTreeComponent(), BorderLayout.CENTER );

     // The report list below the tree shows whatever results validationModel holds.
     panel.add(
              ValidationResultViewFactory.createReportList(
                      this.validationModel ),
                      BorderLayout.SOUTH
              );
    return panel;
   }

   public void setSelection(Object selection) {
      chooserTree.setSelection(selection);

   }

   public Object getSelection() {
     // The tree selection is taken as a List of chosen nodes; its size is stored and the result
     // revalidated, so the message list matches what the caller receives.
     this.curvesToAdd = ((List)this.chooserTree.getSelection()).size();
     this.validationModel.setValidationResult(
             this.validator.validate());
     return chooserTree.getSelection();
   }

   public Object getAbstraction(){
    return this.abstraction;
   }

   public void setAbstraction(Object bean) {
     // Requires the tool to be a ChartChooserTool and bean to be a CurveGroup or null; curves of a
     // given group come back checked.
     this.abstraction = (ChooserNode) ((ChartChooserTool)tool).buildCurveTree( (CurveGroup)bean);
     this.validator.setAbstraction(bean);
     // Rebuilds tree and panel around the new abstraction; the tree model and listener below must
     // belong to this new tree.
     initialize();
     treeModel = chooserTree.getTreeModel();
     // This first validation runs before the listener is attached, so the report list is filled
     // even if the tree never changes.
     this.validationModel.setValidationResult(
           this.validator.validate());
     treeModel.addTreeModelListener( (ChartChooserValidator)this.validator);
   }

  @Override
  public ValidationResultModel getValidationResultModel() {
    return this.validationModel;
  }

  public JComponent getPresentation() {
    return presentation;
  }

  public void dispose() {
    // treeModel is only set by setAbstraction, so a control that never got an abstraction has no
    // listener to remove.
    if ( treeModel != null ) {
      this.treeModel.removeTreeModelListener( (ChartChooserValidator)this.validator);
    }

  }

  public void refresh(Object bean) {
    // The argument is ignored; the panel is laid out and painted again so changed messages appear.
    this.presentation.revalidate();
    this.presentation.repaint();
  }
 
  /**
   * Non-static, so it reads the enclosing control's tree, abstraction and single-curve flag
   * directly.
   */
  private class ChartChooserValidator implements AbstractionHolder, TreeModelListener {

  /*
   * (non-Javadoc)
   *
   * @see de.fenmedor.gui.controls.AbstractionHolder#setAbstraction(java.lang.Object)
   */
   public void setAbstraction(Object arg) {
   }

   /*
    * @see de.fenmedor.gui.controls.AbstractionHolder#getAbstraction()
   */
  public Object getAbstraction() {
    // Returns its own class name; the value passed to setAbstraction is ignored.
    return this.getClass().getName();
  }

   /*
    * @see de.fenmedor.gui.controls.AbstractionHolder#validate()
    */
  public ValidationResult validate() {
   ValidationResult result = new ValidationResult();
   int numOfCurves = ( (List)chooserTree.getSelection() ).size();
   // Limit of ten: selecting 11 curves adds one error whose message gets 11 and 10; exactly 10
   // passes.
   if ( numOfCurves > 10 ) {
      result.addError( I18N.get("Errors").
          getString("ChartChooserControl.tooMuchCurves_{0}_{1}", numOfCurves, 10 ) );
   }

   // The root holds the model node plus one node per dominant curve, so one child with no children
   // means no factors, subsystems, aggregates or dominant curves exist.
   if (( abstraction.getRoot().getChildCount() == 1) &&
       (((SelectableTreeNode)abstraction.getRoot().getChildAt(0)).getChildCount() == 0)) {
     result.addError( I18N.get("GUI").getString("ChartChooserControl.nothingToSelect"));
   }

   if ( onlyOneCurveAllowed ) {
      checkSingleCurve( result );
   }

   // Repaints the panel so the report list shows this result.
   refresh( null);
   return result;
  }

  private void checkSingleCurve( ValidationResult result) {
    // No selection or a single selection passes; two or more add the error.
    if ( ( onlyOneCurveAllowed ) && ( ( List)chooserTree.getSelection()).size() > 1 ) {
        result.addError(I18N.get("GUI").getString("ChartChooserControl.onlyOneCurveAllowed") );
    }
  }

 /*
  * @see javax.swing.event.TreeModelListener#treeNodesChanged(javax.swing.event.TreeModelEvent)
  */
  public void treeNodesChanged(TreeModelEvent e) {
  }

  /*
  * @see javax.swing.event.TreeModelListener#treeNodesInserted(javax.swing.event.TreeModelEvent)
  */
  public void treeNodesInserted(TreeModelEvent e) {
  }

  /*
  * @see javax.swing.event.TreeModelListener#treeNodesRemoved(javax.swing.event.TreeModelEvent)
  */
  public void treeNodesRemoved(TreeModelEvent e) {
  }

  /*
  * @see javax.swing.event.TreeModelListener#treeStructureChanged(javax.swing.event.TreeModelEvent)
  */
  public void treeStructureChanged(TreeModelEvent e) {
   // Keeps curvesToAdd in step with the selection after the tree structure changes.
   ChartChooserControl.this.curvesToAdd = ( (List)chooserTree.getSelection()).size();
   ChartChooserControl.this.logger.log( Level.FINER, 
          "ChartChooserValidator, treeStructureChanged, curvesToAdd {0}: ",
           new Integer( ChartChooserControl.this.curvesToAdd ));

   // The result is stored in the composite model under the key chartChooser.
   if (! ((ChartChooserControl.this.validationModel  == null )
         || (ChartChooserControl.this.validator == null ))) {
      ChartChooserControl.this.validationModel.
         putResult("chartChooser", validate());
   }

  }

 }
 
}
