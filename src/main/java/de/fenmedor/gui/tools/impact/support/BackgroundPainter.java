package de.fenmedor.gui.tools.impact.support;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.XYPlot;

/**
 * Interface for components which are able to paint a background in plots.
 */
public interface BackgroundPainter {

  /**
   * Paint the area between the axes of a plot.
   * @param g2 the Graphics2D used for painting
   * @param dataArea the plot area (inside the axes)
   * @param plot the plot
   */
  public void paint(Graphics2D g2, Rectangle2D dataArea, XYPlot plot);
  
}
