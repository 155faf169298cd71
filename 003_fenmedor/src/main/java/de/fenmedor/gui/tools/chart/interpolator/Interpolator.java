package de.fenmedor.gui.tools.chart.interpolator;

import de.fenmedor.gui.tools.chart.data.DataSeries;

/**
 * Looks up a y for any x in the series set by setSeries; outside the data some implementations
 * return NaN.
 */
public interface Interpolator {

	double interpolate(double xValue);

	void setSeries(DataSeries series);

	String getLabel();

	String getKey();

}
