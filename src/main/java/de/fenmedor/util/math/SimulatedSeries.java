package de.fenmedor.util.math;

import de.fenmedor.gui.tools.chart.data.SeriesChangeEvent;
import de.fenmedor.gui.tools.chart.data.SeriesChangeListener;
import de.fenmedor.gui.tools.chart.interpolator.AbstractInterpolator;
import de.fenmedor.gui.tools.chart.interpolator.Interpolator;
import de.fenmedor.methods.unit.UnitCollection;
import de.fenmedor.model.TimeSeries;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.DateUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains time series data, which are defined by simulated data.
 *
 * Simulated data just defines the y values; the x values result from
 * the start time, the end time and the unit mode.
 *
 * Additionally this class also contains a monteCarloNumber.
 *
 */
public class SimulatedSeries extends Matrix implements TimeSeries {

    /**
     * The logger is named after the package, the same way Matrix names its logger.
     */
    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

    /**
     * Matrix receiving a copy of the values, backing yValues
     */
    private Matrix matrix;
    /**
    * The element which refers to this series
    */
    private Element2 relatedElement;
    /**
     * the array storing the y values
     */
    private double[] yValues;
    /**
     * the array storing the x values
     */
    private double[] xValues;
    /**
     * the interpolator used to interpolate between x values
     */
    private Interpolator interpolator;
    /**
     * true, if some operations requiring an interpolation need to refresh internal structures first
     */
    private boolean dirty;
    /**
     * name of Y axis
     */
    private String yName;
    /**
     * name of X axis
     */
    private String xName = "";
    /**
     * the unit for the y values
     */
    private String yUnit;
    /**
     * the unit for the x values
     */
    private String xUnit = "";
    /**
     * x of the first element
     */
    private double startTime;
    /**
     * x of the last element
     */
    private double endTime;
    /**
     * number of points
     */
    private int length;

    /**
     * the list of change listeners gets notified when the table data changes
     */
    private final List changeListeners = new ArrayList();

    /**
     * Holds the unitMode from application for calculation of xValues
     */
    private final String unitMode;

    /**
     * holds the current monteCarloNumber.
     */
    private int monteCarloNumber = 0;

    /**
     * Create SimulatedSeries with matrix as data source, a row fix and an related Element
     * @param m Matrix (dataSource)
     * @param rowFix specifies the reference on matrix
     * @param relatedElement for this SimulatedSeries like result_x
     * @param startTime specifies first x
     * @param endTime specifies last x
     * @param isTimebased not used
     * @param unitMode specifies the unitMode of the used application
     */
    public SimulatedSeries(Matrix m, int rowFix, Element2 relatedElement, double startTime, double endTime, boolean isTimebased, String unitMode)
    {
        // The series views the given matrix's array, so later writes to m show up in this series.
        super(m);

        this.unitMode = unitMode;

        /**
         * fix row and calculate length of y values
         */
        super.maxRow = rowFix;
        super.minRow = rowFix;
        // The length counts the columns of the source matrix, and this count also sets the number
        // of x values.
        this.length = maxCol - minCol + 1;
        logger.log(Level.FINE, "changed offset to " + offset + ", row fix = " + rowFix + ", length = " + length); //NOI18N

        this.startTime = startTime;
        this.endTime = endTime;
        this.relatedElement = relatedElement;

        // extract props for series
        this.yName = relatedElement.getName();
        if(ModelUtilities.hasProperty(relatedElement, "unit"))
            this.yUnit = (String) ModelUtilities.getProperty(relatedElement, "unit");
        else
            // if no unit is specified define dimensionless unit
            this.yUnit = UnitCollection.dimensionlessLabel;

        // Aggregate-Factor-Elements should have a leftStep interpolator.
        if (AggregateUtilities.isAggregateFactor(this.relatedElement)) {
            // setInterpolator runs from the constructor and calls setData(this), so the
            // interpolator sees a fully set-up series; the yUnit and yName fields must be assigned
            // before this point.
            setInterpolator("leftStep");
        }
        else {
            setInterpolator("linear");
        }
    }

    /**
     * @see #SimulatedSeries(de.fenmedor.util.math.Matrix, int, de.fenmedor.model.elems.Element2, double, double, boolean, java.lang.String)
     * variant to set monteCarloNumber immidiateley
     * @param monteCarloNumber specifies monte carlo number
     */
    public SimulatedSeries(Matrix m, int rowFix, Element2 relatedElement, double startTime, double endTime, boolean isTimebased, String unitMode, int monteCarloNumber)
    {
        this(m, rowFix, relatedElement, startTime, endTime, isTimebased, unitMode);
        // The number is set after the delegated constructor, so any listener notified during
        // construction still sees 0.
        this.monteCarloNumber = monteCarloNumber;
    }

    /**
     * returns x of the first element
     * @return start time
     */
    public double getStartTime()
    {
        return startTime;
    }

    /**
     * returns x of the last element
     * @return end time
     */
    public double getEndTime()
    {
        return endTime;
    }

    public double getMinX()
    {
        return startTime;
    }

    public double getMaxX()
    {
        return endTime;
    }

    /**
     * return the distance to the next x value
     * @return distance of next point
     */
    public double getStepSize()
    {
        // The step size assumes evenly spaced points. With length 1 it divides by zero, giving NaN
        // or an infinity.
        return (endTime - startTime) / (length - 1);
    }

    /**
     *
     * @return values of series
     */
    public double[] getYValues()
    {
        // The copy buffer is created once and then refilled on every call, so the returned array
        // is the same object each time and gets overwritten by later calls.
        if(matrix == null) {
            // The buffer uses the absolute bounds of this view so that copyFrom passes the
            // dimension check.
            matrix = new Matrix(this.minRow, this.maxRow, this.minCol, this.maxCol);
            yValues = this.matrix.data;
        }

        matrix.copyFrom(this);
        return yValues;
    }

    /**
     * @return calculated x values from TimeUtil or reference
     */
    public double[] getXValues()
    {
        // The x values are computed once and cached; later changes to startTime or unitMode are
        // not reflected.
        if(this.xValues == null) {
            // create xValues
            xValues = new double[length];
            // if noUnitMode calculate steps with startTime and stepSize
            if("nounit".equals(this.unitMode)) {
                double stepSize = getStepSize();

                for(int i = 0; i < length; i++) {
                    xValues[i] = this.startTime + i * stepSize;
                }
            }
            else {
                // first value is startTime
                xValues[0] = this.startTime;

                // calculate every New Date by offset bevor inserted in xValues
                for(int i = 1; i < xValues.length - 1; i++) {
                    // Each point advances by one unit of unitMode from the previous point, using
                    // long milliseconds; the last slot is then forced to endTime whatever these
                    // steps reach.
                    xValues[i] = DateUtilities.addUnits((long) xValues[i-1], unitMode, 1).getTime();
                }

                // last value is endTime
                xValues[xValues.length - 1] = this.endTime;
            }
        }
        return xValues;
    }

    public double getValueAt(int index) throws ArrayIndexOutOfBoundsException
    {
        // The index is an absolute column index starting at minCol, not necessarily at 0.
        return this.get(this.minRow, index);
    }

    public int getLength()
    {
        return length;
    }

    /**
     * not implemented
     * @param xvals no affect
     * @param yvals no affect
     * @throws java.lang.IllegalAccessError always
     */
    public void addValues(double[] xvals, double[] yvals)
    {
        throw new IllegalAccessError("values cannot be changed"); // NOI18N
    }

    /**
     * not implemented
     * @throws java.lang.IllegalAccessError always
     */
    public void clear()
    {
        throw new IllegalAccessError("values cannot be changed"); // NOI18N
    }

    /**
     * not implemented
     * @param xpos no affect
     * @param yval no affect
     * @throws java.lang.IllegalAccessError always
     */
    public void addValue(double xpos, double yval)
    {
        throw new IllegalAccessError("values cannot be changed"); // NOI18N
    }

    /**
     * returns the interpolated y value at position x
     * @param x position on x axis
     * @return the value at x or Double.NaN if the value at x
     *         is not part of the table
     */
    public double getValue(double x)
    {
        if (hasInterpolator()) {
            if (dirty) {
                refresh();  // refresh interpolator
            }
            return interpolator.interpolate(x);
        }
        // This path is only reached when there is no interpolator. It uses the same spacing as
        // getStepSize and getXValues.
        int xpos = (int) Math.round((x - startTime) / (endTime - startTime) * (length - 1));
        if (xpos >= 0 && xpos < length) {
            // check, if x == xCurrent (a table entry)
            double xCurrent = startTime + xpos * getStepSize();
            // The tolerance accepts only exact matches, so in practice only x values that hit a
            // table point exactly return a value.
            if (Math.abs(x - xCurrent) < 1e-323) {
                return getValueAt(minCol + xpos);
            }
        }
        return Double.NaN;
    }

    /**
     * Just returns getValue(x)
     * @param x x position on x axis
     * @param index ignored
     * @return the value at x
     */
    public double getValue(double x, int index)
    {
        return getValue(x);
    }

    /**
     * passes this series to the interpolator again
     */
    public void refresh()
    {
        // Clears dirty so that getValue skips the refresh until something sets it again.
        interpolator.setData(this);
        dirty = false;
    }

    /**
     * adds listener to listener list
     * @param csl change listener
     */
    public void addChangeListener(SeriesChangeListener csl)
    {
        changeListeners.add(csl);
    }

    /**
     * removes csl from list of listeners
     * @param csl change listener
     */
    public void removeChangeListener(SeriesChangeListener csl)
    {
        changeListeners.remove(csl);
    }

    /**
     * sets interpolator with given key and initialized with data
     * @param interpolatorKey key to match interpolator
     */
    public void setInterpolator(String interpolatorKey)
    {
        interpolator = AbstractInterpolator.create(interpolatorKey);
        // The new interpolator gets the data right away, so the series is not dirty; listeners are
        // told afterwards.
        interpolator.setData(this);
        dirty = false;
        fireSeriesChanged();
    }

    /**
     * uses the interpolator which is given by this method
     * @param interpolator
     */
    public void setInterpolatorInstance(Interpolator interpolator)
    {
        this.interpolator = interpolator;
        // A null interpolator is allowed and makes getValue use the table lookup instead.
        if(this.interpolator != null)
            this.interpolator.setData(this);
        dirty = false;
        fireSeriesChanged();
    }

    /**
     * @return Key of interpolator
     */
    public String getInterpolator()
    {
        return interpolator != null ? interpolator.getKey() : ""; //NOI18N
    }

    /**
     * @return current interpolator
     */
    public Interpolator getInterpolatorInstance()
    {
        return interpolator;
    }

    /**
     * @return true, if interpolator != null
     */
    public boolean hasInterpolator()
    {
        return interpolator != null;
    }

    /**
     * @return minimum of y values
     */
    public double getMinY()
    {
        // For an empty series, getMinY returns Double.MAX_VALUE and getMaxY returns
        // -Double.MAX_VALUE; NaN values are skipped because comparisons with NaN are false.
        double min = Double.MAX_VALUE;
        // iterate through matrix to detect values which are smaller than min
        for(int i=0; i < length; i++)
        {
            double currentY = getValueAt(minCol + i);
            if(currentY < min)
                min = currentY;
        }
        return min;
    }

    /**
     * @return maximum of y values
     */
    public double getMaxY()
    {
        double max = -Double.MAX_VALUE;
        // iterate through matrix to detect values which are bigger than max
        for(int i=0; i < length; i++)
        {
            double currentY = getValueAt(minCol + i);
            if(currentY > max)
                max = currentY;
        }
        return max;
    }

    /**
     * @returns xUnit
     */
    public String getXunit()
    {
        return xUnit;
    }

    /**
     * Sets yUnit
     *
     * @param unit calculated unit from prop
     */
    public void setYunit(String unit)
    {
        this.yUnit = unit;
    }

    /**
     * @return yUnit
     */
    public String getYunit()
    {
        return yUnit;
    }

    /**
     * @return xName
     */
    public String getXName()
    {
        return xName;
    }

    /**
     * @return yName
     */
    public String getYName()
    {
        return yName;
    }

    /**
     * not implemented
     * @throws java.lang.IllegalAccessError always
     */
    public void unsetValue(double xpos)
    {
        throw new IllegalAccessError("values cannot be changed"); // NOI18N
    }

    /**
     * not implemented
     * @throws java.lang.IllegalAccessError always
     */
    public void removeValuesBetween(double x_from, double x_to)
    {
        throw new IllegalAccessError("values cannot be changed"); // NOI18N
    }

    /**
     * notifies all change listeners
     */
    public void fireSeriesChanged()
    {
        SeriesChangeEvent sce = new SeriesChangeEvent(this);
        // A listener that adds or removes listeners during the notification causes a
        // ConcurrentModificationException.
        for (Iterator it = changeListeners.iterator(); it.hasNext();) {
            SeriesChangeListener scl = (SeriesChangeListener) it.next();
            scl.seriesChanged(sce);
        }
    }

    public Element2 getRelatedElement()
    {
        return this.relatedElement;
    }

    /**
     * @return "simulated"
     */
    public String getType()
    {
        return "simulated";
    }

    /**
     * returns name how this series shown in chart
     * @return string representation of this series
     */
    public String getNameForDisplay()
    {
        return this.toString();
    }

    /**
     * Matrix output with monteCarloNumber
     * @return Matrix + monteCarloNumber
     */
    @Override
    public String toString()
    {
        // The monteCarloNumber tells apart the display names of series that share the same values.
        StringBuffer result = new StringBuffer(super.toString());
        result.append(",monteCarloNumber = "); // NOI18N
        result.append(this.monteCarloNumber);
        return result.toString();
    }

}
