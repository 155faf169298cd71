/*
 * Sets interpolators on a series by string key and checks the values it gives between and at its
 * samples, for linear, step, constant, spline, none and an unknown key.
 */
package de.fenmedor.gui.tools.chart.interpolator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenmedor.model.elems.XYSeries;

import org.junit.Before;
import org.junit.Test;

/**
 * The in-between values a series gives through its interpolator, set by key as the model does.
 */
public class InterpolatorTest {

  private final XYSeries series = new XYSeries();

  @Before
  public void setUp() {
    // Samples (0,0), (10,100) and (20,50); every test reads values between or at these.
    series.addValue(0, 0);
    series.addValue(10, 100);
    series.addValue(20, 50);
  }

  /**
   * Changes the interpolator of the shared series before each read, so each call stands alone.
   */
  private double at(String key, double x) {
    series.setInterpolator(key);
    return series.getValue(x);
  }

  @Test
  public void linearLiesOnTheLineBetweenNeighbours() {
    // At x = 5, halfway from 0 to 100 gives 50; at 15, halfway from 100 to 50 gives 75.
    assertEquals(50, at("linear", 5), 1e-9);
    assertEquals(75, at("linear", 15), 1e-9);
    assertEquals(100, at("linear", 10), 1e-9);
  }

  @Test
  public void stepsHoldTheRightLeftOrNearestSample() {
    // At x = 5, leftStep yields the later sample's 100 and rightStep the earlier sample's 0;
    // midStep takes whichever sample is nearer (4 is nearer 0, 6 nearer 10).
    assertEquals(100, at("leftStep", 5), 1e-9);
    assertEquals(0, at("rightStep", 5), 1e-9);
    assertEquals(0, at("midStep", 4), 1e-9);
    assertEquals(100, at("midStep", 6), 1e-9);
    assertEquals(0, at("constant", 17), 1e-9);
  }

  @Test
  public void splinePassesThroughTheSamples() {
    assertEquals(100, at("spline", 10), 1e-9);
    double between = at("spline", 5);
    assertTrue(between > 0 && between < 100);
  }

  @Test
  public void splineOfTwoSamplesKeepsTheLastValueBeyondThem() {
    XYSeries two = new XYSeries();
    two.addValue(0, 0);
    two.addValue(10, 100);
    two.setInterpolator("spline");
    // Beyond the last of two samples, the spline keeps that sample's value, 100.
    assertEquals(100, two.getValue(15), 1e-9);
  }

  @Test
  public void noneAndUnknownKeysGiveOnlySampleValues() {
    assertEquals(100, at("none", 10), 1e-9);
    assertTrue(Double.isNaN(at("none", 5)));
    assertTrue(Double.isNaN(at("noSuchInterpolator", 5)));
    // The last call used an unknown key, so the series must have ended up with the "none"
    // interpolator.
    assertEquals("none", series.getInterpolatorInstance().getKey());
  }
}
