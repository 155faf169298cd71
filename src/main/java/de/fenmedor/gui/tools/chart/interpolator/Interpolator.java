package de.fenmedor.gui.tools.chart.interpolator;

import de.fenmedor.gui.tools.chart.data.ChartData;

/**
 * Looks up a y for any x in the series set by setData; outside the data some implementations
 * return NaN.
 */
public interface Interpolator {

	double interpolate(double xValue);

	void setData(ChartData series);

	String getLocalizedName();

	String getKey();

}
