/*
 * Paints the quadrant painter into a 200 × 100 image with domain 0..10 and range -5..5, then
 * samples pixels near each quadrant corner. The tests check where the split falls, including a
 * split value that lies on an axis bound.
 */
package de.fenmedor.gui.tools.impact.support;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.junit.Before;
import org.junit.Test;

/**
 * The quadrant background of the factor impact chart: four colours split at the cut point on the
 * domain axis and at zero on the range axis.
 */
public class QuadrantBackgroundTest {

  private final QuadrantBackgroundPainter background = new QuadrantBackgroundPainter();

  private final NumberAxis domain = new NumberAxis("active");

  private final NumberAxis range = new NumberAxis("passive");

  private BufferedImage image;

  @Before
  public void setUp() {
    background.setLeftTopColor(Color.RED);
    background.setRightTopColor(Color.GREEN);
    background.setLeftBottomColor(Color.BLUE);
    background.setRightBottomColor(Color.YELLOW);
    domain.setRange(0, 10);
    range.setRange(-5, 5);
  }

  private void paint() {
    // A new image for each paint, so colours from an earlier paint cannot leak into the checks.
    // Opaque RGB pixels compare equal to the set colours.
    image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = image.createGraphics();
    // The plot has no dataset or renderer; only its axes matter to the painter.
    XYPlot plot = new XYPlot(null, domain, range, null);
    background.paint(g2, new Rectangle2D.Double(0, 0, 200, 100), plot);
    g2.dispose();
  }

  private Color at(int x, int y) {
    return new Color(image.getRGB(x, y));
  }

  @Test
  public void quadrantsMeetAtCutPointAndZero() {
    background.setSplitValue(4);
    paint();
    // domain 4 of 0..10 is x = 80; range 0 of -5..5 is y = 50
    assertEquals(Color.RED, at(75, 45));
    assertEquals(Color.GREEN, at(85, 45));
    assertEquals(Color.BLUE, at(75, 55));
    assertEquals(Color.YELLOW, at(85, 55));
  }

  @Test
  public void cutPointOnAxisBoundLeavesThatSideUnpainted() {
    // Split 0 maps to x = 0, so the whole width is right side: green above y = 50, yellow below.
    background.setSplitValue(0);
    paint();
    assertEquals(Color.GREEN, at(10, 10));
    assertEquals(Color.YELLOW, at(10, 90));
    // Split 10 maps to x = 200, so the whole width is left side: red on top, blue on the bottom.
    background.setSplitValue(10);
    paint();
    assertEquals(Color.RED, at(190, 10));
    assertEquals(Color.BLUE, at(190, 90));
  }
}
