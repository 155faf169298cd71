package de.fenmedor.model;

import de.fenmedor.gui.tools.chart.data.ChartData;

/**
 * Extension for {@link ChartData}: A time series is one dimensional.
 */
public interface TimeSeries extends ChartData
{
	/**
	 * Start and end time plus the step size mark the sampling points of the series.
	 */
	double getStartTime();
	double getEndTime();
	double getStepSize();
	
	/**
	 * Access the n'th value in this time series.
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *			if idx is out of range
	 */
	double getValueAt(int idx) throws ArrayIndexOutOfBoundsException;
}
