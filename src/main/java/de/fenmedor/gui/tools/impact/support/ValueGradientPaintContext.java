/*
 * Computes the raster for ValueGradientPaint: each pixel's position is converted to a domain value
 * x and a range value y, combined into one value, and blended from white towards the positive or
 * negative colour. The painter's mode decides how x and y are combined; minValue and maxValue set
 * where the full colour is reached. The axes are read from the plot on every raster request, so
 * the gradient follows the current axis ranges.
 */
package de.fenmedor.gui.tools.impact.support;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleEdge;

class ValueGradientPaintContext implements PaintContext {

  private double minValue, maxValue;

  private Color negativeColor, positiveColor;

  private Rectangle2D bounds;

  private XYPlot plot;

  final ValueGradientPainter painter;

  public ValueGradientPaintContext(ValueGradientPainter vgp, double minValue, double maxValue,
      Color negativeColor, Color positiveColor, Rectangle2D bounds, XYPlot plot) {
    super();
    this.painter = vgp;
    this.plot = plot;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.negativeColor = negativeColor;
    this.positiveColor = positiveColor;
    this.bounds = bounds;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.awt.PaintContext#dispose()
   */
  public void dispose() {
    // nothing to release

  }

  /*
   * (non-Javadoc)
   * 
   * @see java.awt.PaintContext#getColorModel()
   */
  public ColorModel getColorModel() {
    return ColorModel.getRGBdefault();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.awt.PaintContext#getRaster(int, int, int, int)
   */
  public Raster getRaster(int x, int y, int w, int h) {
    // The default RGB colour model has four bands per pixel, red, green, blue and alpha, hence
    // four ints per pixel in data.
    WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
    int[] data = new int[w * h * 4];
    ValueAxis domainValues = plot.getDomainAxis();
    ValueAxis rangeValues = plot.getRangeAxis();
    RectangleEdge domainEdge = plot.getDomainAxisEdge();
    RectangleEdge rangeEdge = plot.getRangeAxisEdge();
    boolean dlog = domainValues instanceof LogarithmicAxis;

    int startx = x;
    int starty = y;
    int endx = x + w;
    int endy = y + h;
    // The tile's pixel edges are converted to axis values using the device bounds, and a fixed
    // value step per pixel is derived for each direction.
    double dStart = domainValues.java2DToValue(startx, bounds, domainEdge);
    double dEnd = domainValues.java2DToValue(endx, bounds, domainEdge);
    double rStart = rangeValues.java2DToValue(starty, bounds, rangeEdge);
    double rEnd = rangeValues.java2DToValue(endy, bounds, rangeEdge);
    double dStep = (dEnd - dStart) / (endx - startx);
    double rStep = (rEnd - rStart) / (endy - starty);
    double curY = rStart;

    // Differences from white: a channel becomes 255 + share × difference, so share 0 gives white
    // and share 1 gives the full colour. Example: red 55 gives −200; at share 0.5 the channel is
    // 155.
    int dPosR = positiveColor.getRed() - 255;
    int dPosG = positiveColor.getGreen() - 255;
    int dPosB = positiveColor.getBlue() - 255;
    int dNegR = negativeColor.getRed() - 255;
    int dNegG = negativeColor.getGreen() - 255;
    int dNegB = negativeColor.getBlue() - 255;

    for (int i = 0; i < h; i++) {
      // iterate over domain values (x on the screen)
      double curlX = dStart;
      for (int j = 0; j < w; j++) {
        double curiX = curlX;
        // A logarithmic domain axis is not linear in pixels, so each column's value is converted
        // directly instead of adding dStep.
        if (dlog) {
          curiX = domainValues.java2DToValue(startx + j, bounds, domainEdge);
        }

        double fValue;
        // Mode 0 takes the sum of absolute values with the sign of the product, so x 2 and y −3
        // give −5; mode 1 and others use the product, giving −6.
        switch (painter.mode) {
          case 0:
            fValue = Math.signum(curiX * curY) * (Math.abs(curiX) + Math.abs(curY));
            break;
          case 1:
            fValue = (curiX * curY);
            break;
          default:
            fValue = (curiX * curY);
        }

        
        // Zero and positive values blend towards the positive colour in proportion to fValue /
        // maxValue, capped at 1.
        if (fValue >= 0.0) {
          double is = fValue / maxValue;
          if (is > 1.0)
            is = 1.0;
          data[4 * (i * w + j) + 0] = (int) (is * dPosR + 255.0);
          data[4 * (i * w + j) + 1] = (int) (is * dPosG + 255.0);
          data[4 * (i * w + j) + 2] = (int) (is * dPosB + 255.0);
          data[4 * (i * w + j) + 3] = 255;
        }
        else {
          // minValue is negative, so the share for a negative fValue is positive as well; it is
          // also capped at 1.
          double is = fValue / minValue;
          if (is > 1.0)
            is = 1.0;
          data[4 * (i * w + j) + 0] = (int) (is * dNegR + 255.0);
          data[4 * (i * w + j) + 1] = (int) (is * dNegG + 255.0);
          data[4 * (i * w + j) + 2] = (int) (is * dNegB + 255.0);
          data[4 * (i * w + j) + 3] = 255;
        }
        curlX += dStep;
      }
      curY += rStep;

    }

    // The raster is filled from its own origin; the x and y arguments only select which axis
    // values the tile covers.
    raster.setPixels(0, 0, w, h, data);
    return raster;
  }
}
