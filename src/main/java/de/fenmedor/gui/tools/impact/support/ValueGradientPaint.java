/*
 * A java.awt.Paint that colours each pixel by a value computed from the plot's domain and range
 * coordinates at that pixel. It only stores the value limits, the two end colours, the plot and
 * the owning painter. Each paint operation gets a fresh ValueGradientPaintContext built from
 * these, which does the per-pixel work.
 */
package de.fenmedor.gui.tools.impact.support;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

import org.jfree.chart.plot.XYPlot;

class ValueGradientPaint implements Paint {

  private double minValue, maxValue;

  private Color negativeColor, positiveColor;

  private XYPlot plot;

  final ValueGradientPainter painter;

  public ValueGradientPaint(ValueGradientPainter vgp, double minValue, double maxValue,
      Color negativeColor, Color positiveColor, XYPlot plot) {
    super();
    this.painter = vgp;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.negativeColor = negativeColor;
    this.positiveColor = positiveColor;
    this.plot = plot;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.awt.Paint#createContext(java.awt.image.ColorModel, java.awt.Rectangle,
   * java.awt.geom.Rectangle2D, java.awt.geom.AffineTransform, java.awt.RenderingHints)
   */
  public PaintContext createContext(ColorModel arg0, Rectangle arg1, Rectangle2D arg2,
      AffineTransform arg3, RenderingHints arg4) {
    // The device bounds of the area being filled are passed as the rectangle the context maps
    // between pixels and axis values.
    return new ValueGradientPaintContext(painter, minValue, maxValue, negativeColor, positiveColor,
        arg1, plot);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.awt.Transparency#getTransparency()
   */
  public int getTransparency() {
    // Declared opaque because the context writes full alpha for every pixel.
    return Transparency.OPAQUE;
  }

}
