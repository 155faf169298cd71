/*
 * Contract for painting a plot's background into its data area, given the plot and graphics.
 */
package de.fenmedor.gui.tools.impact.support;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.XYPlot;

public interface QuadrantPainter
{
  void drawBackground(Graphics2D g2, Rectangle2D dataArea, XYPlot plot);
}
