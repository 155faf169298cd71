/*
 * Between samples, returns the y of the nearest sample to the right; x past the last sample gives
 * NaN.
 */
package de.fenmedor.gui.tools.chart.interpolator;

import java.util.Arrays;

public class LeftStepInterpolator extends AbstractInterpolator {

	public double interpolate(double x) {
		int ret = Arrays.binarySearch(xValues, x);
		if (ret >= 0)
			return yValues[ret];
		else {
			ret = - (ret+1);
			if (ret < yValues.length) {
				return yValues[ret];
			} else {
				return Double.NaN;
			}
		}
	}

	public String getKey() {
		return "leftStep";
	}

}
