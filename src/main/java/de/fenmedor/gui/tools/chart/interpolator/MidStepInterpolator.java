/*
 * Returns the y of the sample nearest to x, taking the left sample on a tie. An x outside the
 * samples is clamped to the first or last y.
 */
package de.fenmedor.gui.tools.chart.interpolator;

import java.util.Arrays;

public class MidStepInterpolator extends AbstractInterpolator {

	public double interpolate(double x) {
		int ret = Arrays.binarySearch(xValues, x);
		if (ret >= 0)
			return yValues[ret];
		else {
			ret = - (ret+1);
			if (ret <= 0) {
				return yValues[0];
			} else if (ret >= yValues.length) {
				return yValues[yValues.length-1];
			} else {
				if (Math.abs(xValues[ret] - x) >= Math.abs(xValues[ret-1] - x)) {
					return yValues[ret-1];
				} else {
					return yValues[ret];
				}
			}
		}
	}

	public String getKey() {
		return "midStep";
	}

}
