package de.fenmedor.gui.tools.simcockpit.manipulation;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class AxisPanel  extends JPanel {

  private double minimum;
  private double maximum;
  private boolean compact = false;
  public static Font regularFont = new Font("Lucida Console", Font.PLAIN, 10);
  public static Font compactFont = new Font("Lucida Console", Font.PLAIN, 6);

  @Override
  public void paint(Graphics graphics) {
    // Labels are minimum, midpoint and maximum, rounded to two decimals. Example: 0 to 5 gives
    // 0.0, 2.5, 5.0.
    List labels = computeLabelValues(minimum, maximum);
    Rectangle2D bounds = getBounds();
    // Components 150 pixels wide or narrower use the 6-point font, and the flag is recomputed on
    // every paint.
    if (bounds.getWidth() <= 150) {
      compact = true;
    } else {
      compact = false;
    }
    List tickPositions = computeTickPositions(bounds, 9);
    List labelPositions = computeTickPositions(bounds, 3);
    super.paint(graphics);
    drawTicks(graphics, tickPositions);
    drawLabels(graphics, labels, labelPositions);
  }

  /**
   * draws the tick marks
   */
  private void drawTicks(Graphics g, List tickPositions) {
    int yPos = 0;
    g.setColor(Color.GRAY);
    g.drawLine(((Integer) tickPositions.get(0)).intValue(), yPos, ((Integer) tickPositions.get(tickPositions.size() - 1)).intValue(), yPos);
    for (int i = 0; i < tickPositions.size(); i++) {
      int positionX = ((Integer) tickPositions.get(i)).intValue();
      g.drawLine(positionX, yPos, positionX, yPos + 6);
    }

  }
  /**
   * draws the labels (minimum, middle, maximum)
   */

  private void drawLabels(Graphics g, List labels, List labelPositions) {
    if (compact) {
      g.setFont(compactFont);
    } else {
      g.setFont(regularFont);
    }
    g.setColor(Color.BLACK);
    int yPos = 20;
    int xPos = 0;
    for (int i = 0; i < labels.size(); i++) {
      String label = ((Double) labels.get(i)).toString(); //the label text
      int labelWidth = g.getFontMetrics().stringWidth(label); //the width of the text

      // The first label is left-aligned on its tick, the middle one centred, and the last
      // right-aligned, so none is clipped at the edges.
      int tick = ((Integer) labelPositions.get(i)).intValue();
      if (i==0){
        xPos = 0;
      }else{
        if (i==2){
          xPos = labelWidth;
        }else{
          xPos = labelWidth / 2;
        }
      }
      g.drawString(label, tick - xPos, yPos);
    }
  }

  /**
   * computes the minimum, maximum and middle Label value.
   * @param minimum double
   * @param maximum double
   * @return List
   */
  private List computeLabelValues(double minimum, double maximum) {
    List labels = new ArrayList();
    double halfRange = (maximum - minimum) / 2;
    for (int i = 0; i <= 2; i++) {
      double label = minimum + i * halfRange;
      label = Math.round(label * 100) / 100d;
      labels.add(new Double(label));
    }
    return labels;
  }

  /**
   * computes the positions of a given number of tick marks.
   * The maximum position and the minimum position are inset so there is only a half tick mark left and right of the component.
   * @param bounds Rectangle2D
   * @param ticks int
   * @return List
   */
  private List computeTickPositions(Rectangle2D bounds, int ticks) {
    int space = 8;
    List tickPositions = new ArrayList();
    // Ticks span the width minus an 8-pixel inset on each side. The last tick is one pixel further
    // right to offset the integer step. Example: width 100, 9 ticks gives step 10 and ticks at 8,
    // 18, ..., 88 and then 89. ticks must be at least 2.
    int stepper = (int) ((bounds.getWidth() - 2 * space) / (ticks - 1));
    int firstTick = space;
    for (int i = 0; i < ticks; i++) {
      if (i == ticks - 1) {
        tickPositions.add(new Integer(firstTick + i * stepper + 1));
      } else {
        tickPositions.add(new Integer(firstTick + i * stepper));
      }
    }
    return tickPositions;
  }

  public void setMaximum(double maximum) {
    this.maximum = maximum;
  }

  public void setMinimum(double minimum) {
    this.minimum = minimum;
  }

  public boolean isCompact(){
    return this.compact;
  }
}
