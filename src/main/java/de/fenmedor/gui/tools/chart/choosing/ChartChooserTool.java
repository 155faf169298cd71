/*
 * Builds the tree of curves a user can pick from, and opens it in an OK/Cancel dialog through four
 * registered actions, one per chart kind. Each action sets chartType and creates a sheet around a
 * ChartChooserControl, whose setAbstraction calls buildCurveTree; on OK it forwards the chosen
 * nodes to a ChartTool action. buildCurveTree first indexes the scenario's curves by the hash code
 * of their referenced element and creates dominant curves inside an undo transaction. It then
 * walks the model's subsystems and aggregates down to factors, attaching the matching curves. The
 * index, scenario, preselected curves and chart type are fields shared between these steps.
 */
package de.fenmedor.gui.tools.chart.choosing;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.swing.OkCancelDialog;
import de.fenmedor.gui.tools.AbstractChooserTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.trees.SelectableTreeNode;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.TimeSeries;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimSeries;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.undo.UndoTransaction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Supplies controls to choose curves. These may then be added to a chart.
 */
class ChartChooserTool extends AbstractChooserTool {

   /**
    * Taken from the tool's children in initialize; buildCurveTree needs it for the current scenario.
    */
   private ContextManager2 contextManager;

   /**
    * Taken from the children in registerActions; the actions look up ChartTool actions through it
    * to hand on the chosen curves.
    */
   private IActionRegistry actionRegistry;

   /**
    * Set at the start of buildCurveTree and read by addDominantCurves.
    */
   private Scenario scenario;

   /**
    * Curves of the group being edited; addFactorCurves checks the nodes whose curve it contains.
    * Empty when no group is given.
    */
   private List selectedRefs;

    /**
     * Set by each action before its sheet is built; the mcTraces and histogram values make the
     * tree leave out curves that reference an XYSeries. Keeps its last value between actions.
     */
    private String chartType="";


  @Override
  public void initialize() {
    // Children must be resolved by super.initialize before the context manager and action registry
    // are looked up.
    super.initialize();
    this.contextManager = (ContextManager2) children.get("ContextManager");
    registerActions();
  }

  private void registerActions() {
    // Registering all four actions lets other code start them by id.
    this.actionRegistry =(IActionRegistry)children.get("ActionRegistry");
    this.actionRegistry.registerAction(this.openAddCurveAction);
    this.actionRegistry.registerAction(this.openShowCurveAction);
    this.actionRegistry.registerAction(this.openShowMcTracesCurveAction);
    this.actionRegistry.registerAction(this.openShowMcHistogramCurveAction);
  }

  /**
   * Builds a curve tree leading to factors in their scenario subsystem hierarchy.
   * <br>
   * Curves already referenced by the given group are marked as selected.
   *
   * @param group the curve group whose curves are preselected, may be null
   * @return the root node of the curve tree
   * @see de.fenmedor.model.elems.Curve
   */
   protected DefaultMutableTreeNode buildCurveTree(CurveGroup group) {
    this.scenario = this.contextManager.getScenario();
    // The index lives for one build and is cleared near the end; addFactorCurves reads it, so it
    // only works inside this method.
    this.curvesByRefHash = new HashMap();
    List curves = this.scenario.findElementsByClass(Curve.class);
    for (int i = 0; i < curves.size(); i++) {
      Curve curve = (Curve) curves.get(i);
      Element2 ref = curve.getRef();
      // For Monte Carlo trace and histogram charts, curves on an XYSeries stay out of the index.
      if ( ("mcTracesChartType".equals(chartType)
            || "histogramChartType".equals(chartType))
           && ref instanceof XYSeries) {
                continue;
            }
        // Keyed by the referenced element's hash code, boxed to Integer; addFactorCurves looks up
        // each factor data object by its own hash code. Curves on the same ref share one list.
        int key = ref.hashCode();
      List cs = (List) this.curvesByRefHash.get(key);
      if (cs == null) {
        cs = new ArrayList();
        this.curvesByRefHash.put(key, cs);
      }
      cs.add(curve);
    }

    if (group != null) {
      this.selectedRefs = group.getRefs();
    } else {
      // With an empty list, no curve node starts checked.
      this.selectedRefs = Collections.EMPTY_LIST;
    }

    ChooserNode ca = new ChooserNode(this.scenario);

    Model model = this.scenario.getModel();

    // Auto generate dominant curves
    UndoTransaction undoTrans =
      this.scenario.getStorage().createEdit("createDominantCurves", true);
      // Curves created here are not in the index built above; they reach the tree through the
      // dominant-curve loop below.
      try {
        addDominantCurves();
      } catch (Exception e) {
        // A failure is rolled back and not rethrown, so the tree is still built from the curves
        // that exist.
        undoTrans.rollback(e, "createDominantCurves");
       } finally {
       undoTrans.end();
   }

    // addSubsystemNodes returns the node it was given, so ca stays the root and the model node
    // becomes its child.
    ca = (ChooserNode) this.addSubsystemNodes(model, ca);

    // gather dominant curves
    List simulations = this.scenario.getElementsByClass(Simulation.class);
    // Only the first Simulation is looked at.
    Simulation simulation =
            simulations.size() > 0 ? (Simulation) simulations.get( 0) : null;

    if (simulation != null) {
      if (simulation.getDominantPathAnalysis()) {
        List simSerieses =
           simulation.getElementsByClass(SimSeries.class);
        for (Iterator iter = simSerieses.iterator(); iter.hasNext(); ) {
          SimSeries simSeries = (SimSeries) iter.next();
          List foundCurves =
            this.scenario.findElementsByRef(simSeries, Curve.class);
          if (
              (foundCurves == null) ||
              (foundCurves.size() <= 0)
               ) {
            continue;
          }
          // Only the first curve on each series is offered; these nodes hang directly under the
          // root and are not checked against selectedRefs.
          Curve curve = (Curve) foundCurves.get( 0);
          ChooserNode sca = new ChooserNode(curve);
          sca.setSelectable(true);
          ca.add(sca);
        }

      }
    }

    // Releases the index once all factor curves are attached.
    this.curvesByRefHash = null;
    // the folders show whether their curves are ticked
    ca.updateRecursive();
    return ca;
  }

  /**
   * Prepares automagically created dominant curves.
   */
  private void addDominantCurves() {
    // curves are created only once, however many cockpits exist
    List cockpits = this.scenario.getElementsByClass(SimCockpit.class);
    // Each pass does the same work regardless of cockpit: with two cockpits the first pass creates
    // the curves, and the second finds a curve on the first series and breaks. With no cockpits
    // nothing is created.
    for (int i = 0; i < cockpits.size(); i++) {
      SimCockpit cockpit = (SimCockpit) cockpits.get( i);
      // get the simulation element
      List ss = this.scenario.getElementsByClass(Simulation.class);
      if (ss != null && ss.size() > 0) {
        Simulation simulation = (Simulation) ss.get( 0);
        if (simulation.getDominantPathAnalysis()) {
          List sss = simulation.getElementsByClass(SimSeries.class);
          if (sss != null && sss.size() > 0) {
            SimSeries firstSS = (SimSeries) sss.get( 0);
            List foundCurves =
              this.scenario.findElementsByRef(firstSS, Curve.class);
            // Only the first series is checked; if it has a curve, none of the series get new
            // ones.
            if (foundCurves.size() > 0) {
              //  Curves exist already, no need to create them - avoid redundant creation
              break;
            }
            Iterator it = sss.iterator();
            while (it.hasNext()) {
              SimSeries simSeries = (SimSeries) it.next();
              // Every SimSeries gets one new curve of type loopType, added to the scenario and
              // given a color.
              Curve curve = new Curve();
              curve.setRef(simSeries);
              curve.setType("loopType");
              this.scenario.addElement( curve);
              ChartUtilities.assignColor(curve);
            } // end of while (it.hasNext())
          }

        }

      }

    }

  }

  /**
   * Puts a node for subsystem under abstraction: its factors first, then nested subsystems, then
   * aggregates, each recursion placing its node under this one. Returning abstraction unchanged
   * keeps ca on this group's node across the recursive calls.
   */
  private DefaultMutableTreeNode addSubsystemNodes(Group subsystem, ChooserNode abstraction) {
    ChooserNode ca = new ChooserNode(subsystem);
    abstraction.add( ca);
    Iterator it = subsystem.getElementsByClass(Factor.class).iterator();
    while (it.hasNext()) {
      Factor factor = (Factor) it.next();
      this.addFactorCurves(ca, factor
              );
    }

    it = subsystem.getElementsByClass(Subsystem.class).iterator();
    while (it.hasNext()) {
      Subsystem subsys = (Subsystem) it.next();
      ca = (ChooserNode) this.addSubsystemNodes(subsys, ca
                   );
    }

    it = subsystem.getElementsByClass(Aggregate.class).iterator();
    while (it.hasNext()) {
      Aggregate aggregate = (Aggregate) it.next();
      ca = (ChooserNode) this.addSubsystemNodes(aggregate, ca
         );
    }

    return abstraction;
  }

  /**
   * Adds one level for group: only factors passed by filterFactors, no nested groups. It relies on
   * curvesByRefHash, which is only set during buildCurveTree.
   */
  protected DefaultMutableTreeNode addGroupNodes(Group group, SelectableTreeNode abstraction) {
    ChooserNode ca = new ChooserNode(group);
    abstraction.add( ca);

    Iterator it =
      this.filterFactors(group.getElementsByClass(Factor.class)).iterator();
    while (it.hasNext()) {
      Factor factor = (Factor) it.next();
      this.addFactorCurves(ca, factor
         );
    }
    return abstraction;
  }

  /**
   * Adds a node for factor and, under it, one selectable node per usable curve on the factor's
   * data elements.
   */
  private void addFactorCurves(SelectableTreeNode abstraction, Factor factor) {

    ChooserNode ca = new ChooserNode(factor);
    abstraction.add( ca);
    int numOfDeps = 0;
    List cs = null;
    for (Iterator it = factor.getElementIterator(); it.hasNext();) {
      // numOfDeps counts elements that reach the end of the loop body, so skipped elements do not
      // count. For an input factor whose element one is dependent and element two has curves, the
      // curves of element two are added and the loop stops before element three.
      if (factor.isInput() && numOfDeps > 0) {
        break;
      }

      Object data = it.next();

      if (data instanceof TimeSeries || data instanceof ChartData ||
          data instanceof SimSeries) {
        if (isDependent( (ChartData) data)) {
          // it's not useful to draw curves for dependend data
          continue;
        } else if (isInput( (ChartData) data)) {
          // it's not useful to draw curves for input data
          continue;
        }

        int key = data.hashCode();
        // Finds the curves whose ref has the same hash code as this data object.
        cs = (List) this.curvesByRefHash.get(key);
        if (cs == null) {
          // Data with no indexed curves is skipped and, like dependent or input data, not counted
          // in numOfDeps.
          continue;
        }

        for (int i = 0; i < cs.size(); i++) {
          Curve curveAbstraction = (Curve) cs.get( i);
          if (curveAbstraction == null) {
            continue;
          }
          Element2 parent = curveAbstraction.getParentElement();
          if (parent instanceof Chart) {
            if (((Chart) parent).getFreezed()) {
              // We're not drawing freezed curves
              continue;
            }
          }
          if( ("mcTracesChartType".equals(chartType)
                            || "histogramChartType".equals(chartType))
                                && curveAbstraction.getRef() instanceof XYSeries) {
                            continue;
                        }
          ChooserNode cca =
            new ChooserNode(curveAbstraction);
          cca.setSelectable(true);
          ca.add(cca);
          // A node starts checked when the edited group's refs list holds this curve.
          if (this.selectedRefs.contains( curveAbstraction)) {
            cca.setChecked(true);
          }
        }
      }

      numOfDeps++;
    }
  }
  
  /**
   * Adds curves to an existing group; the arguments are the CurveGroup and the SimCockpit.
   * chartType is set first because the tree built for the sheet filters on it; the group's curves
   * start checked.
   */
  private final IDecisiveAction openAddCurveAction =
  new AbstractDecisiveAction("ChartChooserTool.openAddCurve") {
   @Override
   public void actionPerformed(ActionEvent event) {
    chartType = "ordinaryChartType";
    CurveGroup group = (CurveGroup) getArgument( 0);
    SimCockpit simCockpit = (SimCockpit) getArgument( 1);
    OkCancelDialog dialog = new OkCancelDialog(true, false, true);
    dialog.setWide(true);
    SheetAdapter sheetA =
            (SheetAdapter) createSheet(group);
    ChartChooserControl contr = (ChartChooserControl) sheetA.getControl();
    int result =
      dialog.showDialog(contr.getPresentation(),
                        I18N.get("GUI").getString(
      "ChartChooserControl.title"),
                        contr.getValidationResultModel());
    if (result == OkCancelDialog.RESULT_OK) {
      // On OK, the selection (read through getSelection, which revalidates) goes with the group
      // and cockpit to ChartTool.addCurves; cancel does nothing.
      List curveGroup = (List)contr.getSelection();
      ChartChooserTool.this.actionRegistry.getAction(
      "ChartTool.addCurves").withArguments(
             new Object[]{curveGroup, group, simCockpit}).actionPerformed(event);
    }
   }
  };

  /**
   * Same dialog for a new chart of the given width and height. createSheet(null) means nothing
   * starts checked, and ChartTool.addChart receives the whole selection.
   */
  private final IDecisiveAction openShowCurveAction =
  new AbstractDecisiveAction("ChartChooserTool.openShowCurve") {
   @Override
   public void actionPerformed(ActionEvent event) {
    chartType = "ordinaryChartType";
    Integer width = (Integer) getArgument( 0);
    Integer height = (Integer) getArgument( 1);
    SimCockpit simCockpit = (SimCockpit) getArgument( 2);
    OkCancelDialog dialog = new OkCancelDialog(true, false, true);
    dialog.setWide(true);
    SheetAdapter sheetA = (SheetAdapter) createSheet(null);
    ChartChooserControl contr = (ChartChooserControl) sheetA.getControl();
    int result =
      dialog.showDialog(contr.getPresentation(),
                        I18N.get("GUI").getString(
      "ChartChooserControl.title"),
                        contr.getValidationResultModel());
    if (result == OkCancelDialog.RESULT_OK) {
      List curveGroup = (List)contr.getSelection();
      ChartChooserTool.this.actionRegistry.getAction(
      "ChartTool.addChart").withArguments(
             new Object[]{curveGroup, width, height, simCockpit}).actionPerformed(
      event);
    }
   }
  };

  /**
   * Monte Carlo traces: the tree leaves out XYSeries curves, and only one curve may be chosen.
   */
  private final IDecisiveAction openShowMcTracesCurveAction =
  new AbstractDecisiveAction("ChartChooserTool.openShowMcTracesCurve") {
   @Override
   public void actionPerformed(ActionEvent event) {
    chartType = "mcTracesChartType";
    Integer width = (Integer) getArgument( 0);
    Integer height = (Integer) getArgument( 1);
    SimCockpit simCockpit = (SimCockpit) getArgument( 2);
    OkCancelDialog dialog = new OkCancelDialog(true, false, true);
    dialog.setWide(true);
    SheetAdapter sheetA = (SheetAdapter) createSheet(null);
    ChartChooserControl contr = (ChartChooserControl) sheetA.getControl();
    // Set after the sheet is created, so the single-curve check applies from the next validation
    // on.
    contr.setIsOnlyOneCurveAllowed( true );
    int result =
      dialog.showDialog(contr.getPresentation(),
                        I18N.get("GUI").getString(
      "ChartChooserControl.title"),
                        contr.getValidationResultModel());
    if (result == OkCancelDialog.RESULT_OK) {
      List curveGroup = (List)contr.getSelection();
      // Only the first selected node is passed on; with nothing selected, ChartTool.addMcTraces
      // receives null.
      SelectableTreeNode curve = null;
        if(curveGroup != null
                    && curveGroup.size() > 0) {
                curve = (SelectableTreeNode)curveGroup.get(0);
            }

      ChartChooserTool.this.actionRegistry.getAction(
      "ChartTool.addMcTraces").withArguments(
             new Object[]{curve, width, height, simCockpit}).actionPerformed(
      event);
    }
   }
  };

  /**
   * Same flow as the traces action, handed to ChartTool.addMcHistogram.
   */
  private final IDecisiveAction openShowMcHistogramCurveAction =
  new AbstractDecisiveAction("ChartChooserTool.openShowMcHistogramCurve") {
   @Override
   public void actionPerformed(ActionEvent event) {
     chartType = "histogramChartType";
     Integer width = (Integer) getArgument( 0);
     Integer height = (Integer) getArgument( 1);
     SimCockpit simCockpit = (SimCockpit) getArgument( 2);
    OkCancelDialog dialog = new OkCancelDialog(true, false, true);
    dialog.setWide(true);
    SheetAdapter sheetA = (SheetAdapter) createSheet(null);
    ChartChooserControl contr = (ChartChooserControl) sheetA.getControl();
    contr.setIsOnlyOneCurveAllowed( true );
    int result =
      dialog.showDialog(contr.getPresentation(),
                        I18N.get("GUI").getString(
      "ChartChooserControl.title"),
                        contr.getValidationResultModel());
    if (result == OkCancelDialog.RESULT_OK) {
      List curveGroup = (List)contr.getSelection();
      SelectableTreeNode curve = null;
        if(curveGroup != null
                    && curveGroup.size() > 0) {
                curve = (SelectableTreeNode)curveGroup.get(0);
            }

      ChartChooserTool.this.actionRegistry.getAction(
      "ChartTool.addMcHistogram").withArguments(
       new Object[]{curve, width, height, simCockpit}).actionPerformed(
       event);
    }
   }
  };

  /**
   * Curve index by referenced element hash code, non-null only while buildCurveTree runs.
   */
  private HashMap curvesByRefHash;
  
  @Override
  protected ISheet instantiateSheet(Object abstraction
    ) {
    // The control keeps this tool and casts it back to ChartChooserTool in setAbstraction to build
    // the tree.
    ChartChooserControl control = new ChartChooserControl(this);
    ISheet sheet = new SheetAdapter(this, control);
    sheet.setAbstraction(abstraction);
    return sheet;
  }
  
}
