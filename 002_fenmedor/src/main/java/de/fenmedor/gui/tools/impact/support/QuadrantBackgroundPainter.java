/*
 * Fills a plot's data area with four coloured quadrants and optional corner captions. The
 * horizontal divider always sits at range value 0, and the vertical one at crossValue on the
 * domain axis; both are mapped to screen positions through the plot's axes and edges. The left
 * pair of quadrants is painted only when crossValue lies above the domain's lower bound, and the
 * right pair only when it lies below the upper bound. Captions follow the same rule. Colours,
 * captions, the text switch and crossValue are plain properties read on each drawBackground call.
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
 * Helper class for drawing the quadrant background.
 */
public class QuadrantBackgroundPainter implements QuadrantPainter
{

  private Color topLeftColor;
  private Color topRightColor;
  private Color bottomLeftColor;
  private Color bottomRightColor;
  private String topLeftText = "";
  private String topRightText = "";
  private String bottomLeftText = "";
  private String bottomRightText = "";
  /**
   * Captions are off by default, and the default captions are empty strings.
   */
  private boolean showText = false;
  /**
   * Domain value at which the left and right quadrants meet; 0 by default.
   */
  private double crossValue = 0;


  public void drawBackground(Graphics2D g2, Rectangle2D dataArea, XYPlot plot)
  {
    ValueAxis domainAxis = plot.getDomainAxis();
    ValueAxis rangeAxis = plot.getRangeAxis();
    RectangleEdge domainAxisEdge = plot.getDomainAxisEdge();
    RectangleEdge rangeAxisEdge = plot.getRangeAxisEdge();

    double xleft = dataArea.getMinX();
    double xright = dataArea.getMaxX();
    double ytop = dataArea.getMinY();
    double ybottom = dataArea.getMaxY();

    // Screen y of range value 0. The top quadrants span from the data area's top down to this
    // line, and the bottom ones from it down to the bottom edge.
    double yNeutral = rangeAxis.valueToJava2D(0, dataArea, rangeAxisEdge);
    double xneutral = domainAxis.valueToJava2D(crossValue, dataArea, domainAxisEdge);


    //check bounds
    boolean right, left;
    // When crossValue is at or below the lower bound, no left area is visible and only the right
    // pair is painted; the upper bound works the same way for the right pair. For example, a
    // domain of 0 to 10 with crossValue 10 paints only the left pair.
    if (crossValue > domainAxis.getLowerBound())
    {
      left = true;
    }
    else
    {
      left = false;
    }

    if (crossValue < domainAxis.getUpperBound())
    {
      right = true;
    }
    else
    {
      right = false;
    }


    if (left)
    {
      Rectangle2D.Double topLeft = new Rectangle2D.Double(xleft, ytop,
              xneutral - xleft, yNeutral - ytop);
      Rectangle2D.Double bottomLeft = new Rectangle2D.Double(xleft, yNeutral,
              xneutral - xleft, ybottom - yNeutral);
      g2.setColor(topLeftColor);
      g2.fill(topLeft);
      g2.setColor(bottomLeftColor);
      g2.fill(bottomLeft);
    }
    if (right)
    {
      Rectangle2D.Double topRight = new Rectangle2D.Double(xneutral, ytop,
              xright - xneutral, yNeutral - ytop);
      Rectangle2D.Double bottomRight = new Rectangle2D.Double(xneutral, yNeutral,
              xright - xneutral, ybottom - yNeutral);

      g2.setColor(topRightColor);
      g2.fill(topRight);
      g2.setColor(bottomRightColor);
      g2.fill(bottomRight);
    }

    //write text
    if (showText)
    {
      // Captions are always black, whatever quadrant colours are set.
      Color textColor = Color.BLACK;
      g2.setColor(textColor);
      final FontMetrics tfmetrics = g2.getFontMetrics();

      if (left)
      {
        // Top captions have their baseline 20 pixels below the top edge and are inset 20 pixels
        // from the side.
        g2.drawString(topLeftText, (int) (xleft + 20.0d), (int) (ytop + 20.0d));

        Rectangle2D blackBoxBounds = tfmetrics.getStringBounds(bottomLeftText, g2);
        int textStartXLeft = (int) (xleft + 20.0d);
        // Raises the bottom caption's baseline by the text's own height plus 20 pixels from the
        // bottom edge.
        int textStartYLeft = (int) (ybottom - blackBoxBounds.getHeight() - 20);
        g2.drawString(bottomLeftText, textStartXLeft, textStartYLeft);
      }

      if (right)
      {
        //calculate text offset
        int textStartX = (int) (xright - tfmetrics.getStringBounds(topRightText, g2).getWidth() - 20.0d);
        g2.drawString(topRightText, textStartX, (int) (ytop + 20.0d));

        Rectangle2D blackBoxBounds = tfmetrics.getStringBounds(bottomRightText, g2);
        int textStartXRight = (int) (xright - blackBoxBounds.getWidth() - 20.0d);
        int textStartYRight = (int) (ybottom - blackBoxBounds.getHeight() - 20);
        g2.drawString(bottomRightText, textStartXRight, textStartYRight);
      }
    }
  }

  public String getBottomLeftText()
  {
    return bottomLeftText;
  }

  public void setBottomLeftText(String bottomLeftText)
  {
    this.bottomLeftText = bottomLeftText;
  }

  public String getBottomRightText()
  {
    return bottomRightText;
  }

  public void setBottomRightText(String bottomRightText)
  {
    this.bottomRightText = bottomRightText;
  }

  public boolean isShowText()
  {
    return showText;
  }

  public void setShowText(boolean showText)
  {
    this.showText = showText;
  }

  public String getTopLeftText()
  {
    return topLeftText;
  }

  public void setTopLeftText(String topLeftText)
  {
    this.topLeftText = topLeftText;
  }

  public String getTopRightText()
  {
    return topRightText;
  }

  public void setTopRightText(String topRightText)
  {
    this.topRightText = topRightText;
  }

  public void setTopLeftColor(Color topLeftColor)
  {
    this.topLeftColor = topLeftColor;
  }

  public Color getTopLeftColor()
  {
    return topLeftColor;
  }

  public void setTopRightColor(Color topRightColor)
  {
    this.topRightColor = topRightColor;
  }

  public Color getTopRightColor()
  {
    return topRightColor;
  }

  public void setBottomLeftColor(Color bottomLeftColor)
  {
    this.bottomLeftColor = bottomLeftColor;
  }

  public Color getBottomLeftColor()
  {
    return bottomLeftColor;
  }

  public void setBottomRightColor(Color bottomRightColor)
  {
    this.bottomRightColor = bottomRightColor;
  }

  public Color getBottomRightColor()
  {
    return bottomRightColor;
  }

  public void setCrossValue(double crossValue)
  {
    this.crossValue = crossValue;
  }

  public double getCrossValue()
  {
    return crossValue;
  }
}
