/*
 * Fills a plot's data area with a value gradient that shades from white towards a positive or
 * negative colour. It derives the largest expected value from the configured positive and negative
 * ranges according to the mode, and hands a symmetric limit, its colours and the plot to a
 * ValueGradientPaint, which does the per-pixel work.
 */
package de.fenmedor.gui.tools.impact.support;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;

/**
 * Paint a gradient background (like the values of a function) into the plot area.
 *
 */
public class ValueGradientPainter implements BackgroundPainter {

  private Color positiveColor = Color.WHITE;

  private Color negativeColor = Color.WHITE;

  private Range positiveRange;

  private Range negativeRange;

  /**
   * Selects how the domain and range values are combined; read directly by
   * ValueGradientPaintContext.
   */
  int mode;

  public ValueGradientPainter(int mode) {
    super();
    this.mode = mode;
  }

  public void setPositiveRange(Range r) {
    positiveRange = r;
  }

  public void setNegativeRange(Range r) {
    negativeRange = r;
  }

  public void setPositiveColor(Color c) {
    positiveColor = c;
  }

  public Color getPositiveColor() {
    return positiveColor;
  }

  public void setNegativeColor(Color c) {
    negativeColor = c;
  }

  public Color getNegativeColor() {
    return negativeColor;
  }

  public void paint(Graphics2D g2d, Rectangle2D area, XYPlot plot) {

    double posMax, negMin, negMax;

    // Both ranges must be set before painting; they are read here without a check.
    posMax = positiveRange.getUpperBound();
    negMin = negativeRange.getLowerBound();
    negMax = negativeRange.getUpperBound();

    double maxValue;
    // Example: a positive range with upper bound 4 and a negative range of −3 to −1 gives 4 + 3 =
    // 7 in mode 0 and 3 × 4 = 12 in mode 1.
    switch (mode) {
      case 0:
        maxValue = posMax + Math.max(Math.abs(negMin), Math.abs(negMax));
        break;
      case 1:
        maxValue = Math.max(Math.abs(negMin), Math.abs(negMax)) * posMax;
        break;
      default:
        maxValue = posMax + Math.max(Math.abs(negMin), Math.abs(negMax));
    }

    // The limits are symmetric, so equal distances above and below zero reach their full colour at
    // the same magnitude.
    Paint paint = new ValueGradientPaint(this, -maxValue, maxValue, negativeColor, positiveColor,
        plot);
    g2d.setPaint(paint);

    g2d.fill(area);
  }

}
