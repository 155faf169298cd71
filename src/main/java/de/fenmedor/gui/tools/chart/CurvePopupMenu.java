/*
 * Builds and maintains the right-click menu for a chart view: printing, image export, Monte Carlo
 * trace selection, zoom reset, renderer and interpolator menus, adding, removing and freezing
 * curves or whole charts, colour and axis-range settings. The menu items are created once in the
 * constructor, and setChart and setChartPanel must then supply the model chart and the JFreeChart
 * panel. Before each showing, updateForCurve receives the clicked curve, plot and Monte Carlo
 * index, stores them in the item actions under keys such as "selectedCurve" and "selectedPlot",
 * and sets visibility and enabled state from the chart type, frozen state and modes. The colour,
 * remove, freeze, renderer, include-zero and Monte Carlo actions run inside an UndoTransaction
 * that is rolled back on an exception and ended in a finally block.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.swing.ActionMenuItem2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.AbstractTool;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.ScrollPaneHost;
import de.fenmedor.gui.tools.simcockpit.SimCockpitToolSpec;
import de.fenmedor.gui.trees.SelectableTreeNode;
import de.fenmedor.gui.util.LayoutUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Timeline;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.util.ColorCodec;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;
import de.norvovio.isp.krueger.export.ExportUI;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.BoundedRangeModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;

public class CurvePopupMenu extends JPopupMenu {

	/**
	 * When fullMode is false, updateItemVisibility hides most curve-editing items and
	 * updateRemoveItem disables removal; readOnly only decides in buildMenu whether the background
	 * and foreground colour items are added.
	 */
	private boolean fullMode, readOnly;

	private boolean compact; // hides zoom reset, interpolator menu and rename

	private Chart chart;

	private ChartPanel chartPanel;

	private ScreenState2 toolHost;

	private ChartControl chartControl;

	private ComponentLookup toolRegistry;
	/**
	 * Looked up once in the constructor and used by the freeze-chart action to open a sheet view
	 * for the frozen copy.
	 */
	private ChartTool chartTool;

	private JMenuItem zoomResetItem;

	private JMenuItem showCurveItem;

	private JCheckBoxMenuItem includeZeroItem;

	private JMenuItem removeItem;

	private JMenuItem freezeChartItem;

	private JMenuItem freezeCurveItem;

	private JMenuItem colorItem;

	private JMenuItem showDetailsItem;

	private JComponent chartTypeMenu;

	private JMenuItem excludeItem;

	private JMenuItem addCurveItem;

	private JMenuItem removeChartItem;

	private JMenuItem renameItem;

	private JMenuItem descriptionItem;

	private JMenuItem setRangeItem;

	private JMenuItem selectMcItem;

	private JMenu chartMenu;

	private DecisiveLabel curveLabel;

	private Point2D clickPoint = null;

	private double domainLowerBound;

	// constants
	private static final String colorDialogTitle = I18N
	                                                   .get("GUI").getString(
	                                                       "CurvePopup.ColorDialog");

	/**
	 * The separators are fields so that the update methods can hide or show them together with the
	 * items they separate.
	 */
	private final Separator curveSeparator = new Separator();

	private final Separator labelSeparator = new Separator();

	private final Separator zoomSeparator = new Separator();
	
	private final Separator printSeparator = new Separator();

	private final Separator mcSeparator = new Separator();
	
	public void setClickPoint(Point2D point) {
		this.clickPoint = point;
	}

	/**
	 * buildMenu runs here while chart is still null, so nothing built now may depend on the chart;
	 * the ChartTool lookup is cast directly and fails if the registry returns another type.
	 */
	public CurvePopupMenu(ChartControl chartControl, ScreenState2 toolHost,
	        boolean fullMode, boolean readOnly, boolean simpleMode) {
		this.chartControl = chartControl;
		this.toolHost = toolHost;
		this.toolRegistry = toolHost.getMethods();
		this.chartTool = (ChartTool) this.toolRegistry.findTool("ChartTool");
		this.fullMode = fullMode;
		this.readOnly = readOnly;
		this.compact = simpleMode;
		buildMenu();
	}

	public void setChart(Object maybeChart) {
		this.chart = (Chart) maybeChart;
		// The show-curve item gets its registry action only now, once a chart has been assigned,
		// rather than in buildMenu.
		this.bindShowCurveAction();
	}

	private void bindShowCurveAction() {
		IActionRegistry reg = this.toolHost.getActionRegistry();
		IDecisiveAction curveAction = reg
		                                  .getAction("ChartChooserTool.openShowCurve");
		this.showCurveItem.setAction(curveAction);

	}

	public void setChartPanel(ChartPanel chartPanel) {
		this.chartPanel = chartPanel;
		// The panel's plot must be an XYPlot; the domain axis lower bound is recorded at the
		// moment the panel is attached.
		final XYPlot plot = (XYPlot) (this.chartPanel.getChart()).getPlot();
		this.domainLowerBound = plot.getDomainAxis().getLowerBound();

	}

	private void buildMenu() {
		this.add(createPrintItem());
		this.add(createSaveAsItem());
		this.add(printSeparator);
		this.add(selectMcItem = createSelectMcItem());
		this.add(mcSeparator);
		this.add(zoomResetItem = createZoomResetItem());
		this.add(zoomSeparator);
		this.chartMenu = ChartUtilities.createInterpolatorMenu();
		this.add(chartMenu);
		this.add(showDetailsItem = createShowDetailsItem());
		this.add(chartTypeMenu = createChartTypeMenu());

		String timeUnit = toolHost.getModel().getScenario().getModel().getTimeUnit();
		this.add(excludeItem = createExcludeItem());
		// The exclude item is shown only when the scenario model's time unit is something other
		// than "nounit".
		this.excludeItem.setVisible(!"nounit".equals(timeUnit));

		this.add(addCurveItem = createAddCurveItem());
		this.showCurveItem = new DecisiveMenuItem(); // deferred building of menu
		                                           // item and its actions
		this.add(labelSeparator);
		this.add(curveLabel = new DecisiveLabel()); // empty, set later
		this.add(curveSeparator);
		this.add(includeZeroItem = createIncludeZeroItem());
		this.add(colorItem = createColorItem());
		this.add(setRangeItem = createSetRangeItem());
		this.add(removeItem = createRemoveItem());
		this.add(freezeCurveItem = createFreezeCurveItem());
		this.add(freezeChartItem = createFreezeChartItem());
		this.add(removeChartItem = createRemoveChartItem());
		this.add(renameItem = createRenameItem());
		this.add(descriptionItem = createDescriptionItem());
		// chart is still null during construction, so this call leaves enabled states unchanged
		// until updateForCurve calls it again with a chart set.
		this.updateItemsEnabled(null);
		// The two colour items come from the popup owned by chartControl, not from this menu; they
		// are added only when editing is allowed and a control exists.
		if (!this.readOnly && this.chartControl != null) {
			this.add(chartControl.getPopupMenu().createBackgroundItem());
			this.add(chartControl.getPopupMenu().createForegroundItem());
		}

	}

	private void updateMonteCarloItems(int mcIndex) {
		// Both Monte Carlo entries are hidden first and shown again only for the
		// "mcTracesChartType" chart. The index is passed to the action through "monteCarloIndex",
		// and a negative index, for example -1, leaves the item visible but disabled.
		this.selectMcItem.setVisible(false);
		this.mcSeparator.setVisible(false);
		if(this.chart != null && this.chart.getType().equals("mcTracesChartType")) { 
			this.selectMcItem.getAction().putValue("monteCarloIndex", mcIndex);
			this.selectMcItem.setVisible(true);
			this.mcSeparator.setVisible(true);
			this.selectMcItem.setEnabled(mcIndex >= 0);
		}
	}

	private void updateItemsEnabled(Curve curve) {
		if (this.chart != null) {
			// A chart counts as editable here only when it is not frozen and
			// chartControl.isEditable() returns false. A frozen chart therefore disables remove,
			// add-curve, freeze-chart and freeze-curve alike.
			boolean chartEditable = !chart.getFreezed()
										&& !chartControl.isEditable();
			if(chart.getType() != "mcTracesChartType" && chart.getType() != "histogramChartType")
				this.addCurveItem.setEnabled(chartEditable);

			removeItem.setEnabled(chartEditable);
			// For Monte Carlo and histogram charts the freeze-chart item keeps whatever enabled
			// state it already had.
			if (!"mcTracesChartType".equals(chart.getType()) && !chart.getType().equals("histogramChartType")) {
				freezeChartItem.setEnabled(chartEditable);
			}
			if (curve != null) {
				// Freezing a curve additionally requires that the curve itself is not already
				// frozen.
				boolean frozenEditable = chartEditable && !curve.getFrozen();
				this.freezeCurveItem.setEnabled(frozenEditable);
			}
		}
	}

	private JMenuItem createSelectMcItem() {

		IActionRegistry reg = toolHost.getActionRegistry();

		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "CurvePopup.SelectMCCurve") {
			public void actionPerformed(ActionEvent ev) {
				// Unboxes the index that updateMonteCarloItems stored, so that method must have
				// run before this action fires; the chart's ref must be a Simulation.
				int mcIndex = (Integer) getValue("monteCarloIndex");
				Simulation sim = (Simulation) chart.getRef();
				UndoStorage undoStore = sim.getStorage();
				String undoKey0 = "setMCIndex";
				UndoTransaction transaction = undoStore.createEdit(undoKey0,
				        false);

				try {
					sim.setMonteCarloIndex(mcIndex);
				} catch (Exception e) {
					// The return inside catch still runs the finally block, so the transaction is
					// ended after both a rollback and a success.
					transaction.rollback(e, undoKey0);
					return;
				} finally {
					transaction.end();
				}
			
			}

		};
		return (action.asMenuItem());

	}

	private JMenuItem createExcludeItem() {
		IActionRegistry reg = toolHost.getActionRegistry();

		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "CurvePopup.Exclude") {
			public void actionPerformed(ActionEvent ev) {
				String key = LayoutUtilities.joinWithDot("TimelineTool",
				        "openTimelineTool");
				// A new TimelineTool action is created on each click, with the current chart as
				// its argument.
				reg.createAction(key, chart).actionPerformed(ev);
			}

		};
		return action.asMenuItem();

	}

	private JMenuItem createDescriptionItem() {
		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "SimcockpitDescriptionTool.showDescription") {

			public void actionPerformed(ActionEvent ev) {
				// The registry action gets the current chart as its argument at click time, so it
				// always uses the chart set most recently.
				toolHost
				        .getActionRegistry()
				        .getAction("SimcockpitDescriptionTool.showDescription")
				        .withArguments(new Object[] { chart }).actionPerformed(
				                ev);
			}
		};

		return (action.asMenuItem());

	}

	private JMenuItem createRenameItem() {
		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "CurvePopup.RenameChart") {

			public void actionPerformed(ActionEvent ev) {
				chartControl.getTitleLabel().startEditing();
			}

		};
		return (action.asMenuItem());

	}

	private DecisiveMenu createChartTypeMenu() {
		DecisiveMenu menu = new DecisiveMenu("local") {
			@Override
			public List buildItems(Object[] anArgumentArray) {
				// Offers exactly three renderer types; each item's text is looked up as
				// "CurvePopup." plus the type name.
				List im = new ArrayList();
				im.add(createRendererItem("lineRenderer"));
				im.add(createRendererItem("areaRenderer"));
				im.add(createRendererItem("stackedAreaRenderer"));
				return im;
			}

		};
		menu.setText(I18N.get("GUI").getString("CurvePopup.TypeMenu"));
		return menu;

	}

	private JMenuItem createRendererItem(final String rendererType) {
		AbstractDecisiveAction action = new AbstractDecisiveAction("local") {

			public void actionPerformed(ActionEvent ev) {
				UndoStorage undoStore = chart.getStorage();
				String undoKey = I18N.get("Undo").getString(
				        "UndoableEdit.setChartDiagramType");
				boolean isGreedy = false;
				boolean isUseLocalLock = true;
				// Unlike most other actions here, this one creates its edit through
				// createEditWithFlags with the greedy and local-lock values named above.
				UndoTransaction transaction = undoStore.createEditWithFlags(undoKey,
				        isGreedy, isUseLocalLock);
				try {
					chart.setRendererType(rendererType);

				} catch (Exception e) {

					transaction.rollback(e, undoKey);
					return;
				} finally {
					transaction.end();
				}
			}

		};

		JMenuItem rendererItem = new ActionMenuItem2(action);
		rendererItem.setText(I18N.get("GUI").getString(
		        "CurvePopup." + rendererType));
		// Marks the renderer the chart uses at the time the item is built, so this reads chart and
		// needs setChart to have run first.
		rendererItem.setSelected(rendererType.equals(this.chart
		        .getRendererType()));

		return rendererItem;
	}

	private JMenuItem createFreezeCurveItem() {
		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "CurvePopup.FreezeCurve") {

			public void actionPerformed(ActionEvent ev) {
				// "selectedCurve" is stored for this action only when the chart control is not
				// editable, as updateItemVisibility decides.
				Curve curve = (Curve) getValue("selectedCurve");

				UndoStorage undoStore = chart.getStorage();
				String undoKey0 = I18N.get("Undo").getString(
				        "UndoableEdit.freezeCurve");
				boolean isGreedy = true;
				UndoTransaction transaction = undoStore.createEdit(undoKey0,
				        isGreedy);
				try {
					IActionRegistry reg = toolHost.getActionRegistry();
					ChartUtilities.freezeCurve(chart, curve);
					CurveGroup curvegroup = null;
					List curvegroups = chart
					                       .getElementsByClass(CurveGroup.class);
					// Only the first curve group of the chart is used. Without any group, only
					// freezeCurve runs and no curves are re-added.
					if (curvegroups.size() > 0) {
						curvegroup = (CurveGroup) curvegroups.get(0);
						// The list starts with the selected curve followed by every ref of the
						// group. For refs [A, B] with A selected it holds nodes for A, A, B, and
						// that list is passed to ChartTool.addCurves with the group and the sim
						// cockpit.
						List curves = new ArrayList();
						curves.add(new SelectableTreeNode(curve));
						for (int i = 0; i < curvegroup.getRefs().size(); i++) {
							curves.add(new SelectableTreeNode(curvegroup.getRefs()
							        .get(i)));
						}
						SimCockpitToolSpec simtoolspec = (SimCockpitToolSpec) toolHost
						                                                      .getMethods().findTool(
						                                                              "SimCockpitTool");
						SimCockpit simcockpit = (SimCockpit) simtoolspec
						                                     .getAbstraction();

						IDecisiveAction action = reg
						                             .getAction("ChartTool.addCurves").withArguments(
						                                     new Object[] { curves,
						                                                    curvegroup, simcockpit });
						action.actionPerformed(ev);
						chartControl.updateCurvePlot();
					}

				} catch (Exception e) {
					transaction.rollback(e, undoKey0);
					return;
				} finally {
					transaction.end();
				}

			}
		};
		return (action.asMenuItem());

	}

	private JMenuItem createFreezeChartItem() {
		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "CurvePopup.FreezeChart") {

			public void actionPerformed(ActionEvent ev) {
				UndoStorage undoStore = chart.getStorage();
				
				
				String key = I18N.get("Undo").getString(
				        "UndoableEdit.freezeChart");
				UndoTransaction transaction = undoStore.createEdit(key,
				        true);

				try {
					// Freezing works on a deep copy that is added next to the original under the
					// same parent. The original chart stays in place, and the copy gets its own
					// sheet view brought to the front.
					Chart freezedChart = cloneChart(chart);
					ChartUtilities.freezeChart((Group) freezedChart);
					chart.getParentElement().addElement(freezedChart);
					ChartControl sheetView = (ChartControl) chartTool
					                                            .createSheetView(freezedChart);
					sheetView.setChartToFront(freezedChart);
					updateItemsEnabled(null);

					
				} catch (Exception e) {
					transaction.rollback(e, key);
					return;
				} finally {
					transaction.end();
				}    

			}

		};
		return (action.asMenuItem());

	}

	private Chart cloneChart(Chart chart) {
		
		// After deepClone, the trace is cleared on the copy, on its first CurveGroup, on its first
		// Timeline and on that timeline's values. Further groups or timelines keep theirs.
		Chart cloned = (Chart) chart.deepClone();
		cloned.setTrace(null);
		List groups = cloned.getElementsByClass(CurveGroup.class);
		if(!groups.isEmpty()) {
			((CurveGroup)groups.get(0)).setTrace(null);
		}
		List tlines = cloned.getElementsByClass(Timeline.class);
		if(!tlines.isEmpty()) {
			Timeline t = (Timeline) tlines.get(0);
			t.setTrace(null);
			Element2 tv = (Element2) t.getTimelineValues();
			tv.setTrace(null);
		}
		
		
		return cloned;
	}

	private JMenuItem createPrintItem() {
		final IActionRegistry reg = toolHost.getActionRegistry();
		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "CurvePopup.Print") {

			public void actionPerformed(ActionEvent ev) {
				JComponent printThis;
				PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
				// Copies, A4 and landscape are requested on every platform except those whose
				// os.name starts with "Mac". There the attribute set stays empty.
				if (!System.getProperty("os.name").trim().startsWith("Mac")) {
					attr.add(new Copies(1));
					attr.add(MediaSizeName.ISO_A4);
					attr.add(OrientationRequested.LANDSCAPE);

				}
				String infoHeadline = "";
				// With a first argument, the whole view of the ChartTool scroll pane is printed,
				// headed by the tool's abstraction; otherwise only this chart panel is printed,
				// headed by the chart name. Both headlines add the user.name property (default
				// "unknown") and the current time as HTML.
				if ((String) getArgument(0) != null) { 
					ChartTool chartTool = (ChartTool) toolHost.getMethods()
					        .findTool("ChartTool");
					ScrollPaneHost exportHost = chartTool;
					printThis = (JComponent) exportHost.getScrollPane()
					        .getViewport().getView();
					infoHeadline = "<html><h1>" + ((AbstractTool) exportHost).getAbstraction().toString() + "</h1>"
					+ "<h2>by " + System.getProperty("user.name", "unknown")
					               + " at " + Calendar.getInstance().getTime().toString()
					               + "</h2></html>";

				} else {
					printThis = chartPanel;
					infoHeadline = "<html><h1>" + chart.getName() + "</h1>"
					                       + "<h2>by " + System.getProperty("user.name", "unknown")
					                       + " at " + Calendar.getInstance().getTime().toString()
					                       + "</h2></html>";
				}

				reg.createAction("FileDialogue.print",
				        printThis, infoHeadline, attr).actionPerformed(ev);

			}

		};

		return (action.asMenuItem());
	}

	private JMenuItem createZoomResetItem() {
		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "CurvePopup.ZoomReset") {

			public void actionPerformed(ActionEvent ev) {

				// JFreeChart's autoRangeBoth recalculates both domain and range axes from the
				// data, which undoes any zoom.
				chartPanel.autoRangeBoth();

			}

		};
		return (action.asMenuItem());

	}

	private JMenuItem createSaveAsItem() {
		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "CurvePopup.SaveAs") {

			public void actionPerformed(ActionEvent ev) {
				try {
				    // An IOException from the export dialog is reported as a user error instead of
				    // propagating.
				    ExportUI.exportDialog(chartPanel, (chartPanel));
				} catch (IOException e) {
					LogConfigurator.getErrorHandler().userError("COULDNT.WRITE.FILE", (Object) null);
				}
			}

		};

		return (new DecisiveMenuItem(action));
	}

	private JMenuItem createShowDetailsItem() {
		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "CurvePopup.ShowDetails") {

			public void actionPerformed(ActionEvent ev) {

				// Needs "selectedPlot", which updateItemVisibility sets from the clicked plot;
				// without a plot, plot is null and nothing is done.
				CurvePlot plot = (CurvePlot) getValue("selectedPlot");
				if (plot == null) {
					return;
				}
				// fetch the applicable curve group
				CurveGroup curvegroup = plot.getCurveGroup();
				// The undo transaction spans the details dialog, which is modal, so the edit stays
				// open until the user closes the dialog. Throwable is caught, so errors are rolled
				// back and logged as well.
				UndoTransaction transaction = curvegroup.getStorage()
				        .createEdit("UndoableEdit.showDetails",
				                true);

				try {
					showDetails(curvegroup);

				} catch (Throwable e) {
					transaction.rollback(e, "CurvePopup.ShowDetails");
					LogConfigurator.getErrorHandler().errorWithCause(
					        "ChartControl.CurvePopup.rollback_DETAILS", e);
					return;
				} finally {
					transaction.end();
				}
			}

			private void showDetails(CurveGroup curvegroup) {
				Frame initialFrame = JOptionPane.getRootFrame();
				String dialogTitle = I18N.get("GUI").getString(
				        "CurvePopup.DetailDialog.Title");
				CurveDetailsDialog detailsDialog = new CurveDetailsDialog(CurvePopupMenu.this, initialFrame,
				        dialogTitle, curvegroup);
				detailsDialog.showDialog();
			}

		};
		return (action.asMenuItem());

	}

	private JMenuItem createAddCurveItem() {
		final IActionRegistry reg = toolHost.getActionRegistry();
		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "CurvePopup.AddCurve") {

			public void actionPerformed(ActionEvent ev) {

				// The plot is null when the popup was opened away from any plot, and then the
				// click does nothing.
				CurvePlot plot = (CurvePlot) getValue("selectedPlot");
				if (plot == null) {
					return;
				}
				/*
				 * fetch the applicable curve group
				 */
				CurveGroup curvegroup = plot.getCurveGroup();

				SimCockpitToolSpec simtoolspec = (SimCockpitToolSpec) toolHost
				                                                       .getMethods().findTool(
				                                                               "SimCockpitTool");
				SimCockpit simcockpit = (SimCockpit) simtoolspec
				                                     .getAbstraction();
				// All further work is left to ChartChooserTool.openAddCurve, which receives the
				// clicked plot's curve group and the sim cockpit abstraction.
				IDecisiveAction action = reg.getAction(
				        "ChartChooserTool.openAddCurve").withArguments(
				        new Object[] { curvegroup, simcockpit });
				// let the action do all the work
				action.actionPerformed(ev);

			}

		};
		return (action.asMenuItem());

	}

	private JCheckBoxMenuItem createIncludeZeroItem() {
		// The item is created first and the action attached afterwards; at click time the action
		// reads the checkbox state through the includeZeroItem field that buildMenu assigns.
		JCheckBoxMenuItem item = new ActionMenuItem2();
		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "CurvePopup.IncludeZero") {

			public void actionPerformed(ActionEvent ev) {
				
				Curve curve = (Curve) getValue("selectedCurve");
				UndoStorage undoStore = curve.getStorage();
				
				String key = I18N.get("Undo")
				                 .getString(
				                         "UndoableEdit.includeZeroforCurve_{0}",
				                         curve.getName());
			
				UndoTransaction transaction = undoStore.createEdit(
				        key,
				        true);
				try {
					applyIncludeZero(curve);
					
				} catch (Throwable e) {
					transaction.rollback(e, "CurvePopup.IncludeZero");
					return;
				} finally {
					transaction.end();
				}


			}

			private void applyIncludeZero(Curve curve) {
				CurvePlot plot = (CurvePlot) getValue("selectedPlot");
				// The model flag is set before the axis is found, so it changes even if the curve
				// is not among the plot's datasets.
				curve.setIncludeZero(includeZeroItem.isSelected());
				// The plot's primary dataset uses the primary range axis; any other curve is
				// looked up by index, e.g. a curve at dataset 2 changes range axis 2. The axis
				// must be a NumberAxis.
				if (curve != plot.getDataset()) {
					// a non-default curve
					for (int i = 0; i < plot.getDatasetCount(); i++) {
						if (plot.getDataset(i) == curve) {
							ValueAxis axis = plot.getRangeAxis(i);
							((NumberAxis) axis)
							        .setAutoRangeIncludesZero(includeZeroItem
							                .isSelected());
							break;
						}
					}
				} else {
					ValueAxis axis = plot.getRangeAxis();
					((NumberAxis) axis).setAutoRangeIncludesZero(includeZeroItem
					        .isSelected());
				}
			}

		};
		item.setAction(action);
		return item;

	}

	private JMenuItem createColorItem() {
		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "CurvePopup.Color") {

			public void actionPerformed(ActionEvent ev) {

				// For histogram and Monte Carlo charts the colour item is shown even without a
				// clicked curve, so the first curve of the chart's group is used as a fallback;
				// with an empty group curve stays null.
				Curve curve = (Curve) getValue("selectedCurve");
				if (curve == null) {
					List refs = chart
					                .getCurveGroup().getRefs();
					if (refs.size() > 0)
						curve = (Curve) (refs.get(0));
				}

				UndoStorage undoStore = curve.getStorage();
				String key = I18N.get("Undo").getString(
				        "UndoableEdit.createChartColor");
				boolean isGreedy = false;
				UndoTransaction transaction = undoStore.createEdit(key,
				        isGreedy);
				 
				try {
					AbstractMultiSheetTool tool = (AbstractMultiSheetTool) toolRegistry
					                                                          .findTool("SimCockpitTool");
					tool.createSheetView((SimCockpit) tool.getAbstraction());
					applyColor(curve);

				} catch (Throwable e) {
					transaction.rollback(e, "CurvePopup.Color");
					LogConfigurator.getErrorHandler().errorWithCause(
					        "ChartControl.CurvePopup.rollback_COLOR", e);
					return;
				} finally {
					transaction.end();
				}

			}

			private void applyColor(Curve curve) {
				// The model colour is stored whenever the dialog is confirmed, but the renderer
				// series 0 paint and the axis colours are updated only when the stored plot is a
				// CurvePlot.
				XYPlot plot = (XYPlot) getValue("selectedPlot");
				Color curveColor = ColorCodec.parseColor(curve
				                                            .getColor());
				Color c = JColorChooser.showDialog(chartPanel,
				        colorDialogTitle, curveColor);
				if (c != null) {// if the dialog has not been canceled
					curve.setColor(ColorCodec.toRgbText(c));

					if (plot instanceof CurvePlot) {

						CurvePlot curvePlot = (CurvePlot) plot;
						// line up with renderer
						XYItemRenderer renderer = findRenderer(
						        curve, curvePlot);
						renderer.setSeriesPaint(0, c);

						// line up with axis
						setAxisColor(findRangeAxis(curve,
						        curvePlot), c);
					}

				}
			}

		};
		return (action.asMenuItem());
	}

	private JMenuItem createSetRangeItem() {
		final IActionRegistry reg = toolHost.getActionRegistry();
		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "CurvePopup.SetRange") {

			public void actionPerformed(ActionEvent ev) {

				Curve curve = (Curve) getValue("selectedCurve");

				CurvePlot plot = (CurvePlot) getValue("selectedPlot");

				// The range dialog is opened through AxisRangeTool.openSetRange with the clicked
				// curve and plot, after a sim cockpit sheet view has been created.
				IDecisiveAction action = reg.getAction(
				        "AxisRangeTool.openSetRange").withArguments(
				        new Object[] { curve, plot });
				AbstractMultiSheetTool tool = (AbstractMultiSheetTool) toolRegistry
				                                                          .findTool("SimCockpitTool");
				tool.createSheetView((SimCockpit) tool.getAbstraction());
				action.actionPerformed(ev);

			}

		};
		return (action.asMenuItem());

	}

	private JMenuItem createRemoveItem() {
		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "CurvePopup.Remove") {

			public void actionPerformed(ActionEvent ev) {

				Curve curve = (Curve) getValue("selectedCurve");

				UndoStorage undoStore = curve.getStorage();
				String key = I18N.get("Undo").getString(
				        "UndoableEdit.removeCurve_{0}", curve.getName());
				boolean isGreedy = true;
				UndoTransaction transaction = undoStore.createEdit(key,
				        isGreedy);
				try {
					// Requires "selectedPlot" to have been stored as a CurvePlot by
					// updateItemVisibility; the group comes from that plot, not from the chart.
					CurveGroup g = ((CurvePlot) getValue("selectedPlot")).getCurveGroup();
					
					// A frozen curve also has its referenced data element and its own element
					// removed from the model; every curve, frozen or not, is then taken out of the
					// group's refs.
					if(curve.getFrozen()) {
						//remove referenced curve data
						curve.getRef().removeElement();
						//remove the curve from the chart
						curve.removeElement();
					}
					
					//now remove the curve from the curve group
					g.removeRefs(curve);
					
					
					
					AbstractMultiSheetTool tool = (AbstractMultiSheetTool) toolRegistry
					                                                          .findTool("SimCockpitTool");
					tool.createSheetView((SimCockpit) tool.getAbstraction());
				} catch (Throwable e) {
					transaction.rollback(e, "CurvePopup.Remove");
					LogConfigurator.getErrorHandler().errorWithCause(
					        "ChartControl.CurvePopup.rollback_REMOVE", e);
					return;
				} finally {
					transaction.end();
				}

			}

		};
		IDecisiveAction removeItem = action;
		return removeItem.asMenuItem();

	}

	private JMenuItem createRemoveChartItem() {
		AbstractDecisiveAction action = new AbstractDecisiveAction(
		        "CurvePopup.RemoveChart") {

			public void actionPerformed(ActionEvent ev) {
				ChartTool tool = (ChartTool) (toolRegistry
				        .findTool("ChartTool"));
				// The ChartTool is updated before the undo transaction opens, so that step is not
				// part of the edit.
				tool.update();

				final CurveGroup curvegroup = chart.getCurveGroup();
				UndoStorage undoStore = curvegroup.getStorage();
				String key = I18N.get("Undo").getString(
				        "UndoableEdit.removeChart",
				        chart.getCurveGroup().getName());
				boolean isGreedy = true;
				UndoTransaction transaction = undoStore.createEdit(key,
				        isGreedy);

				try {
					// curvegroup auslesen
					List curves = curvegroup.getRefs();

					// The counter is not used: each pass removes the first ref, and the loop stops
					// only when curves.size() reaches 0. It therefore depends on removeRefs
					// shrinking the list that getRefs returned.
					for (int i = 0; true; i++) {
						if (curves.size() > 0) {
							curvegroup.removeRefs((Element2) (curves
							        .get(0)));
						} else {
							break;
						}
					}
				} catch (Throwable e) {
					transaction.rollback(e, "CurvePopup.Remove");
					LogConfigurator.getErrorHandler().errorWithCause(
					        "ChartControl.CurvePopup.rollback_REMOVE", e);
					return;
				} finally {
					transaction.end();
				}

			}

		};
		return (action.asMenuItem());

	}

	/**
	 * Called before each showing with the clicked curve (or null), its plot and the Monte Carlo
	 * index. Visibility is set first, then enabled states, and the compact and non-full-mode
	 * hiding runs last so that it overrides everything before it.
	 */
	public void updateForCurve(Curve curve, XYPlot plot, int mcIndex) {
		this.updateItemVisibility(curve, plot);
		this.updateRemoveItem();
		this.updateZoomItem();
		this.updateItemsEnabled(curve);
		this.updateMonteCarloItems(mcIndex);
		this.updateChartMenuVisibility(curve);
		this.updateInterpolatorMenu(curve);
		if (this.compact) {
			this.hideEditItems();
		}
		if (!this.fullMode) {
			this.hideReadOnlyItems();
		}

	}

	private void updateZoomItem() {
		JScrollBar scroll = this.chartControl.getScrollBar();
		int value = scroll.getValue();
		BoundedRangeModel model = scroll.getModel();
		int extent = model.getExtent();
		// sub is the scroll range not covered by the visible extent. With maximum 100 and extent
		// 100 it is 0 and zoom reset is disabled; with extent 40 it is 60 and the item is enabled.
		int sub = model.getMaximum() - extent;
		if (sub == 0) {
			this.zoomResetItem.setEnabled(false);
		} else {
			this.zoomResetItem.setEnabled(true);
		}
	}

	private void updateChartMenuVisibility(Curve curve) {
		// The interpolator menu stays visible only when a curve was clicked, the chart is not
		// frozen and the chart is neither a Monte Carlo nor a histogram type; each check can only
		// hide it.
		this.chartMenu.setVisible(true);
		if (curve == null) {
			this.chartMenu.setVisible(false);
		}
		if (this.chart != null && this.chart.getFreezed()) {
			this.chartMenu.setVisible(false);
		}
		if ("mcTracesChartType".equals(this.chart.getType()) || "histogramChartType".equals(this.chart.getType())) {
			this.chartMenu.setVisible(false);
		}
	}

	private void updateInterpolatorMenu(Curve curve) {

		if (curve != null) {
			// With a null curve the type menu keeps the visibility it had after the previous
			// popup.
			if ("none".equals(curve.getRefAsIXYSeries().getInterpolator())) {
				this.chartTypeMenu.setVisible(false);
			} else {
				this.chartTypeMenu.setVisible(true);
			}
		}
	}

	private void updateRemoveItem() {
		// Only disables the item; nothing here enables it again, which is left to
		// updateItemsEnabled.
		if (!this.fullMode) {
			removeItem.setEnabled(false);
		}
	}

	private void hideEditItems() {
		this.zoomResetItem.setVisible(false);
		this.chartMenu.setVisible(false);
		this.renameItem.setVisible(false);
		this.zoomSeparator.setVisible(false);

	}

	private void hideReadOnlyItems() {
		// Unlike hideEditItems, this also hides the print separator and the description item but
		// leaves the interpolator menu alone.
		this.printSeparator.setVisible(false);
		this.renameItem.setVisible(false);
		this.descriptionItem.setVisible(false);
		this.zoomResetItem.setVisible(false);
		this.zoomSeparator.setVisible(false);
	}

	private void updateItemVisibility(Curve curve, XYPlot plot) {
		boolean editable = chartControl.isEditable();
		// All curve-specific items are hidden first so nothing from a previous click stays
		// visible; they are shown again below only when a curve was clicked.
		this.labelSeparator.setVisible(false);
		this.curveSeparator.setVisible(false);
		this.curveLabel.setVisible(false);
		this.includeZeroItem.setVisible(false);
		this.colorItem.setVisible(false);
		this.setRangeItem.setVisible(false);
		this.removeItem.setVisible(false);
		this.removeChartItem.setVisible(false);
		this.freezeCurveItem.setVisible(false);
		// Freeze chart is visible only when the chart control is not editable; for Monte Carlo and
		// histogram charts it is not set here and is hidden further down.
		if (!"mcTracesChartType".equals(this.chart.getType()) && !("histogramChartType".equals(this.chart.getType())))
		freezeChartItem.setVisible(!editable);

		if (curve != null) {
			this.curveSeparator.setVisible(true);
			this.labelSeparator.setVisible(true);
			this.curveLabel.setVisible(true);
			// Six spaces indent the name, and the text is cut to 35 characters plus "...". A
			// 40-character name gives 46 characters, of which the spaces and the first 29 name
			// characters are kept.
			String text = "      "
			        + ((ChartData) curve.getRef()).getNameForDisplay();
			if (text.length() > 35) {
				text = text.substring(0, 35) + "...";
			}
			this.curveLabel.setText(text);
			this.curveLabel
			    .setForeground(ColorCodec.parseColor(curve.getColor()));

			if (!ChartUtilities.crossesZero(curve)) {// disabled if curve values
				// are all positive or all
				// negative
				this.includeZeroItem.setEnabled(false);
			} else {
				this.includeZeroItem.setEnabled(true);
				this.includeZeroItem.setSelected(curve.getIncludeZero());
				// add the selected curve to the action
				this.includeZeroItem.getAction().putValue("selectedCurve", curve);
				this.includeZeroItem.getAction().putValue("selectedPlot", plot);

			}

			// add the selected curve to the action
			this.chartMenu.getAction().putValue("selectedCurve", curve);
			
			// Each action gets the curve and plot it works on, because the actions themselves have
			// no other link to the click.
			this.colorItem.setVisible(true);
			this.colorItem.getAction().putValue("selectedCurve", curve);
			this.colorItem.getAction().putValue("selectedPlot", plot);
			this.setRangeItem.setVisible(true);
			this.setRangeItem.getAction().putValue("selectedCurve", curve);
			this.setRangeItem.getAction().putValue("selectedPlot", plot);
			this.removeItem.setVisible(true);
			this.removeItem.getAction().putValue("selectedCurve", curve);
			this.removeItem.getAction().putValue("selectedPlot", plot);
			if(!editable) {
				this.freezeCurveItem.setVisible(true);
				this.freezeCurveItem.getAction().putValue("selectedCurve", curve);
			}
		}

		// add the selected curve group to the action
		this.addCurveItem.getAction().putValue("selectedPlot", plot);
		// These two get the plot even when it is null, so their actions then return without doing
		// anything.
		this.showDetailsItem.getAction().putValue("selectedPlot", plot);
		if (plot != null) {
			this.removeChartItem.setVisible(true);
			this.removeChartItem.getAction().putValue("selectedPlot", plot);
		}

		if (!this.fullMode) {
			// Outside full mode all curve-editing entries are hidden regardless of what was made
			// visible above.
			this.zoomSeparator.setVisible(false);
			this.addCurveItem.setVisible(false);
			this.showCurveItem.setVisible(false);
			this.includeZeroItem.setVisible(false);
			this.colorItem.setVisible(false);
			this.removeItem.setVisible(false);
			this.setRangeItem.setVisible(false);
			this.removeChartItem.setVisible(false);
			this.curveSeparator.setVisible(false);
			this.showDetailsItem.setVisible(false);
			this.chartTypeMenu.setVisible(false);
			
			if(excludeItem != null) this.excludeItem.setVisible(false);
		}

		// Histogram and Monte Carlo charts get the same reduced menu. Colour is forced visible
		// even when no curve was clicked, which is why the colour action falls back to the group's
		// first curve.
		if("histogramChartType".equals(this.chart.getType())) {
			this.chartTypeMenu.setVisible(false);
			this.addCurveItem.setVisible(false);
			this.showDetailsItem.setVisible(false);
			this.includeZeroItem.setVisible(false);
			this.setRangeItem.setVisible(false);
			this.removeItem.setVisible(false);
			this.freezeCurveItem.setVisible(false);
			this.freezeChartItem.setVisible(false);
			this.excludeItem.setVisible(false);
			this.labelSeparator.setVisible(false);
			this.zoomSeparator.setVisible(false);
			this.curveLabel.setVisible(false);
			this.colorItem.setVisible(true);

		}
		if("mcTracesChartType".equals(this.chart.getType())) {
			this.chartTypeMenu.setVisible(false);
			this.addCurveItem.setVisible(false);
			this.showDetailsItem.setVisible(false);
			this.includeZeroItem.setVisible(false);
			this.setRangeItem.setVisible(false);
			this.removeItem.setVisible(false);
			this.freezeCurveItem.setVisible(false);
			this.freezeChartItem.setVisible(false);
			this.excludeItem.setVisible(false);
			this.labelSeparator.setVisible(false);
			this.zoomSeparator.setVisible(false);
			this.curveLabel.setVisible(false);
			this.colorItem.setVisible(true);

		}
	}

	private XYItemRenderer findRenderer(Curve curve, CurvePlot plot) {
		// The primary dataset uses the default renderer; any other dataset is matched by index,
		// and a curve not in the plot yields null.
		if (plot.getDataset() == curve) {
			return plot.getRenderer();
		} else {

			for (int i = 0; i < plot.getDatasetCount(); i++) {
				if (plot.getDataset(i) == curve) {
					return plot.getRenderer(i);
				}
			}
			return null;
		}
	}

	private ValueAxis findRangeAxis(Curve curve, CurvePlot plot) {
		// Mirrors findRenderer: the primary range axis for the primary dataset, the axis at the
		// matching index otherwise, and null when the curve is not found.
		if (plot.getDataset() == curve) {
			return plot.getRangeAxis();
		} else {

			for (int i = 0; i < plot.getDatasetCount(); i++) {
				if (plot.getDataset(i) == curve) {
					return plot.getRangeAxis(i);
				}
			}
			return null;
		}
	}

	public void setAxisColor(ValueAxis rangeAxis, Color c) {
		// The label, tick labels, axis line and tick marks all take the curve colour so the axis
		// matches its curve.
		rangeAxis.setLabelPaint(c);
		rangeAxis.setTickLabelPaint(c);
		rangeAxis.setAxisLinePaint(c);
		rangeAxis.setTickMarkPaint(c);
	}

}
