/*
 * Replaces the XYPlot's background drawing with a call to a pluggable painter, which gets the
 * graphics, the background area and the plot itself.
 */
package de.fenmedor.gui.tools.impact.support;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * JFreeChart plot that uses a BackgroundPainter to paint a custom background.
 */
public class BackgroundPaintingPlot extends XYPlot {
	private BackgroundPainter backgroundPainter;

	public BackgroundPaintingPlot( XYDataset dataset, ValueAxis domain, ValueAxis range, XYItemRenderer renderer ) {
		super(dataset, domain, range, renderer);
	}

	public void setBackgroundPainter( BackgroundPainter backgroundPainter ) {
		this.backgroundPainter = backgroundPainter;
	}

	/**
	 * Overrides XYPlot's background drawing without calling super, so only the painter draws the
	 * background.
	 */
	public void drawBackground( Graphics2D graphics2D, Rectangle2D rectangle2D ) {
		// setBackgroundPainter must be called before the first draw, since the painter field is
		// dereferenced here.
		backgroundPainter.paint( graphics2D, rectangle2D, this );
	}
}
