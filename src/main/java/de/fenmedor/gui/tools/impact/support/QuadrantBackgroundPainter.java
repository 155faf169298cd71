/*
 * Fills the plot's data area in four colours split at a configurable domain value and at range
 * value 0, and can draw one text label into each quadrant. The split lines are converted from axis
 * values to screen coordinates on every paint, so the quadrants follow zooming and scrolling. Each
 * half is only painted when the split lies above the lower or below the upper bound of its axis.
 * Colours, texts, label visibility and the split value are set through the accessors before
 * painting.
 */
package de.fenmedor.gui.tools.impact.support;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleEdge;

/**
 * Paints four different background colors and labels in the four quadrants of
 * the current coordinate system.
 *
 * The quadrants are: left/top, right/top, left/bottom and right/bottom.
 */
public class QuadrantBackgroundPainter implements BackgroundPainter {

  /**
   * One fill colour per quadrant, used as given when that quadrant is painted.
   */
  private Color leftTopColor, rightTopColor, leftBottomColor, rightBottomColor;

  private String topLeftText = "";

  private String topRightText = "";

  private String bottomLeftText = "";

  private String bottomRightText = "";

  private boolean labelsVisible = false;

  /**
   * Domain value at which the left quadrants end and the right ones begin.
   */
  protected double splitValue = 0;

  public void paint(Graphics2D g2d, Rectangle2D dataArea, XYPlot plot) {

    ValueAxis domainAxis = plot.getDomainAxis();
    ValueAxis rangeAxis = plot.getRangeAxis();

    RectangleEdge domainEdge = plot.getDomainAxisEdge();
    RectangleEdge rangeEdge = plot.getRangeAxisEdge();

    double leftX = dataArea.getMinX(), rightX = dataArea.getMaxX();
    double topY = dataArea.getMinY(), bottomY = dataArea.getMaxY();
    // The horizontal split is always at range value 0, whatever splitValue holds.
    double centerY = rangeAxis.valueToJava2D(0, dataArea, rangeEdge);

    double centerX = domainAxis.valueToJava2D(splitValue, dataArea, domainEdge);
    // the right quadrants never start left of the data area
    double rightStartX = centerX;

    // If the split value lies left of the visible domain, the right quadrants are started at the
    // data area's left edge instead of outside it.
    if (centerX < leftX) {
      rightStartX = leftX;
    }

    // A half is painted only if the split lies inside the axis on that side. Example: with a
    // domain axis of 5 to 20 and split value 0, only the right quadrants are painted.
    boolean domainMinValueVisible = splitValue > domainAxis.getLowerBound();
    boolean domainMaxValueVisible = splitValue < domainAxis.getUpperBound();
    // Bottom labels need negative range values on screen, top labels need positive ones.
    boolean rangeMinValueVisible = rangeAxis.getLowerBound() < 0;
    boolean rangeMaxValueVisible = rangeAxis.getUpperBound() > 0;

    if (domainMinValueVisible) {
      // paint left-top quadrant
      Rectangle2D.Double leftTop = new Rectangle2D.Double(leftX, topY,
          centerX - leftX, centerY - topY);
      // paint left-bottom quadrant
      Rectangle2D.Double leftBottom = new Rectangle2D.Double(leftX, centerY,
          centerX - leftX, bottomY - centerY);

      g2d.setColor(leftTopColor);
      g2d.fill(leftTop);
      g2d.setColor(leftBottomColor);
      g2d.fill(leftBottom);
    }

    if (domainMaxValueVisible) {
      // paint right-top quadrant
      Rectangle2D.Double rightTop = new Rectangle2D.Double(rightStartX, topY,
          rightX - centerX, centerY - topY);
      // paint right-bottom quadrant
      Rectangle2D.Double rightBottom = new Rectangle2D.Double(rightStartX, centerY,
          rightX - centerX, bottomY - centerY);

      g2d.setColor(rightTopColor);
      g2d.fill(rightTop);
      g2d.setColor(rightBottomColor);
      g2d.fill(rightBottom);
    }


    if (labelsVisible) {
      // paint labels
      g2d.setColor(Color.BLACK);
      FontMetrics metrics = g2d.getFontMetrics();

      // Left labels are anchored at the lower domain bound, i.e. the left edge of the data area,
      // indented by 20 pixels.
      if (domainMinValueVisible) {
        // draw left labels
        double labelX = domainAxis.valueToJava2D(domainAxis.getLowerBound(),
            dataArea, domainEdge);

        if (rangeMaxValueVisible) {
          // The top label's baseline lies 20 pixels below the top of the data area.
          g2d.drawString(topLeftText, (int) (labelX + 20), (int) (topY + 20));
        }

        // The bottom label is raised by its own height plus 20 pixels so it stays inside the data
        // area.
        Rectangle2D stringBounds = metrics
            .getStringBounds(bottomLeftText, g2d);

        if (rangeMinValueVisible) {
          g2d.drawString(bottomLeftText, (int) (labelX + 20),
              (int) (bottomY - stringBounds.getHeight() - 20));
        }
      }

      // Right labels are drawn only if the upper domain bound is at least half as far from 0 as
      // the lower one. Example: an axis of −10 to 4 gives 4 < 5, so no right labels; −10 to 6
      // draws them.
      if (domainMaxValueVisible) {
        // draw right labels if test value is not too low
        double smaller = Math.abs(domainAxis.getLowerBound());
        boolean largeEnough = Math.abs(domainAxis.getUpperBound()) >= smaller * 0.5;

        Rectangle2D stringBounds = metrics.getStringBounds(topRightText, g2d);
        double labelX = leftX + 20;

        if (largeEnough) {
          if (rangeMaxValueVisible) {
            // Right labels are right-aligned with a 20-pixel margin to the right edge of the data
            // area.
            labelX = rightX - stringBounds.getWidth() - 20;
            g2d.drawString(topRightText, (int) (labelX), (int) (topY + 20));
          }
        }

        stringBounds = metrics.getStringBounds(bottomRightText, g2d);
        labelX = leftX + 20;

        if (largeEnough) {
          if (rangeMinValueVisible) {
            labelX = rightX - stringBounds.getWidth() - 20;
            g2d.drawString(bottomRightText, (int) labelX,
                (int) (bottomY - stringBounds.getHeight() - 20));
          }
        }
      }
    }

  }

  public String getBottomLeftText() {
    return bottomLeftText;
  }

  public void setBottomLeftText(String bottomLeftText) {
    this.bottomLeftText = bottomLeftText;
  }

  public String getBottomRightText() {
    return bottomRightText;
  }

  public void setBottomRightText(String bottomRightText) {
    this.bottomRightText = bottomRightText;
  }

  public boolean isLabelsVisible() {
    return labelsVisible;
  }

  public void setLabelsVisible(boolean labelsVisible) {
    this.labelsVisible = labelsVisible;
  }

  public String getTopLeftText() {
    return topLeftText;
  }

  public void setTopLeftText(String topLeftText) {
    this.topLeftText = topLeftText;
  }

  public String getTopRightText() {
    return topRightText;
  }

  public void setTopRightText(String topRightText) {
    this.topRightText = topRightText;
  }

  public void setLeftTopColor(Color leftTopColor) {
    this.leftTopColor = leftTopColor;
  }

  public Color getLeftTopColor() {
    return leftTopColor;
  }

  public void setRightTopColor(Color rightTopColor) {
    this.rightTopColor = rightTopColor;
  }

  public Color getRightTopColor() {
    return rightTopColor;
  }

  public void setLeftBottomColor(Color leftBottomColor) {
    this.leftBottomColor = leftBottomColor;
  }

  public Color getLeftBottomColor() {
    return leftBottomColor;
  }

  public void setRightBottomColor(Color rightBottomColor) {
    this.rightBottomColor = rightBottomColor;
  }

  public Color getRightBottomColor() {
    return rightBottomColor;
  }

  /**
   * The new split is used on the next paint; nothing is repainted here.
   */
  public void setSplitValue(double splitValue) {
    this.splitValue = splitValue;
  }

}
