/*
 * Returns a y only where x equals a sample x exactly, otherwise NaN; an x outside the series' min
 * and max is rejected first.
 */
package de.fenmedor.gui.tools.chart.interpolator;

import java.util.Arrays;

public class NoneInterpolator extends AbstractInterpolator {

	public String getKey() {
		return "none";
	}

	public double interpolate(double x) {
		if (x<series.getMinX())
			return Double.NaN;
		if (x>series.getMaxX())
			return Double.NaN;

		int ret = Arrays.binarySearch(xValues, x);
		if (ret >= 0 && ret < series.getLength())
			return yValues[ret];
		return Double.NaN;
	}

}
