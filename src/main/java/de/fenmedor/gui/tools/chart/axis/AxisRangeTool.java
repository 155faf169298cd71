package de.fenmedor.gui.tools.chart.axis;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.swing.OkCancelDialog;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.chart.CurvePlot;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.undo.UndoTransaction;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Tool für axis ranges.
 */
class AxisRangeTool extends AbstractSingleSheetTool implements CurveGroupProvider {
  
  private CurveGroup curveGroup;
  
  private IActionRegistry actionRegistry;

  private final IDecisiveAction setMaxRangeAction =
    new AbstractDecisiveAction("AxisRangeTool.setMaximalRangeForall") {

        public void actionPerformed(ActionEvent event) {
    	  	// Argument 0 is the curve and argument 1 is the curve group. The group is stored in
    	  	// the field before instantiateSheet, because setMinMaxText reads it through getCurveGroup.
    	  	Curve curve = (Curve) getArgument(0);
    	  	curveGroup = (CurveGroup) getArgument(1);

          // The sheet is built only to read the curve's current range, which is then applied to
          // every curve in the group with auto range off.
          AxisRangeControl arc = (AxisRangeControl) instantiateSheet(curve);
          Integer maxI = arc.getMaxValue();
          Integer minI = arc.getMinValue();
    			setCurveRanges(curveGroup, minI, maxI, Boolean.valueOf(false));
       }
  };

  private final IDecisiveAction openSetRangeAction =
    new AbstractDecisiveAction("AxisRangeTool.openSetRange") {

        public void actionPerformed(ActionEvent event) {
          Curve curve = (Curve) getArgument(0);
          CurvePlot view = (CurvePlot) getArgument(1);
          CurveGroup curveGroup = view.getCurveGroup();

          OkCancelDialog ok = new OkCancelDialog(true, true);
          // The field must be set before instantiateSheet, for the same reason as above.
          AxisRangeTool.this.curveGroup = curveGroup;
          AxisRangeControl arc = (AxisRangeControl) instantiateSheet(curve);
          int res = ok.showDialog(
          arc.getPresentation(),
          I18N.get("GUI").getString("AxisRangeControl.title"),
          arc.getValidationResultModel());

          if (res == OkCancelDialog.RESULT_OK) {
            // Use a transaction for the changes.
            UndoTransaction txn = curve.getStorage().createEdit(I18N.get("Undo").getString(
              "UndoableEdit.setRange"), true);
            try {
              Boolean autoRange = arc.getAutoRange();
              boolean allCurvesSelected = arc.getAllCurvesSelected();
              if (AxisRangeTool.this.curveGroup != null && AxisRangeTool.this.curveGroup.getParentElement() != null) {
                Chart c = (Chart) AxisRangeTool.this.curveGroup.getParentElement();
                // The chart remembers the select-all choice, which AxisTickPanel reads to draw one
                // shared label set.
                c.setAllSelectedRange(allCurvesSelected);
              }
              Integer maxI = arc.getMaxValue();
              Integer minI = arc.getMinValue();
              curve.setProperty("autoRange", autoRange);
              // Auto range on a single curve only needs the autoRange property set above. The
              // group-wide path runs only when select-all is on.
              if (autoRange || allCurvesSelected) {
    						if (allCurvesSelected) {
    							setCurveRanges(curveGroup,
    									minI, maxI, autoRange || !curve.validRange(minI, maxI));
    						}
    					} else { // Manual range adjustment.
                // If the range is rejected, the entered values are discarded and auto range is
                // switched on.
                if (curve.validRange(minI, maxI)) {
                  curve.setProperty("maxValue", maxI);
                  curve.setProperty("minValue", minI);
                } else {
                  // On invalid entries, autorange on!
                  curve.setProperty("autoRange", new Boolean(true));
                }
              }
            } catch (Throwable tx) {
              txn.rollback(tx, "UndoableEdit.setRange");
            } finally {
              txn.end();
            }
          }
        }
      };


  /**
   * @return Returns the CurveGroup to which this provider belongs.
   */
  public CurveGroup getCurveGroup() {
    return curveGroup;
  }


  /**
   * Initializes the tool and registers its actions.
   */
  public void initialize() {
    super.initialize();
    registerActions();
  }

  /**
   * Register this tool's actions with action registry service.
   */
  private void registerActions() {
    actionRegistry = (IActionRegistry) children.get("ActionRegistry");
    actionRegistry.registerAction(openSetRangeAction);
    actionRegistry.registerAction(setMaxRangeAction);
  }

  /**
   * Creates the range sheet for the given curve.
   */
  protected ISheet instantiateSheet(Object abstraction) {
    AxisRangeControl ctl = new AxisRangeControl(this, screenState);
    ctl.setAbstraction(abstraction);
    ctl.setSelection(abstraction);
    return ctl;
  }

	  /** 
	   * Sets the range properties for all curves in the provided curve group. If autoRange
	   * is set to true then the curves will be set to auto range instead.
	   * @param curveGroup
	   * @param minI
	   * @param maxI
	   * @param autoRange
	   */
	  private void setCurveRanges(CurveGroup curveGroup, Integer minI, Integer maxI, Boolean autoRange) {
		  // With autoRange true, only the flag is set and any stored min/max values are kept.
		  for(Curve curve : (List<Curve>) curveGroup.getRefs()) {
			  if(autoRange) {
				  curve.setProperty("autoRange", new Boolean(true));
			  } else {
				  // Every curve gets the same bounds, so the whole group shares one manual range.
				  int max = maxI.intValue();
				  int min = minI.intValue();

				  curve.setProperty("maxValue", new Integer(max));
				  curve.setProperty("minValue", new Integer(min));
			  	curve.setProperty("autoRange", new Boolean(false));
			  }
		  }
	  
	  }


}
