package de.fenmedor.gui.tools.chart.data;

import de.fenmedor.gui.tools.chart.interpolator.Interpolator;
import de.fenmedor.model.elems.Element2;

/**
 * Interface for series with two co-ordinates per row used in Panels
 */
public interface ChartData {
    /**
     * add a value pair
     * @param x
     * @param y
     */
    void addValue(double x, double y);

    /**
     * add a list of value pairs
     * @param x a list of x values
     * @param y a list of corresponding y values
     */
    void addValues(double[] x, double[] y);

    /**
     * clear all values
     */
    void clear();

    /**
     * returns an interpolated value
     * @param x
     * @return the interpolated y value
     */
    double getValue(double x);

    /**
     * returns an interpolated value
     * @param x
     * @param period
     * @return the interpolated y value
     */
    double getValue(double x, int period);

    /**
     * @return list of all x values
     */
    double[] getXValues();

    /**
     * @return list of all y values
     */
    double[] getYValues();

    /**
     * @return length of the series
     */
    int getLength();

    /**
     * add a listener for changes in the series
     * @param listener
     */
    void addChangeListener(SeriesChangeListener listener);

    /**
     * This is the counterpart of addChangeListener. ValueTableModel registers through
     * addChangeListener and reloads its whole table on each change.
     */
    void removeChangeListener(SeriesChangeListener listener);

    /**
     * set the interpolator used for interpolation of y values
     * @param name
     */
    void setInterpolator(String name);

    /**
     * set the interpolator
     * @param interpolator
     */
    void setInterpolatorInstance(Interpolator interpolator);

    /**
     * @return the name of the interpolator used
     */
     String getInterpolator();

    /**
     * @return the interpolator used
     */
    Interpolator getInterpolatorInstance();

    /**
     * @return true if an interpolator is set
     */
    boolean hasInterpolator();

    /**
     * @return gets the minimum x value in the list of points
     */
    double getMinX();
    /**
     * @return gets the maximum x value in the list of points
     */
    double getMaxX();
    /**
     * @return gets the minimum y value in the list of points
     */
    double getMinY();
    /**
     * @return gets the maximum y value in the list of points
     */
    double getMaxY();

    /**
     * This is the unit label of the x values. There is no matching setter here.
     */
    String getXunit();

    /**
     * This sets the unit label of the y values.
     */
    void setYunit(String yunit);

    String getYunit();

    /**
     * ValueTableModel uses this as the header of its first column.
     */
    String getXName();

    /**
     * ValueTableModel uses this as the header of its second column.
     */
    String getYName();

    /**
     * delete the given row, if available
     * @param x
     */
    public void unsetValue(double x);

    /**
     * deletes all data which have xValues in the given interval
     *
     * @param minTime lower boundary
     * @param maxTime upper boundary
     */
    void removeValuesBetween(double minTime, double maxTime);

    /**
     * @return the basic element related to this series
     */
    Element2 getRelatedElement();

    /**
     * @return a string describing the type of this series
     */
    String getType();

    /**
     * Return a name for display only, not used for internal identification.
     */
    String getNameForDisplay();
}
