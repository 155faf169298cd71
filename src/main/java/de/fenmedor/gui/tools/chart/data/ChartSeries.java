package de.fenmedor.gui.tools.chart.data;

import de.fenmedor.gui.tools.chart.interpolator.Interpolator;
import de.fenmedor.model.ITransformation;
import de.fenmedor.model.elems.ModelElement;

/**
 * Represents a series of double values on the y axis that are correlated with
 * changing values for the x axis. The named values for the axises are optional.
 *  
 */
public interface ChartSeries {
  
	/**
	 * Add a new (x, y) - value to the series.
	 * 
	 * @param Xvalue the x value.
	 * @param Yvalue the corresponding y value.
	 */
	public void addValue(double Xvalue, double Yvalue) ;

	/**
	 * Remove all values of the series.
	 */
	public void clear();
	
    /**
     * Ask the series for a y value for a given x.
     * @param x from which the corresponding y value is needed.
     * @return the corresponding y value for a referred x
     */
    public double getValue(double x);

    /**
     * Returns the x values of the series.
     * @return array of x values.
     */
    public double[] getXValues();

    /**
     * Returns the y values of the series.
     * @return array of y values.
     */
    public double[] getYValues();

	
	/**
	 * Transform the x - values of this series as specified by the
	 * given transformation.
	 * 
	 * @param transfo the transformation (container) which holds the
	 *                transformation - definitions, factor.
	 */	
    public void transform(ITransformation transfo);
    
    /**
     * Transform the x - values of this series as specified 
     * by the given transformation.
     * 
     * @param transfo the transformation (container) which holds 
     *                the transformation - definitions, factor.
     * @param preserveY preserve y values if true
     */  
    public void transform(ITransformation transfo, boolean preserveY);
    
    
	/**
	 * Get the number of values contained by this series.
	 * @return the number of values.
	 */
	public int getLength();
 
    
    /**
     * Add a change listener to the chart series.
     * @param listener to request change events for
     * this series.
     */
    public void addChangeListener(SeriesChangeListener listener);
    
    /**
     * Remove a change listener to the chart series.
     * @param listener to remove
     */
    public void removeChangeListener(SeriesChangeListener listener);

	/**
	 * Set an interpolator to interpolate this series by the given name.
	 * 
	 * @param interpolatorName name of the interpolator which is to be used
	 * for interpolating the series.
	 */
	public void setInterpolator(String interpolatorName);
	
	/**
	 * Sets the interpolator of this series.
	 * @param interpolator the interpolator
	 */
	public void setInterpolatorInstance(Interpolator interpolator); 

	/**
	 * Get the name of the current interpolator instance
	 * @return the name
	 */
	public String getInterpolator();
	
	/**
	 * Get the current interpolator instance (if set)
	 * @return the interpolator or null.
	 */
	public Interpolator getInterpolatorInstance();
	
	/**
	 * Returns true if an interpolator is set for this series, otherwise false.
	 * @return true if an interpolator is set for this series, otherwise false.
	 */
	public boolean hasInterpolator();
	
	/**
	 * Get the minimum valued x-Axis value
	 * @return the minimum
	 */
	public double getMinX();

	/**
	 * Get the maximum valued x-Axis value
	 * @return the maximum
	 */
	public double getMaxX();
	
	/**
	 * Returns the minimum y value of this series.
	 * @return the minimum
	 */
	public double getMinY();

	/**
	 * Returns the maximum y value of this series.
	 * @return the maximum value
	 */
	public double getMaxY();	
	
	/**
	 * Get x unit
	 * @return The unit of x
	 */
	public String getXunit();	  
	
	/**
	 * Set the name of the y unit
	 * @param yUnit The y-Unit to set
	 */
	public void setYunit(String yUnit);
	
	/**
	 * Get y unit
	 * @return The y-Unit to get
	 */
	public String getYunit();
	
	/**
	 * Get the name of the x values
	 * @return The name of the x values assigned
	 */
	public String getXName();
	
	/**
	 * Get the name of the y values
	 * @return The name of the y values assigned
	 */
	public String getYName();

	/**
	 * Removes the value at x.
	 * @param x to remove
	 */
    public void unsetValue(double x);

	/**
	 * Removes the values between x1 and x2.
	 * @param x1 first
	 * @param x2 second
	 */
    public void removeValuesBetween(double x1, double x2);

	/**
	 * Returns the element related (some sort of parent element) to this
	 * series.
	 * @return the parent element
	 */
	public ModelElement getRelatedElement();

	/**
	 * Returns the type of this series. THIS IS THE UNTRANSLATED
	 * TECHNICAL NAME.
	 * @return the type of this series.
	 */
	public String getType();
	
	/**
	 * Like getName but the user visible translated name.
	 * @return the name
	 */
	public String getNameForDisplay();
}
