package de.fenmedor.util.math;

import de.fenmedor.gui.tools.chart.data.SeriesChangeEvent;
import de.fenmedor.gui.tools.chart.data.SeriesChangeListener;
import de.fenmedor.gui.tools.chart.interpolator.AbstractInterpolator;
import de.fenmedor.gui.tools.chart.interpolator.Interpolator;
import de.fenmedor.methods.unit.UnitConstants;
import de.fenmedor.model.ITransformation;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.util.ModelUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A read-only time series backed by one row of a {@link MatrixView}.
 */
public class TimeSeries extends MatrixView implements
		de.fenmedor.model.TimeSeries {
	private MatrixView matrix;

	private Element2 relatedElement;
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	
	/**
	 * Save a reference to the internal data array, without the need to copy
	 * them every time
	 */
	private double[] yCache;

	/** Save a x values for later reference. */
	private double[] xCache;

	/**
	 * Hold a reference to the selected interpolator.
	 */
	private Interpolator interpolator;
	private boolean interpolatorStale;

	/** The name of this series. */
	private String yName;
	private String xName = "";

	/** The unit. */
	private String yUnit;
	private String xUnit = "";

	private double startTime, endTime;

	private int pointCount;

	private final List listeners = new ArrayList();

	private final String timeUnit;

	/**
	 * Creates a new instance of this series using the matrix view as
	 * backend data store. The row specified by <code>rowIndex</code>
	 * is used as base for this series.
	 * 
	 * @param mat The matrix view.
	 * @param rowIndex The index of the row this series is based on.
	 * @param element The element corresponding to this series.
	 * @param start The start time of this series as unix time.
	 * @param end The end time of this series as unix time.
	 * @param hasAggregates Whether the underlying values are aggregates.
	 * @param timeUnit_ the time unit to use for x in seconds, minutes, ...
	 */
	public TimeSeries(MatrixView mat, int rowIndex, Element2 element,
			double start, double end, boolean hasAggregates, String timeUnit_) {
		// Shares the parent's data; setting minRow and maxRow to rowIndex narrows the view to that
		// single row.
		super(mat);
		this.timeUnit = timeUnit_;
		maxRow = rowIndex;
		minRow = rowIndex;
		// Each column of the row is one point in time.
		pointCount = maxCol - minCol + 1;
		this.startTime = start;
		this.endTime = end;
		this.relatedElement = element;
		this.yName = element.getName();
		
		if ( ModelUtilities.hasProperty( element, "unit")) {
			this.yUnit = ( String) ModelUtilities.getProperty( element, "unit");
		} else {
			this.yUnit = UnitConstants.NO_UNIT;
		}
		
		logger.log( Level.FINE, "hasAggregates = " + hasAggregates);
		if ( hasAggregates) {
			// The interpolator keys passed here are "leftStep" and "linear".
			setInterpolator( "leftStep");
		} else { 
			setInterpolator( "linear");
		}
	}

	/**
	 * Get the start time.
	 * @return The start time as UNIX-time.
	 * @see #getMinX()
	 */
	public double getStartTime() {
		return startTime;
	}

	/**
	 * Get the end time.
	 * @return The end time as UNIX-time.
	 * @see #getMaxX()
	 */
	public double getEndTime() {
		return endTime;
	}
	
	/**
	 * Gets the start time. This is the same as for {@link #getStartTime()}.
	 * @return The start time as unix time.
	 */
	public double getMinX() {
		return startTime;
	}
	
	/**
	 * Gets the end time. This is the same as for {@link #getEndTime()}.
	 * @return The end time as UNIX time.
	 */
	public double getMaxX() {
		return endTime;
	}

	/**
	 * Get the step size in time units.
	 * @return The duration of this time series divided by the number of
	 * intervals between its points.
	 */
	public double getStepSize() {
		// Example: start 0, end 10 and 6 points give a step of 2. With a single point this divides
		// by zero.
		return (endTime - startTime) / (pointCount - 1);
	}

	/** 
	 * Returns a "copy" of the matrix content, with the matrix view in the offset
	 * required to read data efficiently.
	 * 
	 * @see de.fenmedor.model.TimeSeries#getYValues()
	 */
	public double[] getYValues() {
		// The buffer is created once and reused, so the returned array is overwritten on every
		// call; callers that need to keep the values must copy them.
		if ( matrix == null) {
			matrix = new MatrixView( minRow, maxRow, minCol, maxCol);
			yCache = matrix.data;
		}
		matrix.copyFrom( this);
		return yCache;
	}

	/**
	 * Returns the time stamps of the points. Without a time unit they are
	 * evenly spaced between start and end time; otherwise each one lies one
	 * time unit after the previous one and the last one is the end time.
	 * 
	 * @return the time stamp array of size <code>pointCount</code>.
	 */
	public double[] getXValues() {
		// The stamps are computed only once and cached; later changes to startTime, endTime or
		// timeUnit are not reflected.
		if ( xCache == null) {
			xCache = new double[pointCount];

			// compute the correct values for the X-axis. This depends on
			// the currently used timeUnit (may be an "nounit", see UnitConstants
			// for further details)
			if ( 
				"nounit".equals( timeUnit)
			) {
				// no unit
				double stepSize = getStepSize();
	
				for (int i = 0; i < pointCount; i++) {
					xCache[i] = startTime + i * stepSize;
				}
			} else {
				xCache[ 0] = startTime;
				for (int i = 1; i < xCache.length - 1; i++) {
					// Each stamp is the previous one truncated to a long, plus one unit; the last
					// stamp is then set to endTime regardless of the unit steps.
					xCache[i] = DateUtilities.addUnits( ( long) xCache[i-1], timeUnit, 1).getTime();
				}
				xCache[xCache.length - 1] = endTime;
			}
		}
		
		return xCache;
	}

	/**
	 * Get the value at the specified index.
	 * @param i The index of the point to get.
	 * @return The y value of the point at the specified index.
	 * @throws ArrayIndexOutOfBoundsException if <code>i</code> is out of range.
	 */
	public double getValueAt(int i) throws ArrayIndexOutOfBoundsException {
		return get( minRow, i);
	}

	/**
	 * This series can't be transformed.
	 * @param tranform <code>not used</code>
	 * @throws IllegalAccessError always.
	 */
	public void transform(ITransformation tranform) {
		// The series is read-only, so every mutating operation throws.
		throw new IllegalAccessError("timeseries cannot be transformed");
	}
	
	/**
	 * This series can't be transformed.
	 * @param tranform <code>not used</code>
	 * @param initial <code>not used</code>
	 * @throws IllegalAccessError always.
	 */
	public void transform(ITransformation tranform, boolean initial) {
		throw new IllegalAccessError("timeseries cannot be transformed");		
	}
	
	/**
	 * Get the count of the points in this time series.
	 * @return The length of this series.
	 */
	public int getLength() {
		return pointCount;
	}

	/**
	 * This series can't be cleared.
	 * @throws IllegalAccessError
	 */
	public void clear() {
		throw new IllegalAccessError("values cannot be changed");
	}

	/**
	 * This series can't be altered.
	 * @throws IllegalAccessError
	 */
	public void addValue(final double x, final double y) {
		throw new IllegalAccessError("values cannot be changed");
	}

	/**
	 * This series can't be altered.
	 * @throws IllegalAccessError
	 */
	public void addValues(double[] x, double[] y) {
		throw new IllegalAccessError("values cannot be changed");
	}

	/**
	 * The period is not used: the value at x.
	 */
	public double getValue(double x, int period) {
		return getValue(x);
	}

	/**
	 * Gets the value at x.
	 * @param x The x value to use.
	 * @return The corresponding y value, or <code>NaN</code> if there
	 * is no interpolation, and <code>x</code> does not match an x value
	 * of a data point.
	 */
	public double getValue(final double x) {
		// interpolatorStale is cleared only by refreshInterpolation, which rebinds the
		// interpolator to this series before use.
		if (hasInterpolator()) {
			if (interpolatorStale) {
				refreshInterpolation();
			}
			return interpolator.interpolate(x);
		} else {
			// Without an interpolator a value is returned only when x lies on a stored sample;
			// otherwise the result is NaN.
			int index = (int) Math.round(((x - startTime) / (endTime - startTime)) * (pointCount - 1));
			if (index >= 0 && index < pointCount
					&& x == startTime + index * getStepSize()) {
				return getValueAt(minCol + index);
			} else {
				return Double.NaN;
			}
		}
	}

	/**
	 * This implementation refreshes the interpolation if called.
	 */
	public void refreshInterpolation() {
		interpolator.setData(this);
		interpolatorStale = false;
	}

	/**
	 * Adds the specified change listener to recieve notification of changes to
	 * this time series.
	 * 
	 * @param listener
	 *            the change listener to add, not null.
	 */
	public void addChangeListener(final SeriesChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes the specified change listener from receiving notification of
	 * changes to this time series.
	 * 
	 * @param listener
	 *            the change listener to remove.
	 */
	public void removeChangeListener(final SeriesChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Sets the interpolator to use for this series. The interpolator is set up
	 * with this series right away and the listeners are notified.
	 * 
	 * @param type not null, not empty. The interpolator string to use for this series. 
	 */
	public void setInterpolator(final String type) {
		interpolator = AbstractInterpolator.create(type);
		// The interpolator is bound to this series before the listeners are notified, so they find
		// it ready to use.
		interpolator.setData(this);
		interpolatorStale = false;
		fireSeriesChanged();
	}

	/**
	 * Sets the interpolator to use for this series. A non-null interpolator is
	 * set up with this series right away and the listeners are notified.
	 * 
	 * @param interpolator the interpolator instance to use.
	 */
	public void setInterpolatorInstance(final Interpolator interpolator) {
		// Passing null removes interpolation, and getValue then falls back to the discrete
		// samples.
		this.interpolator = interpolator;
		if (this.interpolator != null) {
			this.interpolator.setData(this);
		}
		interpolatorStale = false;
		fireSeriesChanged();
	}

	/**
	 * Retrieves the type of interpolation in use.
	 */
	public String getInterpolator() {
		return interpolator != null ? interpolator.getKey() : "";
	}

	/**
	 * Get the interolator.
	 * @return The interpolator.
	 */
	public Interpolator getInterpolatorInstance() {
		return interpolator;
	}

	/**
	 * Returns whether this series uses interpolation.
	 * @return <code>true</code> if this TimeSeries uses an interpolator to
	 * describe the function, <code>false</code> if the function is defined by
	 * discrete points.
	 */
	public boolean hasInterpolator() {
		return interpolator != null;
	}

	/**
	 * Get the minumum y value.
	 * @return The minimum value on the y axis, not including interpolation
	 * areas. 
	 */
	public double getMinY() {
		// An empty series returns Double.MAX_VALUE. NaN values never win the comparison and are
		// therefore ignored.
		double tmp = Double.MAX_VALUE;
		double tmp2;
		for (int i = 0; i < pointCount; i++) {
			tmp2 = getValueAt(minCol + i);
			if (tmp2 < tmp) {
				tmp = tmp2;
			}
		}
		return tmp;
	}
	
	/**
	 * Get the maximum y value.
	 * @return The maximum value on the y axis, not including interpolation
	 * areas. 
	 */
	public double getMaxY() {
		// An empty series returns -Double.MAX_VALUE. NaN values never win the comparison and are
		// therefore ignored.
		double tmp = -Double.MAX_VALUE;
		double tmp2;
		for (int i = 0; i < pointCount; i++) {
			tmp2 = getValueAt(minCol + i);
			if (tmp2 > tmp) {
				tmp = tmp2;
			}
		}
		return tmp;
	}
	
	/**
	 * Get the unit of the x axis values.
	 * @return The unit of the x axis values; always empty.
	 */
	public String getXunit() {
		return xUnit;
	}

	/**
	 * Set the unit of the y axis.
	 * @param yunit The new y unit.
	 */
	public void setYunit(String yunit) {
		this.yUnit = yunit;
	}

	/**
	 * Get the unit of the y axis.
	 * @return The y unit, {@link UnitConstants#NO_UNIT} if the related element
	 * has no unit.
	 */
	public String getYunit() {
		return yUnit;
	}

	/**
	 * Get the x axis name.
	 * @return The x axis name of this series.
	 */
	public String getXName() {
		return xName;
	}

	/**
	 * Get the y axis name.
	 * @return The y axis name of this series.
	 */
	public String getYName() {
		return yName;
	}

	/**
	 * This implementation does not allow modification.
	 * @throws IllegalAccessError
	 */
	public void unsetValue(double x) {
		throw new IllegalAccessError("values cannot be changed");
	}

	/**
	 * This implementation does not allow modification.
	 * @throws IllegalAccessError
	 */
	public void removeValuesBetween(double min, double max) {
		throw new IllegalAccessError("values cannot be changed");
	}

	/**
	 * Notify all listeners about modifications of this series.
	 */
	public void fireSeriesChanged() {
		final SeriesChangeEvent evt = new SeriesChangeEvent(this);
		// Listeners are called in the order they were added. Adding or removing a listener during
		// notification makes the ArrayList iterator throw ConcurrentModificationException.
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((SeriesChangeListener) it.next()).seriesChanged(evt);
		}
	}

	/**
	 * Gets the element related to this series.
	 * 
	 * @return the element related to this series.
	 */
	public Element2 getRelatedElement() {
		return this.relatedElement;
	}

	/**
	 * This implementation always returns "simulated".
	 */
	public String getType() {
		return "simulated";
	}

	/**
	 * Get the name for presentation in the UI. This implementation returns
	 * the toString value.
	 * @return The name for use in the UI.
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String getNameForDisplay() {
		return toString();
	}

}
