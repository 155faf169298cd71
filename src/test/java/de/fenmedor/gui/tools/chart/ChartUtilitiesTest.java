/*
 * Checks ChartUtilities.niceRange against exact expected bounds, including a lower bound of 1,
 * spans of one and an empty span. It also checks that freezeChart leaves a table without curves
 * marked to be rebuilt.
 */
package de.fenmedor.gui.tools.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenmedor.model.elems.Table;

import org.jfree.data.Range;
import org.junit.Test;

/**
 * Axis ranges: the value range of a curve is widened to even, readable bounds.
 */
public class ChartUtilitiesTest {

  /**
   * A delta of 0 requires the bounds to match exactly.
   */
  private static void assertRange(double lower, double upper, Range r) {
    assertEquals(lower, r.getLowerBound(), 0);
    assertEquals(upper, r.getUpperBound(), 0);
  }

  @Test
  public void boundsAreWidenedToAnEvenSpan() {
    // For example, the values 3..8 must come back as 2..9 and 0..10 as 0..12.
    assertRange(2, 9, ChartUtilities.niceRange(3, 8));
    assertRange(0, 12, ChartUtilities.niceRange(0, 10));
    assertRange(-8, 5, ChartUtilities.niceRange(-7, 3));
  }

  @Test
  public void aLowerBoundOfOneStaysInView() {
    assertRange(0, 7, ChartUtilities.niceRange(1, 5));
  }

  @Test
  public void smallAndEmptyRangesGetAMinimumSpan() {
    // A span of one or two, or an empty span such as 5..5, comes back at least 4 wide.
    assertRange(-2, 2, ChartUtilities.niceRange(0, 1));
    assertRange(-2, 2, ChartUtilities.niceRange(-1, 1));
    assertRange(3, 7, ChartUtilities.niceRange(5, 5));
  }

  @Test
  public void freezingATableWithoutCurvesKeepsItRebuilding() {
    Table table = new Table();
    ChartUtilities.freezeChart(table);
    assertTrue(table.getMustRebuild());
  }
}
