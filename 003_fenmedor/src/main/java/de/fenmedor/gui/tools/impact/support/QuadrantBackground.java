package de.fenmedor.gui.tools.impact.support;

import java.awt.Color;

/**
 * Quadrant background of the factor impact chart as the configuration sees it: corner colours
 * and texts, whether the texts show, and the domain value where left and right quadrants meet.
 */
public class QuadrantBackground extends QuadrantBackgroundPainter {

  public void setCutPoint(double cutPoint) {
    splitValue = cutPoint;
  }

  public boolean isShowText() {
    return isLabelsVisible();
  }

  public void setShowText(boolean showText) {
    setLabelsVisible(showText);
  }

  public Color getTopLeftColor() {
    return getLeftTopColor();
  }

  public void setTopLeftColor(Color color) {
    setLeftTopColor(color);
  }

  public Color getTopRightColor() {
    return getRightTopColor();
  }

  public void setTopRightColor(Color color) {
    setRightTopColor(color);
  }

  public Color getBottomLeftColor() {
    return getLeftBottomColor();
  }

  public void setBottomLeftColor(Color color) {
    setLeftBottomColor(color);
  }

  public Color getBottomRightColor() {
    return getRightBottomColor();
  }

  public void setBottomRightColor(Color color) {
    setRightBottomColor(color);
  }
}
