/*
 * Bar renderer that records each drawn bar's x interval and top y, so that getTooltip can name the
 * bar under a point given in data values. initialise empties the record at the start of every
 * paint. drawItem adds one entry per item before delegating to XYBarRenderer. getTooltip scans the
 * entries in drawing order and returns the first hit, or the fallback text.
 */
package de.fenmedor.gui.tools.chart.renderer;

import de.fenmedor.util.math.ArrowMath;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;

/**
 * Balken-Renderer, der sich die gezeichneten Intervalle merkt, um fuer einen
 * Punkt ueber einem Balken einen Tooltip liefern zu koennen.
 */
public class BarTooltipRenderer extends XYBarRenderer {

	/**
	 * Set to null in the constructor and not changed in this class, so a point over no bar yields
	 * null.
	 */
	private String fallbackText;
	/**
	 * Holds Double[3] arrays of start x, end x and end y, in the order the bars were drawn.
	 */
	private List intervals;

	public BarTooltipRenderer() {
		super();
		this.fallbackText = null;
		this.intervals = new ArrayList();
	}

	@Override
	public XYItemRendererState initialise(Graphics2D g2, Rectangle2D dataArea, XYPlot plot, XYDataset dataset,
			PlotRenderingInfo info) {
		intervals.clear();
		return super.initialise(g2, dataArea, plot, dataset, info);
	}

	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
			ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState,
			int pass) {
		// Holds start x, end x and end y of the bar; the list is cleared when a new paint starts.
		Double[] interval = new Double[3];
		// The casts require an IntervalXYDataset; any other dataset throws ClassCastException
		// here.
		double xStart = ((IntervalXYDataset) dataset).getStartXValue(series, item);
		double xEnd = ((IntervalXYDataset) dataset).getEndXValue(series, item);
		interval[0] = xStart;
		interval[1] = xEnd;
		interval[2] = ((IntervalXYDataset) dataset).getEndYValue(series, item);
		intervals.add(interval);
		super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
	}

	public String getTooltip(double x, double y) {
		// Over the bar?
		for (int i = 0; i < intervals.size(); i++) {
			Double[] intervall = (Double[]) intervals.get(i);
			double xStart = intervall[0];
			double xEnd = intervall[1];
			double yValue = intervall[2];
			// x is checked against [start, end) and y against [0, top). A bar from 1 to 2 with top
			// 5 matches (1.5, 3) but not (2, 3). A bar whose top is 0 or below never matches.
			if (x >= xStart && x < xEnd && y < yValue && y >= 0) {
				return "x:" + ArrowMath.format(xStart, 5) + " - " + ArrowMath.format(xEnd, 5) + "; y:"
						+ ArrowMath.format(yValue, 5);
			}
		}
		return fallbackText;
	}

}
