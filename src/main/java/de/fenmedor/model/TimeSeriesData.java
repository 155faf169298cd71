package de.fenmedor.model;

import de.fenmedor.gui.tools.chart.data.DataSeries;

/**Interface for classes that provide sampled values at unique time points.
 */
public interface TimeSeriesData extends DataSeries {

    /**
     * Time of the first sample.
     */
    public double getStartTime();

    /**
     * Time of the last sample.
     */
    public double getEndTime();

    /**
     * Returns the step size between two samples.
     */
    public double getStepSize();

    /**Returns the sample at the given index.
     */
    public double getValueAt(int index) throws ArrayIndexOutOfBoundsException;

}
