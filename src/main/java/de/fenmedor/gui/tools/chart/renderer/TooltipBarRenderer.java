/*
 * Records each bar's x interval and top y as it is drawn, so that a later findTooltip call can map
 * a point back to a bar and describe it. initialise empties the record list, drawItem appends one
 * entry per bar before delegating the painting, and findTooltip scans the entries in drawing
 * order. The lookup only reflects the most recent drawing.
 */
package de.fenmedor.gui.tools.chart.renderer;

import de.fenmedor.util.math.MathUtil;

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

public class TooltipBarRenderer extends XYBarRenderer {

	/**
	 * Never assigned here, so findTooltip returns null when nothing matches.
	 */
	private String defaultTooltip = null;

	/** All passed boxes */
	private List drawnItems = new ArrayList();

	public TooltipBarRenderer() {
		super();
	}


	public XYItemRendererState initialise(Graphics2D g2, Rectangle2D dataArea, XYPlot plot, XYDataset dataset, PlotRenderingInfo info) {
		// Clearing here keeps bars from an earlier drawing out of the lookup.
		drawnItems.clear();
		return super.initialise(g2, dataArea, plot, dataset, info);
	}


	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass) {

		// Slots hold start x, end x and end y, in the order findTooltip reads them back.
		Double[] range = new Double[3];
		// Assumes the dataset is an IntervalXYDataset.
		double start = ((IntervalXYDataset)dataset).getStartXValue(series,item);
		double end = ((IntervalXYDataset)dataset).getEndXValue(series,item);
		range[0] = start;
		range[1] = end;
		range[2] = ((IntervalXYDataset)dataset).getEndYValue(series,item);
		drawnItems.add(range);

		super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
	}


	/**
	 * x and y are in data units and are compared with the stored values, and the first bar in
	 * drawing order wins. Example: for a bar from 0 to 10 with top 4, (5, 3) matches, while (10,
	 * 3) and (5, 4) do not.
	 */
	public String findTooltip(double x, double y) {
		for (int i=0; i<drawnItems.size(); i++) {
			Double[] range = (Double[])drawnItems.get(i);
			double start = range[0].doubleValue();
			double end = range[1].doubleValue();
			double yPosition = range[2].doubleValue();
			// End x is exclusive, so adjacent bars never both match; only bars above zero can
			// match.
			if (x >= start && x<end && y<yPosition && y>= 0) {
                // Bounds are rounded to 5 significant digits.
                return "x:"+MathUtil.roundToSignificant(start,5)+" - "+MathUtil.roundToSignificant(end,5)+"; y:"+MathUtil.roundToSignificant(yPosition,5);
			}
		}
		return defaultTooltip;
	}

}
