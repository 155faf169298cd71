/*
 * Draws a curve by sampling its chart data directly rather than plotting dataset items, and keeps
 * the drawn shapes so that a mouse position can later be mapped to a trace. drawItem casts the
 * dataset to a Curve and reads the first simulation of its project. It then either marks each x
 * value (interpolator "none") or traces a polyline one pixel column at a time. The mcTraces chart
 * type draws one trace per Monte Carlo run. hitTest reads the curve, paths, pointPaths and
 * monteCarloCount left by the last drawItem, and returns -1 until a draw with a simulation has
 * run.
 */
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

public class CurveRenderer2 extends StandardXYItemRenderer implements
		HitTestable {

	private Logger logger = Logger.getLogger(getClass().getPackage().getName()); 

	/**
	 * Half the side, in pixels, of the square hit box used for interpolated paths; lowered to 3
	 * once an mcTraces chart is drawn.
	 */
	private int hitRadius = 5;

	private Chart chart;
	/**
	 * The chart type picks the trace count and the Monte Carlo component read; with a null chart,
	 * one trace reads component 0.
	 */
	public void setChart(Chart chart) {
		this.chart = chart;
	}

	// last drawn curve, used for hit tests
	private Curve curve;

	private int monteCarloCount = 1;
	/**
	 * One path per drawn trace; the array index is the value hitTest returns.
	 */
	private GeneralPath[] paths;
	/**
	 * Marker bounds indexed [item][trace], filled only when the interpolator is "none".
	 */
	private GeneralPath[][] pointPaths;

	public CurveRenderer2() {
		Logger.getLogger(getClass().getPackage().getName()).finest("creating CurveRenderer()");
	}

	public CurveRenderer2(int type) {
		super(type);
		Logger.getLogger(getClass().getPackage().getName()).finest("creating CurveRenderer(" + type + ")");
	}

	public CurveRenderer2(int type, XYToolTipGenerator ttg) {
		super(type, ttg);
		Logger.getLogger(getClass().getPackage().getName()).finest("creating CurveRenderer(" + type + ", ...)");
	}

	public CurveRenderer2(int type, XYToolTipGenerator ttg, XYURLGenerator ug) {
		super(type, ttg, ug);
		Logger.getLogger(getClass().getPackage().getName()).finest("creating CurveRenderer(" + type + ", ...)");
	}

	/**
	 * The series and item arguments are not read: each call redraws the whole curve.
	 */
	public void drawItem(Graphics2D g2, XYItemRendererState state,
                         Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
                         ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset,
                         int series, int item, CrosshairState crosshairState, int pass) {

		// The dataset must be a Curve, or this cast throws.
		curve = (Curve)dataset;
        ChartData xyseries = curve.getRefAsIXYSeries();
        if (xyseries == null) {
            Logger.getLogger(getClass().getPackage().getName()).warning("CurveRenderer: xyseries is null for " + curve);
            return;
        }
		// style of this series

		Paint paint = getSeriesPaint(0);
		Stroke stroke = getSeriesStroke(0);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_SPEED);

		g2.setStroke(stroke);

		g2.scale(1.0, 1.0);
		g2.setPaint(paint);

		// we get the corners of the plot container
		float xmin = (float) dataArea.getMinX();
		float xmax = (float) dataArea.getMaxX();

		// NaN marks that no earlier sample exists, so the first point in range starts a new
		// subpath.
		double previousY = Double.NaN;

		RectangleEdge domainAxisEdge = getPlot().getDomainAxisEdge();
		RectangleEdge rangeAxisEdge = getPlot().getRangeAxisEdge();

        // if the domain axis is a DateAxis with a model timeline,
        // values outside the timeline are skipped while iterating
        Timeline timeline = null;
        if (domainAxis instanceof DateAxis) {
            org.jfree.chart.axis.Timeline t = ((DateAxis) domainAxis).getTimeline();
            if (t instanceof Timeline) {
                timeline = (Timeline) t;
            }
        }

		// beginning of domain
		double xvalmin = domainAxis.java2DToValue(xmin, dataArea, domainAxisEdge);
		double xvalmax = domainAxis.java2DToValue(xmax, dataArea, domainAxisEdge);
		
		// Data units per pixel column; for example, 500 pixels showing 0 to 1000 give a step of
		// 2.0.
		double xstep = 1.0 * (xvalmax - xvalmin) / (xmax - xmin);
		double xval = xvalmin;

		double ymin = rangeAxis.getLowerBound();
        double ybmin = rangeAxis.valueToJava2D(ymin, dataArea, rangeAxisEdge);

		double ymax = rangeAxis.getUpperBound();
        double ybmax = rangeAxis.valueToJava2D(ymax, dataArea, rangeAxisEdge);

		// Negative for the usual bottom-up range axis: 0 to 10 drawn from y 400 up to y 100 gives
		// (100 - 400) / 10 = -30 pixels per unit.
		double pixPerValue = (ybmax - ybmin) / (ymax - ymin);
		
        Simulation sim = null;
        Project project = ChartUtilities.getProjectOf(curve); 
        if(project != null && !ProjectQueries.listSimulations(project).isEmpty()) {
			// Only the first simulation of the project is used. With no project or no
			// simulation, sim stays null and the curve is not drawn.
			sim = (Simulation)ProjectQueries.listSimulations(project).get(0);
        }
        if (sim == null) {
            Logger.getLogger(getClass().getPackage().getName()).warning("CurveRenderer: no simulation for " + curve);
            this.paths = null;
            return;
        }
        
        // Chart types other than mcTraces draw a single trace.
        int nTraces = 1;
        if(chart != null && "mcTracesChartType".equals(chart.getType())) {
        	nTraces = sim.getMonteCarloAmount();
        	hitRadius = 3;
        }
        // Kept so hitTest scans the same number of trace columns that pointPaths was sized
        // with.
        monteCarloCount = sim.getMonteCarloAmount();
        this.paths = new GeneralPath[nTraces];
        
        if("none".equals(xyseries.getInterpolator())) {
        	
        	double[] xvals = xyseries.getXValues();
        	// Sized by the Monte Carlo amount rather than nTraces, so in ordinary charts only
        	// column 0 is filled and the rest stay null, which hitTest skips.
        	pointPaths = new GeneralPath[xyseries.getLength()][sim.getMonteCarloAmount()];
        	for (int mc = 0; mc < nTraces; mc++) {
        		int mcComp = mc;
        		if(chart != null && "ordinaryChartType".equals(chart.getType())) { 
        			// In an ordinary chart the single trace shows the simulation's current Monte
        			// Carlo run instead of run 0.
        			mcComp = sim.getMonteCarloIndex();
        		}
        		for (int i = 0; i < xyseries.getLength(); i++) {
        			double xcoord = xvals[i];
        			final double x = domainAxis.valueToJava2D(xcoord, dataArea, domainAxisEdge);
        			// Maps v to ybmin + (v - ymin) * pixPerValue, plus 2 pixels; with the -30
        			// example and ymin 0, v = 5 gives 400 - 150 + 2 = 252.
        			final double y = ybmin + xyseries.getValue(xcoord, mcComp) * pixPerValue - pixPerValue * ymin + 2.0;
        			// Each marker is a 6-pixel vertical tick plus a 6-pixel circle whose bottom
        			// sits on y, then the circle's bounding square.
        			g2.draw(new Line2D.Double(x * 1.0, y, x * 1.0, y - 6.0));
        			final double side = 6.0;
        			Ellipse2D.Double pt = new Ellipse2D.Double(x - side/2.0, y - side, side, side);
        			g2.draw(pt);
        			g2.scale(1.0, 1.0);
        			Rectangle2D ptRect = pt.getBounds2D();
        			// A NaN value yields NaN bounds, so no marker is stored and hitTest cannot hit
        			// that point.
        			if (!Double.isNaN(ptRect.getX() + ptRect.getY())) {
        				g2.draw(ptRect);
        				pointPaths[i][mc] = new GeneralPath(ptRect);
        			}
        		} 
        	}
        	
        } else {
            for (int mc = 0; mc < nTraces; mc++) {
            	int mcComp = mc;
            	if(chart != null && "ordinaryChartType".equals(chart.getType())) { 
            		mcComp = sim.getMonteCarloIndex();
            	}

            	GeneralPath pth = new GeneralPath();
            	// One sample per pixel column, from xmin up to but not including xmax; xval is the
            	// data value of column x.
            	for (float x = xmin; x < xmax; x += 1.0f) {

            		double y = ybmin + xyseries.getValue(xval, mcComp) * pixPerValue - pixPerValue * ymin + 2.0;

            		if (dataArea.contains(x, y)) {
            			// A new subpath begins at the first sample and after any sample that fell
            			// outside the data area, so clipped stretches leave gaps instead of
            			// joining lines.
            			if (Double.isNaN(previousY) || !dataArea.contains(x - 1.0f, previousY)) {
            				pth.moveTo(x * 1.0f, (float)y * 1.0f);
            			} else {
            				pth.lineTo(x * 1.0f, (float)y * 1.0f);
            			}
            		}
            		
            		// A step that lands outside the model timeline jumps to the next valid value,
            		// so excluded spans take up no pixel columns.
            		if (timeline != null
            				&& !timeline.containsDomainValue((long) (xval + xstep))) {
            			xval = timeline.getNextValidValue((long)(xval + xstep));
            		} else {
            			xval += xstep;
            		}

            		previousY = y;
            	}

            	g2.draw(pth);
            	paths[mc] = pth;
            	g2.scale(1.0, 1.0);
            	// Restarts the domain sweep for the next trace.
            	xval = xvalmin;
            }
        }
	}

	public int hitTest(int x, int y) {
		if (paths == null) {
			return -1;
		}
		if (curve == null) {
			return -1;
		}
		// In marker mode, the result is the trace column of the first marker meeting a 6 by 6 box
		// whose top-left corner is the mouse point.
		if("none".equals(curve.getRefAsIXYSeries().getInterpolator())) {
			for (int i = 0; i < pointPaths.length; i++) {
				for (int j = 0; j < monteCarloCount; j++) {
					if(pointPaths[i][j] != null && pointPaths[i][j].intersects(x,y,6,6) ) {
						logger.log(Level.FINE,"CurveRenderer.hitsCurveAt(), index =  " + i);
						return j;
					}
				}
			}
			
		} else {
			// Traces are scanned in order, so where they overlap the lowest index wins.
			for (int i = 0; i < paths.length; i++) {
				GeneralPath gp = paths[i];
				double[] points = new double[2];
				Rectangle pr = new Rectangle(x - hitRadius, y - hitRadius,
						2 * hitRadius, 2 * hitRadius);
				Line2D.Double segment = new Line2D.Double();
				for (PathIterator pi = gp.getPathIterator(new AffineTransform()); !pi
				.isDone();) {
					int type = pi.currentSegment(points);
					// Each line segment runs from the previous endpoint to the current one; move-to
					// points only set the start of the next segment.
					segment.setLine(segment.getX2(), segment.getY2(), points[0],	points[1]);
					// The first segment starts at the line's default (0, 0) but is a move-to, so
					// it is never tested.
					if (type == PathIterator.SEG_LINETO && segment.intersects(pr)) {
						logger.log(Level.FINE,"CurveRenderer.hitsCurveAt(), index =  " + i);
						return i;
					}
					pi.next();
				}
			}
		}
		return -1;
	}

}
