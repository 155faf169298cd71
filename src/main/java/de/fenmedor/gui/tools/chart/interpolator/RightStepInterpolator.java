/*
 * Between samples, returns the y of the nearest sample to the left; left of the first sample gives
 * NaN, past the last sample gives the last y.
 */
package de.fenmedor.gui.tools.chart.interpolator;

import java.util.Arrays;

public class RightStepInterpolator extends AbstractInterpolator {

	public double interpolate(double x) {
		int ret = Arrays.binarySearch(xValues, x);
		if (ret >= 0)
			return yValues[ret];
		else {
			ret = - (ret+1);
			if (ret > 0) {
				return yValues[ret-1];
			} else {
				return Double.NaN;
			}
		}
	}

	public String getKey() {
		return "rightStep";
	}

}
