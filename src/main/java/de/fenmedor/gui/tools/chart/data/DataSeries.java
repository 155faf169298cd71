/*
 * Defines a series of x/y value pairs that can be filled, cleared and partly removed, and queried
 * for a value at an x through an optional interpolator. It also reports its value range, names and
 * units, and the model element it relates to. Change listeners can be registered on it.
 */
package de.fenmedor.gui.tools.chart.data;

import de.fenmedor.gui.tools.chart.interpolator.Interpolator;
import de.fenmedor.model.elems.ModelElement;

public interface DataSeries {

	public void addValue(double xNew, double yNew, boolean handleDuplicateX);

	public void addValues(double[] xNew, double[] yNew);

	public void clear();

	public double getValue(double x, boolean isYValue);

    /**
     * Return the corresponding y value
     */
    public double getValue(double x);

	public double getValue(double x, int powOfXforRBF);

	public double[] getXValues();

	public double[] getYValues();

	/**
	 * Return the number of x/y entries
	 */
	public int getLength();

	/**
	 * Add a new listener to this series
	 */
	public void addChangeListener(SeriesChangeListener listener);

	/**
	 * Remove a listener to this series
	 */
	public void removeChangeListener(SeriesChangeListener listener);

	/**
	 * The interpolator can be set by name or as an instance, and getInterpolator reports it as a
	 * String.
	 */
	public void setInterpolator(String name);

	public void setInterpolatorInstance(Interpolator ipol);

	public String getInterpolator();

	/**
	 * Returns the interpolator instance
	 */
	public Interpolator getInterpolatorInstance();

	public boolean hasInterpolator();

	public double getMinX();

	public double getMaxX();

	public double getMinY();

	public double getMaxY();

    public String getXunit();

    public void setYunit(String yunit);

    public String getYunit();

    public String getXName();

    public String getYName();

    public void unsetValue(double x);

    /**
     * Takes a from and to bound on x, as unsetValue does for a single x.
     */
    public void removeValuesBetween(double from, double to);

    public ModelElement getRelatedElement();
    
    public String getType();
    
    public String getNameForDisplay();
}
