/*
 * Tick unit source whose ceiling lookup rounds the requested size up to a whole number, so a
 * request of 2.3 yields a tick unit of 3.
 */
package de.fenmedor.gui.tools.impact.support;

import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.StandardTickUnitSource;
import org.jfree.chart.axis.TickUnit;

public class CeilingTickUnitSource extends StandardTickUnitSource {

   public CeilingTickUnitSource() {
      super();
   }

   public TickUnit getCeilingTickUnit(double value) {

      return new NumberTickUnit(Math.ceil(value));
   }
}
