/*
 * Draws one curve of a stacked chart as vertical strokes, one per pixel column. Each stroke runs
 * from the summed values of all datasets with a lower index up to that sum plus this curve's
 * value, so the curves sit on top of each other. Values are sampled by stepping the domain value
 * one pixel at a time across the data area, skipping gaps of a custom Timeline. The path is kept
 * in curvePath, so hitTest checks the mouse against the most recent drawing. All values are read
 * with the Monte Carlo run of the first simulation of the project.
 */
package de.fenmedor.gui.tools.chart.renderer;

import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Timeline;
import de.fenmedor.model.util.ProjectQueries;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

public class StackedCurveRenderer extends StandardXYItemRenderer implements HitTestable {

	private final int lineWidth = 1;

	/**
	 * Half the side of the square around the mouse point that hitTest uses; 5 gives a 10-by-10
	 * pixel square.
	 */
	private final int hitRadius = 5;

	private Logger logger = Logger.getLogger(getClass().getPackage().getName());

	/**
	 * Written by drawItem and read by hitTest, so hit tests reflect the last drawn call only.
	 */
	private GeneralPath curvePath = new GeneralPath();

	public StackedCurveRenderer() {
		super();

        Logger.getLogger(getClass().getPackage().getName()).finest("creating CurveRenderer()");
      }

      /**
       * Creates a new renderer.
       *
       * @param type the renderer type passed to {@link StandardXYItemRenderer}
       */
      public StackedCurveRenderer(int type) {
          super(type);
        Logger.getLogger(getClass().getPackage().getName()).finest("creating CurveRenderer("+type+")");
      }

      /**
       * Constructs a new renderer.
       *
       * @param type the renderer type passed to {@link StandardXYItemRenderer}
       * @param toolTipGenerator the tool tip generator (<code>null</code> permitted).
       * @param urlGenerator the URL generator (<code>null</code> permitted).
       */
      public StackedCurveRenderer(int type,
                                    XYToolTipGenerator toolTipGenerator,
                                    XYURLGenerator urlGenerator) {

          super(type, toolTipGenerator, urlGenerator);
        Logger.getLogger(getClass().getPackage().getName()).finest("creating CurveRenderer("+type+", ...)");
      }

    /**
	 * TODO optimieren
	 */
    public void drawItem(java.awt.Graphics2D g2, org.jfree.chart.renderer.xy.XYItemRendererState state, java.awt.geom.Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, org.jfree.chart.axis.ValueAxis
            domainAxis, org.jfree.chart.axis.ValueAxis rangeAxis, XYDataset data, int series, int item, org.jfree.chart.plot.CrosshairState crosshairState, int pass) {

    	// Any dataset given to this renderer must be a Curve, or the cast fails.
    	Curve curve = (Curve) data;

        ChartData xyseries = curve.getRefAsIXYSeries();

	    // Returning here leaves curvePath as it was after the previous call, because the reset
	    // happens further down.
	    if (xyseries == null) {
	    	Logger.getLogger(getClass().getPackage().getName()).warning("CurveRenderer: xyseries is null for "+curve);
			return;
		}

        Paint seriesPaint = getSeriesPaint(0);
        Stroke itemStroke = getSeriesStroke(0);          // superclass holds item stroke for us lazy people  ;-)

          g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
          g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
          g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);

        g2.setStroke(itemStroke);
        g2.scale(1,1);
        g2.setPaint(seriesPaint);

        // Pixel bounds of the data area; the loop below takes one column per pixel between them.
        float muchSmaller = (float)(dataArea.getMinX());
        float muchBigger = (float)(dataArea.getMaxX());



        // The path is rebuilt from scratch on every call.
        double previousY = Double.NaN;
        curvePath.reset();
        RectangleEdge axisHorizontal = getPlot().getDomainAxisEdge();
        RectangleEdge axisVertical = getPlot().getRangeAxisEdge();

        Timeline timeline = null;
        if (domainAxis instanceof DateAxis && ((DateAxis)domainAxis).getTimeline() instanceof Timeline) {
            timeline = (Timeline) ((DateAxis)domainAxis).getTimeline();
        }
	    double x_value = domainAxis.java2DToValue(muchSmaller,dataArea,axisHorizontal);
	    double end_x_value = domainAxis.java2DToValue(muchBigger,dataArea,axisHorizontal);
        // w is the number of domain units per pixel. For example, 100 pixels showing 0..50 give
        // w=0.5.
        double w = (end_x_value-x_value) * 1 / (muchBigger - muchSmaller);
        double lowerBound = rangeAxis.getLowerBound();
        double py = rangeAxis.valueToJava2D(lowerBound, dataArea, axisVertical);
        double upperBound = rangeAxis.getUpperBound();
        // dy is the number of pixels per range unit, so a value v maps to py+(v-lowerBound)*dy.
        // For example, with range 0..100 drawn between pixel 250 at the bottom and pixel 50 at the
        // top, py=250 and dy=-2, so v=30 lands at 190.
        double dy = (rangeAxis.valueToJava2D(upperBound, dataArea, axisVertical) - py)
                / (upperBound - lowerBound);

        int monteCarloIndex=0;
	    List simulations = ProjectQueries.listSimulations(ChartUtilities.getProjectOf(curve));
	    // The first simulation supplies the Monte Carlo run; with none, run 0 is used.
	    if (!simulations.isEmpty()) {
	        monteCarloIndex = ((Simulation)simulations.get(0)).getMonteCarloIndex();
	    }

	    for (float x=muchSmaller; x<muchBigger; x+=1) {

          // Sum of the lower datasets at this domain value; it is recomputed for every column.
          double previousHeight = getPreviousHeight(plot, series, x_value);

          double value = xyseries.getValue(x_value, monteCarloIndex) + previousHeight;

          // yPivot is the top of the stack below, where this curve's stroke starts.
          double yPivot = py + previousHeight * dy - (dy*lowerBound);
          double y = py + value * dy - (dy*lowerBound);

          if (dataArea.contains(x,y)) {
	            // A stroke is drawn only when the previous column was also inside the area, so the
	            // first column after entering the area only moves the pen.
	            if (!Double.isNaN(previousY) && dataArea.contains(x-1,previousY)) {
	                curvePath.moveTo(x*1, (float) yPivot*1);   // draw line from previous series value to current series value in order to draw the "stack"
	                curvePath.lineTo(x*1,(float) y*1);
	            } else {
	                curvePath.moveTo(x*1, (float) y*1);
	            }
	        }

            // Gaps excluded by the Timeline are jumped over to the next valid value. The long cast
            // truncates fractional domain values.
            if (timeline != null && !timeline.containsDomainValue((long)(x_value+w))) {
                x_value = timeline.getNextValidValue((long)(x_value+w));
            } else {
                x_value += w;
            }
	        previousY = y;
	    }
        // Unlike the pivot stroke positions, drawing is not clipped; strokes whose end lies
        // outside dataArea were already left out of the path.
        g2.draw(curvePath);

	    g2.scale(1, 1);
	}


	/**
	 * Returns 0 when any line segment of the last drawn path passes through the square around the
	 * mouse, and -1 otherwise. For example, a mouse at (100,100) tests the square from (95,95) to
	 * (105,105).
	 */
	public int hitTest(int mouseX, int mouseY) {
		double[] c = new double[2];

		Rectangle mouseRect = new Rectangle(mouseX-hitRadius, mouseY-hitRadius, 2*hitRadius, 2*hitRadius);

		PathIterator iterator = curvePath.getPathIterator(new AffineTransform());

		// Starts at the origin; the first path entry is a move-to, so its segment from the origin
		// is never tested.
		Line2D.Double last = new Line2D.Double();
		while (!iterator.isDone()) {
			int type = iterator.currentSegment(c);

			// Each line segment joins the previous path point to the current one; move-to points
			// only set the start of the next segment.
			last.setLine(last.x2, last.y2, c[0], c[1]);
			// Only line-to segments count, so a gap left by a move-to between columns is never a
			// hit.
			if (type == PathIterator.SEG_LINETO && last.intersects(mouseRect)) {
				return 0;
			}
			iterator.next();
		}

		return -1;
	}

    /**
     * Sums the values at x of datasets 0 up to series-1, so series 0 gives 0.0. A null dataset is
     * logged as severe and skipped, and a curve with no referenced series adds nothing.
     */
    protected double getPreviousHeight(XYPlot plot, int series, double x) {

      double result = 0.0;
      // Dataset 0 must be a Curve, because its project picks the Monte Carlo run for all the sums.
      Curve curve = (Curve) plot.getDataset(0);

      int monteCarloIndex=0;
      List simulations = ProjectQueries.listSimulations(ChartUtilities.getProjectOf(curve));
      // Every dataset is read with the Monte Carlo run of the first simulation of dataset 0's
      // project; with none, run 0 is used.
      if (!simulations.isEmpty()) {
          monteCarloIndex = ((Simulation)simulations.get(0)).getMonteCarloIndex();
      }

      // Every dataset below the current index is cast to Curve, so each lower dataset must be a
      // Curve.
      for (int i = 0; i < series; i++) {
        Curve dataset = (Curve) plot.getDataset(i);

        if(dataset != null) {
            ChartData ref = dataset.getRefAsIXYSeries();
            if (ref != null) {
                result += ref.getValue(x, monteCarloIndex);
            }
        }
        else {
           logger.log(Level.SEVERE, I18N.get("Errors").getString("StackedAreaRenderer.getPreviousHeight_noCurveFound_{0}",plot));
        }
      }
      return result;
    }




}
