package de.fenmedor.gui.tools.chart.renderer;

import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.chart.data.ChartData;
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
import java.util.logging.Logger;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * This renderer uses a GeneralPath internally to render a timeline_line
 * series.
 */
public class CurveRenderer extends StandardXYItemRenderer implements HitTestable {

	private final boolean clipToBounds = false;

	private final int lineWidth = 1;

	private final int hitRadius = 5;

	private GeneralPath curvePath = new GeneralPath();

	public CurveRenderer() {
		super();

        Logger.getLogger(getClass().getPackage().getName()).finest("creating CurveRenderer()");
      }

      /**
       * Creates a new renderer.
       *
       * @param type the renderer type passed to {@link StandardXYItemRenderer}
       */
      public CurveRenderer(int type) {
          super(type);
        Logger.getLogger(getClass().getPackage().getName()).finest("creating CurveRenderer("+type+")");
      }

      /**
       * Constructs a new renderer.
       *
       * @param type the renderer type passed to {@link StandardXYItemRenderer}
       * @param toolTipGenerator the tool tip generator (<code>null</code>
       *                     permitted).
       */
      public CurveRenderer(int type,
              XYToolTipGenerator toolTipGenerator) {

          super(type, toolTipGenerator);
        Logger.getLogger(getClass().getPackage().getName()).finest("creating CurveRenderer("+type+", ...)");
      }

      /**
       * Constructs a new renderer.
       *
       * @param type the renderer type passed to {@link StandardXYItemRenderer}
       * @param toolTipGenerator the tool tip generator (<code>null</code>
       *                         permitted).
       * @param urlGenerator the URL generator (<code>null</code> permitted).
       */
      public CurveRenderer(int type,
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

    	// Assumes the dataset is a Curve; any other dataset throws ClassCastException.
    	Curve curve = (Curve) data;

        ChartData xyseries = curve.getRefAsIXYSeries();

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

        // Pixel bounds of the plot; the loop below samples one value per pixel column.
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
        // Data units per pixel, e.g. 0..100 over 200 px gives w = 0.5.
        double w = (end_x_value-x_value)  / (muchBigger - muchSmaller) * 1;
        double lowerBound = rangeAxis.getLowerBound();
        double py = rangeAxis.valueToJava2D(lowerBound, dataArea, axisVertical);
        double upperBound = rangeAxis.getUpperBound();
        double dy = (rangeAxis.valueToJava2D(upperBound, dataArea, axisVertical) - py)
                / (upperBound - lowerBound);
        // Pixel y of value zero; this is where the fill strokes start.
        float py0 = (float) (py - (dy*lowerBound)) * 1;

          int monteCarloIndex=0;
          List simulations = ProjectQueries.listSimulations(ChartUtilities.getProjectOf(curve));
          // The first simulation of the project supplies the Monte Carlo run; with none, run 0 is
          // used.
          if (!simulations.isEmpty()) {
              monteCarloIndex = ((Simulation)simulations.get(0)).getMonteCarloIndex();
          }

	    // Pixel x and data x_value move together, one pixel and one w per step.
	    for (float x=muchSmaller; x<muchBigger; x+=1) {
	        // Maps the value to pixel y using the pixel scale dy from lowerBound.
	        double y = py + xyseries.getValue(x_value, monteCarloIndex) * dy - (dy*lowerBound);

	        if (dataArea.contains(x,y)) {
	            // A fill stroke is drawn only when the previous column was inside too; otherwise
	            // the path only moves, so gaps stay empty.
	            if (!Double.isNaN(previousY) && dataArea.contains(x-1,previousY)) {
	                curvePath.moveTo(x*1, py0);   // vertical line from the axis base up to the value, filling below the curve
	                curvePath.lineTo(x*1,(float) y*1);
	            } else {
	                curvePath.moveTo(x*1, (float) y*1);
	            }
	        }

            // On a timeline with excluded ranges, the next x jumps to the next valid domain value.
            if (timeline != null && !timeline.containsDomainValue((long)(x_value+w))) {
                x_value = timeline.getNextValidValue((long)(x_value+w));
            } else {
                x_value += w;
            }
	        // Set even when the point was outside, so the next column knows to skip its stroke.
	        previousY = y;
	    }

	    if (clipToBounds) {
	    	g2.setClip(dataArea);
	    }
        g2.draw(curvePath);

    	if (clipToBounds) {
    		g2.setClip(null);
    	}
	    g2.scale(1, 1);
	}


	/**
	 * Tests the path from the last draw; 0 means hit, 1 means miss.
	 */
	public int hitTest(int mouseX, int mouseY) {
		double[] c = new double[2];

		Rectangle mouseRect = new Rectangle(mouseX-hitRadius, mouseY-hitRadius, 2*hitRadius, 2*hitRadius);

		PathIterator iterator = curvePath.getPathIterator(new AffineTransform());

		Line2D.Double last = new Line2D.Double();
		while (!iterator.isDone()) {
			int type = iterator.currentSegment(c);

			// Each line segment joins the previous path point to the current one; move-to points
			// only set the start of the next segment.
			last.setLine(last.x2, last.y2, c[0], c[1]);
			if (type == PathIterator.SEG_LINETO && last.intersects(mouseRect)) {
				return 0;
			}
			iterator.next();
		}

		return 1;
	}


}
