package de.fenmedor.gui.tools.impact.support;

import org.jfree.data.Range;

/**
 * Impact gradient background of the factor impact chart: mode 0 adds, mode 1 multiplies the
 * domain (active) and value (passive) impact; the ranges are those of the chart axes.
 */
public class ImpactBackground extends ValueGradientPainter {

  public ImpactBackground(int mode) {
    super(mode);
  }

  public void setDomainRange(Range range) {
    setPositiveRange(range);
  }

  public void setValueRange(Range range) {
    setNegativeRange(range);
  }
}
