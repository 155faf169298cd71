package de.fenmedor.gui.tools.chart.interpolator;

/**
 * Interpolator, der den Y-Wert des ersten Punktes hat.
 *
 */
public class ConstantInterpolator extends AbstractInterpolator {

	public ConstantInterpolator() {
	}

	@Override
	public double interpolate(double xValue) {
		// Fails on an empty series, since there is no first point.
		return yValues[0];
	}

	@Override
	public String getKey() {
		return "constant";
	}

}
