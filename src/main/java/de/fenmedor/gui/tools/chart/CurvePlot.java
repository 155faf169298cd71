/*
 * Shows the curves of one curve group in a JFreeChart XY plot, giving the curve at index i its own
 * dataset, renderer and range axis, with dataset i mapped to axis i. Curves are set up through
 * showCurve, which dataset change events call, or through initialize, and both paths end by
 * re-applying the zoom stored on the chart. Ranges computed per curve are kept in rangeCache, so a
 * later rebuild of all axes reuses them. The zoom overrides write the resulting percents back to
 * the chart. When axes are hidden in an ordinary chart, draw adds colored markers at fixed x
 * positions on each curve.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.gui.DialogFactory;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.chart.axis.AxisTickPanel;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.chart.renderer.HitTestable;
import de.fenmedor.gui.tools.chart.renderer.CurveRenderer;
import de.fenmedor.gui.tools.chart.renderer.CurveRenderer2;
import de.fenmedor.gui.tools.chart.renderer.StackedCurveRenderer;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.SimSeries;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Timeline;
import de.fenmedor.model.util.ColorCodec;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.util.LogConfigurator;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.Range;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.ui.RectangleEdge;

/**
 * Sub class of XYPlot.
 */
public class CurvePlot extends XYPlot {
	/**
	 * Logger named after the package; it is used only to note NullPointerExceptions swallowed in
	 * draw.
	 */
	private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

	/**
	 * Data area of the last draw that had rendering info; it is null after a draw without info, so
	 * getDataArea can return null.
	 */
	private Rectangle2D dataArea = new Rectangle2D.Double();

	private CurveGroup curveGroup;

	/**
	 * Parent element of the curve group, cast to Chart; it is null when the group has no parent,
	 * which draw and showCurve test before use.
	 */
	private Chart chart; /* Cached reference */

	/**
	 * Maps each Curve to the Range last given to its axis, so rebuildRangeAxes reuses that range
	 * instead of computing it again.
	 */
	private final Map rangeCache = new HashMap();

	/**
	 * Panel set through setAxisPanel that is told the vertical zoom and repainted; it may stay
	 * null.
	 */
	private AxisTickPanel axisPanel;

	/**
	 * When true, range axes are made invisible, the domain bounds in datasetChanged come from a
	 * simulation, and draw may add markers.
	 */
	private boolean hideAxes;

	/**
	 * Marker side in pixels; markers are centred by subtracting half of it, 3, from each
	 * coordinate.
	 */
	private static int markerSize = 6;

	/**
	 * Set after the first IllegalArgumentException from drawing, so the error dialog appears only
	 * once per plot.
	 */
	private boolean errorShown = false;

	/** True while applyZoom re-applies the stored zoom, which is then stored as it is. */
	private boolean applyingZoom;

	/**
	 * Used in datasetChanged to reach the project when the chart has no simulation of its own.
	 */
	private ScreenState2 screenState;

	public CurvePlot(boolean hideAxes, ScreenState2 screenState, CurveGroup curveGroup) {
		this.hideAxes = hideAxes;
		this.screenState = screenState;
		this.curveGroup = curveGroup;
		// A group without a parent leaves chart null; a parent of another type throws
		// ClassCastException here.
		chart = (Chart) this.curveGroup.getParentElement();
		rangeCache.clear();
	}

	@Override
	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info) {
		if (getRangeAxis() != null) {
			try {
				// Without a range axis the standard drawing is skipped, but the marker step below
				// can still run.
				super.draw(g2, area, anchor, parentState, info);
			} catch (NullPointerException npe) {
				logger.log(Level.INFO, "CurvePlot:draw, very rare bug in JFreeChart painting");
			} catch (IllegalArgumentException iae) {
				if (!errorShown) {
					// Only the first such error is reported; the method then returns before
					// dataArea is updated, so dataArea keeps the value from the last successful
					// draw.
					JOptionPane.showMessageDialog(DialogFactory.currentWindow(), iae.getMessage(), null,
							JOptionPane.ERROR_MESSAGE);
					errorShown = true;
				}
				return;
			}
		}

		if (info != null) {
			dataArea = info.getDataArea();
		} else {
			dataArea = null;
		}

		Timeline timeline = null;
		ValueAxis axis = getDomainAxis();
		// timeline stays null unless the domain axis is a DateAxis using the model's Timeline, and
		// markers are drawn only when it stays null.
		if (axis instanceof DateAxis) {
			DateAxis dateAxis = (DateAxis) axis;
			if (dateAxis.getTimeline() instanceof Timeline) {
				timeline = (Timeline) dateAxis.getTimeline();
			}
		}

		boolean ordinaryChart = chart != null
				&& "ordinaryChartType".equals(chart.getType());

		// Markers need hidden axes, a renderer other than CurveRenderer or StackedCurveRenderer, a
		// chart of type ordinaryChartType and a known data area; four are placed.
		if (hideAxes && !isSpecialRenderer() && ordinaryChart) {
			if (timeline == null && dataArea != null) {
				drawMarkers(g2, dataArea, 4);
			}
		}
	}

	private boolean isSpecialRenderer() {
		XYItemRenderer xyItemRenderer = getRenderer();
		return xyItemRenderer instanceof CurveRenderer || xyItemRenderer instanceof StackedCurveRenderer;
	}

	private void drawMarkers(Graphics2D g2, Rectangle2D dataArea, int numberOfMarkers) {
		List refs = curveGroup.getRefs();

		// The width is cut to int before the integer division, so the markers split the area into
		// numberOfMarkers + 1 equal gaps; a width of 503 with 4 markers gives steps of 100 and
		// markers at minX + 100, 200, 300 and 400.
		int stepWidth = (int) dataArea.getWidth() / (numberOfMarkers + 1);
		Rectangle rectangle = new Rectangle(markerSize, markerSize);

		ValueAxis domainAxis = getDomainAxis();
		RectangleEdge domainAxisEdge = getDomainAxisEdge();

		double dataAreaMinX = dataArea.getMinX();
		double[] x = new double[numberOfMarkers];
		double[] xDomain = new double[numberOfMarkers];
		double[] xLeft = new double[numberOfMarkers];

		// Precondition: the group has at least one curve and its project at least one simulation,
		// since both lists are read at index 0.
		List simulations = ProjectQueries.listSimulations(ChartUtilities
				.getProjectOf((Curve) refs.get(0)));
		Simulation simulation = (Simulation) simulations.get(0);
		boolean useBeginning = simulation.getUseBeginning();
		double stepSize = simulation.getStepSize();
		String timeUnit = simulation.getTimeUnit();
		if (!"nounit".equals(timeUnit)) {
			double startTime = simulation.getStartTime();
			long atStart = DateUtilities.addUnits(startTime, timeUnit, 1).getTime();
			long onStepFurther = DateUtilities.addUnits(startTime, timeUnit, 2).getTime();
			stepSize = onStepFurther - atStart;
		}

		for (int markerIndex = 0; markerIndex < numberOfMarkers; markerIndex++) {
			double position = dataAreaMinX + (markerIndex + 1) * stepWidth;
			x[markerIndex] = position;
			// Each pixel position is turned into a domain value once, and all curves share it.
			xDomain[markerIndex] = domainAxis.java2DToValue(position, dataArea, domainAxisEdge);
			xLeft[markerIndex] = domainAxis.valueToJava2D(xDomain[markerIndex] - stepSize, dataArea,
					domainAxisEdge);
		}

		for (int refsIndex = 0; refsIndex < refs.size(); refsIndex++) {
			Curve curve = (Curve) refs.get(refsIndex);
			ChartData chartData = curve.getRefAsIXYSeries();

			// Curve i is read against range axis i, matching the dataset-to-axis mapping set in
			// rebuildRangeAxes; a curve without an axis gets no markers.
			RectangleEdge rangeAxisEdge = getRangeAxisEdge(refsIndex);
			ValueAxis axis = getRangeAxis(refsIndex);

			if (axis != null) {
				for (int markerIndex = 0; markerIndex < numberOfMarkers; markerIndex++) {
					double position = x[markerIndex];
					double currentXDomain = xDomain[markerIndex];

					// An MC traces chart gets one marker per Monte Carlo run, indices 0 to the
					// amount minus one; other chart types get one.
					int k = 1;
					if ("mcTracesChartType".equals(chart.getType())) {
						k = simulation.getMonteCarloAmount();
					}
					for (int kindex = 0; kindex < k; kindex++) {
						int ki = kindex;

						// An ordinary chart shows only the simulation's current Monte Carlo run,
						// so that index replaces the loop index.
						if ("ordinaryChartType".equals(chart.getType())) {
							ki = simulation.getMonteCarloIndex();
						}

						// The curve's value at the marker's domain position for run ki is mapped
						// to pixels on the curve's own axis.
						double value = chartData.getValue(currentXDomain, ki);
						double yMarker = axis.valueToJava2D(value, dataArea, rangeAxisEdge);
						if (useBeginning) {
							rectangle.setLocation((int) position - markerSize / 2, (int) yMarker - markerSize / 2);
						} else {
							rectangle.setLocation((int) position - markerSize / 2, (int) yMarker - markerSize / 2);
						}
						g2.setColor(ColorCodec.parseColor(curve.getColor()));
						// Markers whose centre falls outside the stored data area, edges included,
						// are not filled.
						if (isInsideDataArea(position, yMarker)) {
							g2.fill(rectangle);
						}
					}
				}
			}
		}
	}

	/**
	 * Tests against the dataArea field, not a parameter, so that field must be set before the
	 * call, as draw does.
	 */
	private boolean isInsideDataArea(double x, double y) {
		boolean isInside = false;

		if (x >= dataArea.getX() && x <= (dataArea.getX() + dataArea.getWidth())) {
			if (y >= dataArea.getY() && y <= (dataArea.getY() + dataArea.getHeight())) {
				isInside = true;
			}
		}

		return isInside;
	}

	@Override
	public boolean render(Graphics2D g2, Rectangle2D dataArea, final int index, PlotRenderingInfo info,
			CrosshairState crosshairState) {

		ValueAxis xAxis = getDomainAxis();
		// Assumes every dataset is a Curve; datasets of curves that are no longer in the group are
		// not drawn.
		Curve data = (Curve) getDataset(index);
		if (data != null && data.isInCurveGroup(curveGroup)) {
			ValueAxis yAxis = getRangeAxis(index);
			XYItemRenderer renderer = getRenderer(index);
			if (renderer != null) {
				// Drawing goes to a copy of the graphics, clipped to the data area and given the
				// foreground alpha, so neither setting leaks into later drawing; the copy is
				// disposed afterwards.
				Graphics2D g3 = (Graphics2D) g2.create();
				g3.clip(dataArea);
				g3.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getForegroundAlpha()));
				XYItemRendererState state = renderer.initialise(g3, dataArea, this, data, info);
				// The renderer gets a single drawItem call with series 0 and item 0 for this
				// dataset, instead of the loop over all items that XYPlot runs.
				renderer.drawItem(g3, state, dataArea, info, this, xAxis, yAxis, data, index, 0,
						crosshairState, 0);
				g3.dispose();
			}
		}

		// Always reports to XYPlot that data was drawn, even when the dataset was skipped.
		return true;
	}

	/**
	 * @return Returns the dataArea.
	 */
	public Rectangle2D getDataArea() {
		return dataArea;
	}

	/**
	 * @return Returns the curve group.
	 */
	public CurveGroup getCurveGroup() {
		return curveGroup;
	}

	/**
	 * Asks the primary renderer first, then each dataset's renderer. All of them must be
	 * HitTestables. Returns the curve and item index, or null and -1.
	 */
	public Object[] findCurveAt(int x, int y) {
		int i = ((HitTestable) this.getRenderer()).hitTest(x, y);
		if (i >= 0) { // found it in primary dataset
			Curve ds = (Curve) this.getDataset();
			return new Object[] { ds, Integer.valueOf(i) };
		}
		for (int i2 = 0; i2 < getDatasetCount(); i2++) {
			i = ((HitTestable) this.getRenderer(i2)).hitTest(x, y);
			if (i >= 0) { // found it in one of the datasets
				Curve ds = (Curve) this.getDataset(i2);
				return new Object[] { ds, Integer.valueOf(i) };
			}
		}
		// A miss keeps the two-element shape, so callers can read both slots without checking the
		// length.
		return new Object[] { null, Integer.valueOf(-1) };
	}

	@Override
	public void datasetChanged(DatasetChangeEvent event) {
		Dataset d = event.getDataset();
		if (d instanceof Curve) {
			Simulation simulation = null;
			if (curveGroup != null && curveGroup.getParentElement() != null) {
				// The chart's reference is taken as the simulation; it stays null when the group
				// has no parent or the chart has no reference.
				simulation = (Simulation) chart.getRef();
			}

			Curve curve = (Curve) d;

			ValueAxis domainAxis = getDomainAxis();
			if (domainAxis != null) {
				double minX = Double.NaN;
				// With no simulation and visible axes, the curve's own domain range gives the
				// bound; otherwise the simulation gives it, falling back to the project's first
				// simulation.
				if (simulation == null && !hideAxes) {
					minX = curve.getDomainRange().getLowerBound();
				} else {
					if (simulation == null) {
						List simulations = ProjectQueries.listSimulations(screenState.getModel().getProject());
						simulation = (Simulation) simulations.get(0);
					}
					minX = simulation.getMinX();
				}
				if (!Double.isNaN(minX) && domainAxis.getLowerBound() != minX) {
					CurveGroup curveGroup = getCurveGroup();
					// With several curves, no simulation and visible axes, the lower bound only
					// moves up: a bound of 2 with minX 5 becomes 5, while minX 1 leaves 2. In the
					// other cases minX is set directly.
					if (curveGroup != null && curveGroup.getRefs().size() > 1 && simulation == null
							&& !hideAxes) {
						if (minX > domainAxis.getLowerBound()) {
							domainAxis.setLowerBound(minX);
						}
					} else {
						domainAxis.setLowerBound(minX);
					}
				}

				double maxX = Double.NaN;
				if (simulation == null && !hideAxes) {
					maxX = curve.getDomainRange().getUpperBound();
				} else {
					// simulation is non-null here, because this branch runs under the same
					// condition as the lower-bound branch, which fetched it from the project when
					// needed.
					maxX = simulation.getMaxX();
				}
				if (!Double.isNaN(maxX) && domainAxis.getUpperBound() != maxX) {
					CurveGroup curveGroup = getCurveGroup();
					// Here the only-raise rule applies with several curves, a simulation and
					// visible axes: a bound of 10 with maxX 12 becomes 12, while maxX 8 leaves 10.
					if (curveGroup != null && curveGroup.getRefs().size() > 1 && simulation != null
							&& !hideAxes) {
						if (maxX > domainAxis.getUpperBound()) {
							domainAxis.setUpperBound(maxX);
						}
					} else {
						domainAxis.setUpperBound(maxX);
					}
				}
			}
		}

		// A change from the group redisplays its first curve, and that showCurve call may rebuild
		// all axes; a change from a single curve redisplays that curve.
		if (event.getSource() instanceof CurveGroup) {
			List refs = curveGroup.getRefs();
			if (refs.size() > 0) {
				Curve curve = (Curve) refs.get(0);
				showCurve(curve);
			}
		}

		if (event.getSource() instanceof Curve) {
			Curve curve = (Curve) event.getSource();
			showCurve(curve);
		}
	}

	/**
	 * Shows the given curve: sets up its range axis, dataset and renderer in this plot.
	 *
	 * @param curve
	 */
	public void showCurve(Curve curve) {
		if (!hideAxes && false) {
			LogConfigurator.getErrorHandler().errorMessage("CurvePlot_curveOutOfRange");
		}

		// Without a parent chart there is no renderer type or range source, and chart is null.
		if (curveGroup.getParentElement() == null) {
			return;
		}

		String rendererType = chart.getRendererType();
		StandardXYItemRenderer renderer = ChartUtilities.createRenderer(chart.getRendererType());
		Color paint = ColorCodec.parseColor(curve.getColor());

		if (getDataset() == null && getRangeAxis() == null) {
			// a plot made before its curves has no axis yet: the axes of all its curves are built
			rebuildRangeAxes();
		} else if (getDataset() == null) {
			// The plot already has a range axis but no dataset: the curve goes to index 0 and
			// keeps that axis, whose current range is cached for later rebuilds.
			setRangeAxis(0, getRangeAxis());
			if (getRangeAxis() != null) {
				rangeCache.put(curve, getRangeAxis().getRange());
			}
			setDataset(0, curve);
			setRenderer(0, renderer);
			getRenderer(0).setSeriesPaint(0, paint);
		} else {
			// Looks for this curve's index; an empty dataset slot falls back to the group's ref at
			// that index, so a curve new to the group is matched by its position.
			int all = curveGroup.getRefs().size();

			for (int ii = 0; ii < all; ii++) {
				Curve selectedDataSet = (Curve) getDataset(ii);

				if (selectedDataSet == null) {
					selectedDataSet = (Curve) curveGroup.getRefs().get(ii);
				}

				if (selectedDataSet.equals(curve)) {
					boolean stackedAreaRenderer = ChartUtilities.isStackedAreaRenderer(rendererType);
					Range range = null;
					// MC traces charts use the Monte Carlo range of the curve's SimSeries, stacked
					// area renderers share one Y range across the chart, and all others fit the
					// curve alone.
					if ("mcTracesChartType".equals(chart.getType())) {
						range = ChartUtilities.calculateMonteCarloRange(chart, (SimSeries) curve.getRef());
					} else {
						if (stackedAreaRenderer) {
							range = ChartUtilities.calculateYAxisRange(chart);
						} else {
							range = ChartUtilities.calculateCurveRange(curve);
						}
					}

					// An existing axis is reused; a new one is created with this plot as its
					// change listener.
					ValueAxis axis = getRangeAxis(ii);
					if (axis == null) {
						axis = new SimulationNumberAxis(1);
						axis.addChangeListener(this);
					}

					if (hideAxes) {
						axis.setVisible(false);
					} else {
						axis.setVisible(true);
					}

					axis.setRange(range);
					setRangeAxis(ii, axis);
					setDataset(ii, curve);
					// Caching here lets the rebuild below keep this range.
					rangeCache.put(curve, range);
					setRenderer(ii, renderer);
					getRenderer(ii).setSeriesPaint(0, paint);
					mapDatasetToRangeAxis(ii, ii);
				}
			}

			// When the group has no more curves than the plot has datasets, every slot is cleared
			// and all axes are rebuilt from the group, so datasets of removed curves drop out; 2
			// refs and 3 datasets clear 3 slots and rebuild 2. Equal counts take this path too.
			if (all <= getDatasetCount()) { // we have curve(s) to delete
				for (int i = 0; i < getDatasetCount(); i++) {
					setRangeAxis(i, null); // so that we don't have a dangling axis
					setDataset(i, null);
				}
				rebuildRangeAxes();
			}
		}

		// Re-applies the stored zoom, since setting axis ranges above discards any zoom on those
		// axes.
		applyZoom();
	}

	/**
	 * Builds the range axes, datasets and renderers for all curves of the group and applies the
	 * stored zoom.
	 */
	public void initialize() {
		// Order matters: the axes must exist before applyZoom, which skips a missing domain or
		// range axis.
		rebuildRangeAxes();
		applyZoom();
	}

	/**
	 * Applies the domain and range zoom stored in the chart.
	 */
	protected void applyZoom() {
		// While the flag is set, the zoom overrides store the given percents unchanged instead of
		// composing them with the stored ones, so replaying does not shrink the zoom; stored 0.2
		// to 0.6 would otherwise become 0.28 to 0.44.
		applyingZoom = true;
		try {
		// A stored upper of 0 marks no percent zoom, which is what the factor zooms store, so
		// nothing is replayed; an empty or inverted axis range is skipped too.
		if (chart.getZoomX1() != 0 && getDomainAxis() != null
				&& getDomainAxis().getLowerBound() < getDomainAxis().getUpperBound()) {
			zoomHorizontalAxes(chart.getZoomX0(), chart.getZoomX1());
		}
		if (chart.getZoomY1() != 0 && getRangeAxis() != null
				&& getRangeAxis().getLowerBound() < getRangeAxis().getUpperBound()) {
			zoomVerticalAxes(chart.getZoomY0(), chart.getZoomY1());
		}
		} finally {
			applyingZoom = false;
		}
	}

	/**
	 * Replaces every range axis, dataset and renderer with new ones, one index for each curve of
	 * the group, in order.
	 */
	private void rebuildRangeAxes() {
		/* Build all the rest of the range axes */

		String rendererType = chart.getRendererType();
		boolean stackedAreaRenderer = ChartUtilities.isStackedAreaRenderer(rendererType);

		for (int i = 0; i < curveGroup.getRefs().size(); i++) {
			Curve curve = (Curve) curveGroup.getRefs().get(i);

			Color paint = ColorCodec.parseColor(curve.getColor());
			ValueAxis axis = null;
			axis = new SimulationNumberAxis(1);
			axis.addChangeListener(this);

			if (hideAxes) {
				axis.setVisible(false);
			} else {
				axis.setVisible(true);
			}

			StandardXYItemRenderer renderer = ChartUtilities.createRenderer(chart.getRendererType());
			if (renderer instanceof CurveRenderer2) {
				((CurveRenderer2) renderer).setChart(chart);
			}

			// A range cached by showCurve is preferred, and only uncached curves are computed;
			// here MC traces charts use the whole chart's range.
			Range range = (Range) rangeCache.get(curve);

			if (range == null) {
				if ("mcTracesChartType".equals(chart.getType())) {
					range = ChartUtilities.calculateChartRange(chart);
				} else {
					if (stackedAreaRenderer) {
						range = ChartUtilities.calculateYAxisRange(chart);
					} else {
						range = ChartUtilities.calculateCurveRange(curve);
					}
				}
			}

			axis.setRange(range);
			((NumberAxis) axis).setTickUnit(new NumberTickUnit(
					(range.getUpperBound() - range.getLowerBound()) / 4));

			setRangeAxis(i, axis);
			setDataset(i, curve);
			setRenderer(i, renderer);
			getRenderer(i).setSeriesPaint(0, paint);
			// Dataset i is drawn against axis i, and drawMarkers reads axes by the same index.
			mapDatasetToRangeAxis(i, i);
		}
	}

	@Override
	public void zoomVerticalAxes(double lowerPercent, double upperPercent) {
		// The axis panel is told first and painted at once when it has a graphics context;
		// getGraphics returns null for a panel that is not displayable, and then a repaint is
		// queued instead.
		if (axisPanel != null) {
			axisPanel.setZoomPending(true);
			axisPanel.setZoom(lowerPercent, upperPercent);

			Graphics g = axisPanel.getGraphics(); // repaint axis
			if (g == null) {
				axisPanel.revalidate();
				axisPanel.repaint();
			} else {
				axisPanel.paint(g);
			}
		}

		super.zoomVerticalAxes(lowerPercent, upperPercent);
		if (chart != null) {
			double oldZoomY0 = chart.getZoomY0();
			double oldZoomY1 = applyingZoom ? 0 : chart.getZoomY1();

			double newZoomY0 = lowerPercent; /* Default */
			if (oldZoomY1 != 0) {
				// The *100 and /100 cancel, so this is old0 + percent * (old1 - old0), e.g. old
				// 0.2 to 0.6 with 0.5 gives 0.4. An old upper bound of 0 counts as none, and the
				// new percent is stored as is.
				newZoomY0 = (oldZoomY0 * 100 + lowerPercent * 100
						* (((oldZoomY1 - oldZoomY0) * 100) / 100)) / 100;
			}
			chart.setZoomY0(newZoomY0);

			double newZoomY1 = upperPercent; /* Default */
			if (oldZoomY1 != 0) {
				newZoomY1 = (oldZoomY0 * 100 + upperPercent * 100
						* (((oldZoomY1 - oldZoomY0) * 100) / 100)) / 100;
			}
			chart.setZoomY1(newZoomY1);
		}
	}

	@Override
	public void zoomVerticalAxes(double factor) {
		if (axisPanel != null) {
			axisPanel.setZoomPending(true);
			// A factor zoom resets the panel's zoom to the full span, 1 to 1.
			axisPanel.setZoom(1d, 1d);

			Graphics g = axisPanel.getGraphics(); // repaint axis
			if (g == null) {
				axisPanel.revalidate();
				axisPanel.repaint();
			} else {
				axisPanel.paint(g);
			}
		}

		super.zoomVerticalAxes(factor);

		// After the library's own handling, a factor of 0 replaces the primary axis range with the
		// range computed for the whole chart.
		if (factor == 0) {
			/* Unzoom: back to "last full" range */
			if (chart != null && getRangeAxis() != null) {
				getRangeAxis().setRange(ChartUtilities.calculateChartRange(chart));
			}
		}

		if (chart != null) {
			// The factor goes into zoomY0 and zoomY1 becomes 0, which marks no percent zoom, so
			// applyZoom does not replay it and the next percent zoom is stored as given.
			chart.setZoomY0(factor);
			chart.setZoomY1(0);
		}
	}

	@Override
	public void zoomHorizontalAxes(double lowerPercent, double upperPercent) {
		super.zoomHorizontalAxes(lowerPercent, upperPercent);

		if (chart != null) {
			double oldZoomX0 = chart.getZoomX0();
			// Composed like the vertical case; stored 0.1 to 0.5 with percents 0.25 and 0.75 gives
			// 0.2 and 0.4.
			double oldZoomX1 = applyingZoom ? 0 : chart.getZoomX1();

			double newZoomX0 = lowerPercent; /* Default */
			if (oldZoomX1 != 0) {
				newZoomX0 = (oldZoomX0 * 100 + lowerPercent * 100
						* (((oldZoomX1 - oldZoomX0) * 100) / 100)) / 100;
			}
			chart.setZoomX0(newZoomX0);

			double newZoomX1 = upperPercent; /* Default */
			if (oldZoomX1 != 0) {
				newZoomX1 = (oldZoomX0 * 100 + upperPercent * 100
						* (((oldZoomX1 - oldZoomX0) * 100) / 100)) / 100;
			}
			chart.setZoomX1(newZoomX1);
		}
	}

	@Override
	public void zoomHorizontalAxes(double factor) {
		super.zoomHorizontalAxes(factor);
		if (chart != null) {
			// As in the vertical factor zoom, a zoomX1 of 0 keeps applyZoom from replaying the
			// factor.
			chart.setZoomX0(factor);
			chart.setZoomX1(0);
		}
	}

	public void setAxisPanel(AxisTickPanel axisPanel) {
		this.axisPanel = axisPanel;
	}

	@Override
	public ValueAxis getRangeAxis() {
		return super.getRangeAxis();
	}

}
