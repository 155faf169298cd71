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

  private final QuadrantBackground background = new QuadrantBackground();

  private final NumberAxis domain = new NumberAxis("active");

  private final NumberAxis range = new NumberAxis("passive");

  private BufferedImage image;

  @Before
  public void setUp() {
    background.setTopLeftColor(Color.RED);
    background.setTopRightColor(Color.GREEN);
    background.setBottomLeftColor(Color.BLUE);
    background.setBottomRightColor(Color.YELLOW);
    domain.setRange(0, 10);
    range.setRange(-5, 5);
  }

  private void paint() {
    image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = image.createGraphics();
    XYPlot plot = new XYPlot(null, domain, range, null);
    background.paint(g2, new Rectangle2D.Double(0, 0, 200, 100), plot);
    g2.dispose();
  }

  private Color at(int x, int y) {
    return new Color(image.getRGB(x, y));
  }

  @Test
  public void quadrantsMeetAtCutPointAndZero() {
    background.setCutPoint(4);
    paint();
    // domain 4 of 0..10 is x = 80; range 0 of -5..5 is y = 50
    assertEquals(Color.RED, at(75, 45));
    assertEquals(Color.GREEN, at(85, 45));
    assertEquals(Color.BLUE, at(75, 55));
    assertEquals(Color.YELLOW, at(85, 55));
  }

  @Test
  public void cutPointOnAxisBoundLeavesThatSideUnpainted() {
    background.setCutPoint(0);
    paint();
    assertEquals(Color.GREEN, at(10, 10));
    assertEquals(Color.YELLOW, at(10, 90));
    background.setCutPoint(10);
    paint();
    assertEquals(Color.RED, at(190, 10));
    assertEquals(Color.BLUE, at(190, 90));
  }
}
