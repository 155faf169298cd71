/*
 * A JFreeChart XYPlot whose background is drawn entirely by a pluggable QuadrantPainter, which
 * receives the plot itself so it can read its axes.
 */
package de.fenmedor.gui.tools.impact.support;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

public class BackgroundXYPlot extends XYPlot
{

    private QuadrantPainter backgroundPainter;
    
    public BackgroundXYPlot(final XYDataset dataset, final ValueAxis domainAxis, final ValueAxis rangeAxis, final XYItemRenderer renderer)
    {
       super(dataset, domainAxis, rangeAxis, renderer);

    }

    public void setBackgroundPainter(final QuadrantPainter painter)
    {
        backgroundPainter = painter;
    }

    @Override
    public void drawBackground(final Graphics2D g2, final Rectangle2D area)
    {
        // Replaces the default background fill completely; setBackgroundPainter must be called
        // before the plot is first drawn.
        backgroundPainter.drawBackground(g2, area, this);
    }
}
