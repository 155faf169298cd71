package de.fenmedor.gui.tools.chart.renderer;

import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Timeline;
import de.fenmedor.model.util.ProjectQueries;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

public class CurveRenderer3 extends StandardXYItemRenderer implements HitTestable {

	private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
	private int hitRadius = 5;
	private Chart chart;
	private Curve curve;
	/**
	 * Number of simulations.
	 */
	private int simulationCount = 1;


	/**
	 * Contains the shapes the curves consist of, one path for each curve.
	 * Later, this can be queried for hit detection by <code>hitTest()</code>.
	 */
	private GeneralPath[] paths;
	private GeneralPath[][] pointBounds;

	public CurveRenderer3() {
		Logger.getLogger(this.getClass().getPackage().getName()).finest("creating CurveRenderer()");
	}

	public void setChart(Chart chart) {
		this.chart = chart;
	}

	public CurveRenderer3(int type) {
		super(type);
		Logger.getLogger(this.getClass().getPackage().getName()).finest("creating CurveRenderer(" + type + ")");
	}

	public CurveRenderer3(int type, XYToolTipGenerator toolTipGenerator) {
		super(type, toolTipGenerator);
		Logger.getLogger(this.getClass().getPackage().getName()).finest("creating CurveRenderer(" + type + ", ...)");
	}

	public CurveRenderer3(int type, XYToolTipGenerator toolTipGenerator,
			XYURLGenerator urlGenerator) {
		super(type, toolTipGenerator, urlGenerator);
		Logger.getLogger(this.getClass().getPackage().getName()).finest("creating CurveRenderer(" + type + ", ...)");
	}

	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state,
			Rectangle2D dataArea, PlotRenderingInfo info,
			XYPlot plot, ValueAxis domainAxis,
			ValueAxis rangeAxis,
			XYDataset dataset, int series, int item,
			CrosshairState crosshairState, int pass) {
		Curve c = (Curve) dataset;
		curve = c;
		ChartData xys = c.getRefAsIXYSeries();

		if (xys == null) {
			Logger.getLogger(this.getClass().getPackage().getName()).warning("CurveRenderer: xyseries is null for " + curve);
			return;
		}

		Paint paint = getSeriesPaint(0);
		Stroke curveStroke = getSeriesStroke(0);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
		g2.setStroke(curveStroke);
		g2.scale(1.0f,1.0f);
		g2.setPaint(paint);

		float xmin = (float) dataArea.getMinX();
		float xmax = (float) dataArea.getMaxX();

		double ypixel, ypixel_prev = Double.NaN;
		RectangleEdge domainEdge = getPlot().getDomainAxisEdge();
		RectangleEdge rangeEdge = getPlot().getRangeAxisEdge();

		Timeline t = null;
		if (domainAxis instanceof DateAxis && ((DateAxis) domainAxis).getTimeline() instanceof Timeline)
			t = (Timeline) (((DateAxis) domainAxis).getTimeline());

		double xval = domainAxis.java2DToValue(xmin, dataArea, domainEdge);
		double xval_last = domainAxis.java2DToValue(xmax, dataArea, domainEdge);
		// One step of xdelta is the domain span covered by one pixel, e.g. a 0..1000 axis drawn
		// across 500 pixels gives 2.0, so the loop below samples the series once per pixel column.
		double xdelta = (xval_last - xval) * 1 / (xmax - xmin); // the data resolution: 1 value per pixel
		double xval_start = xval;

		double ymin = rangeAxis.getLowerBound();
		double rymin =
				rangeAxis.valueToJava2D(ymin, dataArea, rangeEdge);
		double ymax = rangeAxis.getUpperBound();
		double rymax =
				rangeAxis.valueToJava2D(ymax, dataArea, rangeEdge);
		// Pixels per data unit; negative for a vertical range axis where Java2D y grows downward,
		// so ymax maps to the smaller pixel value.
		double yscale = (rymax - rymin) / (ymax - ymin);

		int simIndex = 0;
		Simulation sim = null;
		Project project = ChartUtilities.getProjectOf(c);
		if (project != null && !ProjectQueries.listSimulations(project).isEmpty()) {
			sim = (Simulation) ProjectQueries.listSimulations(project).get(0);
		}
		if (sim == null) {
			Logger.getLogger(this.getClass().getPackage().getName()).warning("CurveRenderer: no simulation for " + curve);
			return;
		}

		int pathsCount = 1;
		// In traces mode one path per simulation is drawn; the smaller hit radius keeps clicks
		// between closely spaced traces apart.
		if (chart != null && "mcTracesChartType".equals(chart.getType())) { // MonteCarlo traces
			pathsCount = sim.getMonteCarloAmount();
			hitRadius = 3;
		}
		// sim comes from the project's first simulation; without one, drawing returned above.
		simulationCount = sim.getMonteCarloAmount();

		paths = new GeneralPath[pathsCount];

		if ("none".equals(xys.getInterpolator())) {
			// points only
			double[] xs = xys.getXValues();
			// Indexed by data point and then by path index, sized for every simulation so hitTest
			// can loop up to simulationCount.
			pointBounds = new GeneralPath[xys.getLength()][sim.getMonteCarloAmount()];
			for (int i = 0; i < pathsCount; ++i) {
				simIndex = i;
				if (chart != null && "ordinaryChartType".equals(chart.getType())) {
					// ordinary CIM will only be plotted for the current simulation
					simIndex = sim.getMonteCarloIndex();
				}
				for (int s = 0; s < xys.getLength(); ++s) {
					xval = xs[s];
					double xpixel = domainAxis.valueToJava2D(xval, dataArea, domainEdge);
					// Maps the value to pixels relative to the axis lower bound plus a fixed 2
					// pixel offset; the same formula is used in the line loop so points and lines
					// sit at the same height.
					ypixel = rymin + xys.getValue(xval, simIndex) * yscale - yscale * ymin + 2;
					Line2D bar = new Line2D.Double(1.0 * xpixel, ypixel, 1.0 * xpixel, ypixel - 6.0);
					g2.draw(bar);
					Ellipse2D ell = new Ellipse2D.Double(xpixel - 3, ypixel - 6, 6.0, 6.0);
					g2.draw(ell);
					g2.scale(1.0f,1.0f);
					Rectangle2D bounds = ell.getBounds2D();
					// A NaN series value yields NaN bounds; such points get no hit shape and their
					// slot stays null, which hitTest skips.
					if (!Double.isNaN(bounds.getX()+bounds.getY())) {
						g2.draw(bounds);
						pointBounds[s][i] = new GeneralPath(bounds);
					}
				}
			}
			return;
		}

		for (int i = 0; i < pathsCount; ++i) {
			simIndex = i;
			if (chart != null && "ordinaryChartType".equals(chart.getType())) {
				// ordinary CIM will only be plotted for the current simulation
				simIndex = sim.getMonteCarloIndex();
			}
			GeneralPath path = new GeneralPath();
			// One sample per pixel column from the left edge of the data area; xval advances in
			// step by xdelta.
			for (float xi = xmin; xi < xmax; xi += 1.0f) {
				ypixel = rymin + xys.getValue(xval, simIndex) * yscale - yscale * ymin + 2;
				if (dataArea.contains(xi, ypixel)) {
					// A new subpath starts after a point outside the data area or at the very
					// first sample, so gaps and clipped stretches are not bridged by a line.
					if (Double.isNaN(ypixel_prev) || !dataArea.contains(xi - 1, ypixel_prev)) {
						path.moveTo(1.0f * xi, 1.0f * (float) ypixel);
					} else {
						path.lineTo(1.0f * xi, 1.0f * (float) ypixel);
					}
				}
				ypixel_prev = ypixel;
				// skip domain values that the timeline excludes
				if (t != null && !t.containsDomainValue((long) (xval + xdelta))) {
					xval = t.getNextValidValue((long) (xval + xdelta));
				} else {
					xval += xdelta;
				}
			}
			g2.draw(path);
			// Kept for hitTest, which only sees the paths of the most recent drawItem call.
			paths[i] = path;
			g2.scale(1.0f,1.0f);
			// Restored so the next simulation's path samples the same domain range.
			xval = xval_start;
		}
	}

	/**
	 * Find out if the user clicked on a curve.
	 *
	 * How it works: within drawItem(), a GeneralPath is created for each curve.
	 * In case the user clicked the mouse we can now see whether these path intersects
	 * the user click.
	 *
	 * @param x the x coordinate of the click
	 * @param y the y coordinate of the click
	 * @return The index of the hit curve, or -1 if no hit occurred
	 */
	public int hitTest(int x, int y) {
		if (paths == null || curve == null) {
			return -1;
		}
		if ("none".equals(curve.getRefAsIXYSeries().getInterpolator())) {
			// points only
			for (int i = 0; i < pointBounds.length; ++i) {
				for (int t = 0; t < simulationCount; ++t) {
					if (pointBounds[i][t] != null) {
						if (pointBounds[i][t].intersects(x, y, 6, 6)) {
							logger.log(Level.FINE, "CurveRenderer.hitsCurveAt(), index =  " + i);
							// Returns the path (simulation) index, not the point index that is
							// logged.
							return t;
						}
					}
				}
			}
			return -1;
		}

		for (int i = 0; i < paths.length; ++i) {
			GeneralPath gp = paths[i];

			/* test the path segment by segment against the pick rectangle */

			// segment end point coordinates
			double[] cs = new double[2];

			// The pick square is 2*hitRadius wide centred on the click, e.g. 10x10 pixels with the
			// default radius of 5.
			Rectangle pickRect = new Rectangle(x - hitRadius, y - hitRadius, 2 * hitRadius, 2 * hitRadius);

			Line2D.Double currLine = new Line2D.Double();
			AffineTransform at = new AffineTransform();
			PathIterator pathit = gp.getPathIterator(at);

			while (!pathit.isDone()) {
				int pathSegType = pathit.currentSegment(cs);
				// Each segment runs from the previous end point to the current one; the first
				// segment starts at the origin but is always a move and so never tested.
				currLine.setLine(currLine.x2, currLine.y2, cs[0], cs[1]);
				// a move starts a new subpath; the jump to it is not drawn
				if (pathSegType != PathIterator.SEG_MOVETO && currLine.intersects(pickRect)) {
					logger.log(Level.FINE, "CurveRenderer.hitsCurveAt(), index =  " + i);
					return i;
				}
				pathit.next();
			}
		}

		return -1;
	}

}
