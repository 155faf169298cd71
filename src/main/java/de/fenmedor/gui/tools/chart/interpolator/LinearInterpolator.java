/*
 * Interpolates linearly between the two samples around x; a single sample gives a constant y, and
 * an empty series throws an error.
 */
package de.fenmedor.gui.tools.chart.interpolator;

import java.util.Arrays;

/**
 * A simple Interpolator that uses point-to-point linear interpolation.
 */
public class LinearInterpolator extends AbstractInterpolator {

	public double interpolate(double x) {
		if (xValues.length == 0) {
			throw new IllegalAccessError("Linearinterpolator: XYSeries is empty");
		} else if (xValues.length == 1) {
			return yValues[0];
		} else {
			int ret = Arrays.binarySearch(xValues,x);
			if (ret>=0)
				return yValues[ret];
			else {
				ret = - (ret+1);
				// The insertion point is clamped to 1..length-1 so that a neighbouring pair
				// exists; an x outside the sampled range then fails the checks below and yields
				// NaN. For example, with xs {0,10}, ys {2,12} and x=4, the insertion point is 1
				// and the result is 2+10/10*4=6.
				if (ret <= 0) {
					ret = 1;
				} else if (ret >= yValues.length) {
					ret = yValues.length-1;
				}

				double previousX = xValues[ret-1];
				double nextX = xValues[ret];
				double previousY = yValues[ret-1];
				double nextY = yValues[ret];

				if (x < previousX) {
					return Double.NaN;
				}

				if (x > nextX) {
					return Double.NaN;
				}

				// y = a + (b-a) / (d - c) * (x - c);
				return ((previousY) + (nextY-previousY) / (nextX-previousX) * (x-previousX));
			}
		}
	}

	public String getKey() {
		return "linear";
	}



}
