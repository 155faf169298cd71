/*
 * Returns a number tick unit whose size is the given bound rounded up to a whole number, so 2.3
 * gives 3.
 */
package de.fenmedor.gui.tools.impact.support;

import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.StandardTickUnitSource;
import org.jfree.chart.axis.TickUnit;

/**
 * Customized tick unit source.
 */
public class CeilingTickUnitSource extends StandardTickUnitSource
{
  public TickUnit getCeilingTickUnit(double lowerBound)
  {
    return new NumberTickUnit(Math.ceil(lowerBound));
  }
}
