/*
 * Builds the right-click menu of a cross-impact chart from the print, save, zoom, rename and
 * description entries of CurvePopupMenu, plus a curve colour entry and two axis range entries. The
 * options and view entries are borrowed from the chart control's own popup menu. Its actions share
 * state through action values: updateSelection stores the clicked plot and panel under
 * "selectedPlot" and "selectedPanel", and the actions read them back when fired. setChart supplies
 * the chart whose curve group they act on. The colour and X range entries use the group's first
 * curve and the Y range entry uses its second.
 */
package de.fenmedor.gui.tools.chart.crossImpact;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.EditorFrame;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.chart.CurvePlot;
import de.fenmedor.gui.tools.chart.CurvePopupMenu;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.util.ColorUtil;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogSetup;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JColorChooser;
import javax.swing.JMenuItem;

import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;

public class CrossImpactChartPopup extends CurvePopupMenu {

	/**
	 * Control that owns the title label and the popup menu whose options and view entries are
	 * reused here.
	 */
	private CrossImpactChartControl chartControl2;
	private JMenuItem setXRangeItem;
	private JMenuItem setYRangeItem;

	public CrossImpactChartPopup(CrossImpactChartControl chartControl, EditorFrame frame) {
		super();
		chartControl2 = chartControl;
		// context and toolRegistry must be set before buildMenu, because the range item factories
		// read context.getActionRegistry() while being built.
		this.context = frame;
		this.toolRegistry = frame.getActionMethods();
		buildMenu();
	}

	/**
	 * Must run before the menu's actions fire, and after setChart, since chart is dereferenced
	 * here. With zoom fields X1 = 0 and Y1 = 0, disable is true and zoom reset is greyed out.
	 */
	public void updateSelection(XYPlot plot, CrossImpactChartPanel panel) {
		colorItem.getAction().putValue("selectedPlot", plot);
		colorItem.getAction().putValue("selectedPanel", panel);
		setXRangeItem.getAction().putValue("selectedPlot", plot);
		setYRangeItem.getAction().putValue("selectedPlot", plot);
		boolean disable = chart.getZoomX1() == 0 && chart.getZoomY1() == 0;
		zoomResetItem.getAction().putValue("selectedPanel", panel);
		zoomResetItem.setEnabled(!disable);
	}

	/**
	 * The order of the add calls is the order of the menu entries. The inline assignments fill the
	 * inherited fields that updateSelection later reads.
	 */
	private void buildMenu() {
		add(createPrintItem());
		add(createSaveAsItem());
		add(zoomSeparator);
		add(zoomResetItem = createZoomResetItem());
		add(saveSeparator);
		add(colorItem = createColorItem());
		add(setXRangeItem = createSetXRangeItem());
		add(setYRangeItem = createSetYRangeItem());
		add(removeChartItem = createRemoveChartItem());
		add(renameChartItem = createRenameChartItem());
		add(descriptionItem = createDescriptionItem());
		add(chartControl2.getPopupMenu().createOptionsItem());
		add(chartControl2.getPopupMenu().createViewItem());
	}

	@Override
	protected JMenuItem createRenameChartItem() {
		DecisiveAction action = new DecisiveAction("CurvePopup.RenameChart") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Renaming edits the control's title label in place.
				chartControl2.getTitleLabel().startEditing();
			}
		};
		return action.getMenuItem();
	}

	private JMenuItem createColorItem() {
		DecisiveAction action = new DecisiveAction("CurvePopup.Color") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the first curve of the group is recoloured.
				Curve select = null;
				if (chart != null && chart.getCurveGroup() != null) {
					List refs = chart.getCurveGroup().getRefs();
					if (refs.size() > 0) {
						select = (Curve) refs.get(0);
					}
					// An empty group, or a null first reference, returns before any undo
					// transaction is opened.
					if (select == null) {
						return;
					}
					UndoTransaction trans =
							select.getStorage().createEdit(
									I18N.get("Undo").getString("UndoableEdit.createChartColor"),
									false);
					// Any Throwable rolls the edit back and is logged, and trans.end() runs in
					// every case once the transaction exists.
					try {
						AbstractMultiSheetTool tool =
								(AbstractMultiSheetTool) toolRegistry.findComponent("SimCockpitTool");
						tool.setSimCockpit((SimCockpit) tool.getSimCockpit());
						updateColor(select);
					} catch (Throwable g) {
						trans.rollback(g, "CurvePopup.Color");
						LogSetup.getErrorHandler().errorWithCause("ChartControl.CurvePopup.rollback_COLOR", g);
					} finally {
						trans.end();
					}
				}
			}

			private void updateColor(Curve curve) {
				XYPlot plot = (XYPlot) getValue("selectedPlot");
				CrossImpactChartPanel panel = (CrossImpactChartPanel) getValue("selectedPanel");
				Color color = ColorUtil.toAwtColor(curve.getColor());
				// The dialog opens on the selected panel with the curve's current colour. It
				// returns null on cancel, and then nothing changes.
				color = JColorChooser.showDialog(panel, colorDialogTitle, color);
				if (color != null) {
					curve.setColor(ColorUtil.toModelColor(color));
					// The model colour is always updated, but the series 0 renderer and the range
					// axis are repainted only when the plot is a CurvePlot.
					if (plot instanceof CurvePlot) {
						CurvePlot myplot = (CurvePlot) plot;
						XYItemRenderer renderer = findRenderer(curve, myplot);

						renderer.setSeriesPaint(0, color);
						setAxisColor(findRangeAxis(curve, myplot), color);
					}
				}
			}

		};
		return action.getMenuItem();
	}

	/***
	 * Creates a menu entry that opens the axis range tool for the first curve of the chart's
	 * curve group.
	 */
	private JMenuItem createSetXRangeItem() {
		final IActionRegistry reg = context.getActionRegistry();
		DecisiveAction action = new DecisiveAction("CurvePopup.SetXRange") {
			@Override
			public void actionPerformed(ActionEvent e) {
				Curve select = null;
				if (chart != null && chart.getCurveGroup() != null) {
					List refs = chart.getCurveGroup().getRefs();
					if (refs.size() > 0) {
						select = (Curve) refs.get(0);
					}
					if (select == null) {
						return;
					}
					// The registered range tool action is copied with the curve, its group and
					// this entry's key as arguments, then run with the same event.
					IDecisiveAction registeredAction =
							reg.getAction("AxisRangeTool.openSetRange").copyWithArgs(new Object[] { select,
									chart.getCurveGroup(), "CurvePopup.SetXRange" });
					AbstractMultiSheetTool tool =
							(AbstractMultiSheetTool) toolRegistry.findComponent("SimCockpitTool");
					tool.setSimCockpit((SimCockpit) tool.getSimCockpit());
					registeredAction.actionPerformed(e);
				}
			}
		};
		return action.getMenuItem();
	}

	/***
	 * Creates a menu entry that opens the axis range tool for the second curve of the chart's
	 * curve group.
	 */
	private JMenuItem createSetYRangeItem() {
		final IActionRegistry reg = context.getActionRegistry();
		DecisiveAction action = new DecisiveAction("CurvePopup.SetYRange") {
			@Override
			public void actionPerformed(ActionEvent e) {
				Curve select = null;
				if (chart != null && chart.getCurveGroup() != null) {
					List refs = chart.getCurveGroup().getRefs();
					// At least two curves are needed. With one curve, size is 1, select stays null
					// and the action returns.
					if (refs.size() > 1) {
						select = (Curve) refs.get(1);
					}
					if (select == null) {
						return;
					}
					IDecisiveAction registeredAction =
							reg.getAction("AxisRangeTool.openSetRange").copyWithArgs(new Object[] { select,
									chart.getCurveGroup(), "CurvePopup.SetYRange" });
					AbstractMultiSheetTool tool =
							(AbstractMultiSheetTool) toolRegistry.findComponent("SimCockpitTool");
					tool.setSimCockpit((SimCockpit) tool.getSimCockpit());
					registeredAction.actionPerformed(e);
				}
			}
		};
		return action.getMenuItem();
	}

	@Override
	protected JMenuItem createZoomResetItem() {
		DecisiveAction zoom = new DecisiveAction("CurvePopup.ZoomReset") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Resets both axes of the panel stored by updateSelection. It fails if no panel
				// was stored.
				CrossImpactChartPanel panel = (CrossImpactChartPanel) getValue("selectedPanel");
				panel.autoRangeBoth();
			}
		};
		return zoom.getMenuItem();
	}

	@Override
	public void setChart(Object chart) {
		// A non-Chart argument throws ClassCastException.
		this.chart = (Chart) chart;
	}

}
