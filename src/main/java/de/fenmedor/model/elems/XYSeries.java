/*
 * Holds one chart series of (x, y) points, kept sorted by x in parallel arrays. Slots in xValues
 * past length are padded with Double.MAX_VALUE, so Arrays.binarySearch over the whole array still
 * finds insertion points. Value mutators first snapshot the arrays into the prev fields, then
 * change them, then call fireSeriesChanged. That call rebuilds the cached text, fires a "text"
 * property change with the old and new comma lists, and notifies SeriesChangeListeners. An
 * optional Interpolator is bound to the series and shared with SimSeries in the enclosing
 * Scenario, and spreadsheet coordinates are stored as JSON text.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.chart.data.SeriesChangeEvent;
import de.fenmedor.gui.tools.chart.data.SeriesChangeListener;
import de.fenmedor.gui.tools.chart.interpolator.AbstractInterpolator;
import de.fenmedor.gui.tools.chart.interpolator.Interpolator;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ITransformation;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.util.LogConfigurator;

import java.beans.PropertyChangeEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class XYSeries extends AbstractModelElement implements ChartData {

    private static final String expectedNameFormat = I18N.get("Model").getString("XYSeries.name_expected__1");
    private static final String desiredNameFormat = I18N.get("Model").getString("XYSeries.name_desired__1");
    private static final String inputNameFormat = I18N.get("Model").getString("XYSeries.name_input__1");
    /**
     * Alternating pairs of property name and flag string; getPropertyNames lays them over the
     * inherited property names through OverlayMap.
     */
    private static final String[] propertyFlags = {
        "ref", "BCIX", "text", "CX", "type", "BCX", "interpolator", "BCX",
        "xName", "B", "xunit", "BX", "yName", "B", "yunit", "BX",
        "interpolatorInstance", "", "name", "BCX", 
            "olapTimeMap", "BCX", "olapElementTime", "BCX", "xcoords", "BX"};
    private Logger log = Logger.getLogger(this.getClass().getPackage().getName());
    /**
     * Only the first length entries are data, in ascending order; the rest are Double.MAX_VALUE
     * padding, except after setText, which sizes the arrays exactly.
     */
    private double[] xValues;
    private double[] yValues;
    /**
     * Copies taken before a change so that fireValuesChanged can report the previous text;
     * prevLength gives how many of their entries are valid.
     */
    private double[] prevXValues;
    private double[] prevYValues;
    private int length;
    private int prevLength;
    /**
     * Initial array size, which clear reuses.
     */
    private int capacity;
    private Interpolator interpolator;
    private String type = "expected";
    private String xunit = "";
    private String yunit = "";
    private String xName = "";
    private String yName = "";
    private String text = "";
    private Element2 ref;
    private final ArrayList changeListeners = new ArrayList();
    private boolean olapTimeMap = true;
    private int olapElementTime;
    private String xcoords = "";
    /**
     * Parsed form of xcoords as String[] rows; because it is transient, getXCoords rebuilds it
     * lazily.
     */
    private transient List coordList;
    
    public XYSeries() {
        this(10);
    }
    
    public boolean getOlapTimeMap() {
        return olapTimeMap;
    }
    
    public void setOlapTimeMap(boolean olapTimeMap) {
        boolean old = this.olapTimeMap;
        this.olapTimeMap = olapTimeMap;
        this.handlePropertyChange("olapTimeMap", old, this.olapTimeMap);
    }

    /**
     * A negative capacity is rejected, and xValues is padded so binary search works on the empty
     * series.
     */
    public XYSeries(int capacity) {
        super();
        if (capacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + capacity);
        }
        this.capacity = capacity;
        this.xValues = new double[capacity];
        this.yValues = new double[capacity];
        this.prevXValues = new double[capacity];
        this.prevYValues = new double[capacity];
        Arrays.fill(this.xValues, Double.MAX_VALUE);
        this.length = 0;
        this.prevLength = 0;
    }

    /**
     * Copies length points plus the type, units, names and interpolator key from another
     * ChartData. The arrays get the larger of length and 10 slots, with the xValues tail padded.
     * The source arrays must hold at least length entries, or arraycopy throws.
     */
    public XYSeries(ChartData seriesData) {
        super();
        this.capacity = 10;
        length = seriesData.getLength();
        type = seriesData.getType();
        xunit = seriesData.getXunit();
        yunit = seriesData.getYunit();
        xName = seriesData.getXName();
        yName = seriesData.getYName();

        xValues = new double[(length > capacity) ? length : capacity];
        yValues = new double[(length > capacity) ? length : capacity];
        prevXValues = new double[0];
        prevYValues = new double[0];
        System.arraycopy(seriesData.getXValues(), 0, this.xValues, 0, length);
        System.arraycopy(seriesData.getYValues(), 0, this.yValues, 0, length);
        for (int i = length; i < this.xValues.length; i++) {
            this.xValues[i] = Double.MAX_VALUE;
        }
        // Runs last because setInterpolator binds the new interpolator to the copied data and
        // fires change events.
        setInterpolator(seriesData.getInterpolator());
    }

    public Map getPropertyNames() {
        // Built once and cached in the inherited propertyNameMap.
        if (propertyNameMap == null) {
            propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyFlags);
        }
        return propertyNameMap;
    }

    /**
     * Moves this series from the old reference's reference set to the new one's, where those are
     * INodeSupport, then fires a "ref" change; passing null only unlinks.
     */
    public void setRef(Element2 ref) {
        Element2 oldRef = this.ref;
        if (this.ref != null) {
            if (this.ref instanceof INodeSupport) {
                ((INodeSupport) this.ref).removeReference(this);
            }
        }
        this.ref = ref;
        if (this.ref != null) {
            if (this.ref instanceof INodeSupport) {
                ((INodeSupport) this.ref).addReference(this);
            }
        }
        handlePropertyChange("ref", oldRef, ref);
    }

    public Element2 getRef() {
        return ref;
    }

    public void addChangeListener(SeriesChangeListener l) {
        changeListeners.add(l);
    }

    public void removeChangeListener(SeriesChangeListener l) {
        changeListeners.remove(l);
    }

    /**
     * Order matters: the text is refreshed first so it matches the arrays, then the "text" change
     * is fired from the snapshots, then the series listeners receive a SeriesChangeEvent.
     */
    protected void fireSeriesChanged() {

        text = getText(false);
        fireValuesChanged();
        SeriesChangeEvent e = new SeriesChangeEvent(this);
        Iterator iter = changeListeners.iterator();
        while (iter.hasNext()) {
            ((SeriesChangeListener) iter.next()).seriesChanged(e);
        }
    }

    /**
     * Returns a full-length copy, padding included.
     */
    private double[] fillArray(double[] doubleArray) {
        double[] tmpArray = new double[doubleArray.length];
        for (int i = 0; i < doubleArray.length; i++) {
            tmpArray[i] = doubleArray[i];
        }
        return tmpArray;
    }

    /**
     * The argument must be a Transformation, or the cast throws. With getCopy set, the
     * absolute-transform path runs; otherwise the arrays are snapshotted and the transformation
     * changes this series in place. prevLength stays as it was.
     */
    public void transform(ITransformation transformation) {
        if (((Transformation) transformation).getCopy()) {
            copyTransform((Transformation) transformation);
        } else {
            prevXValues = fillArray(xValues);
            prevYValues = fillArray(yValues);
            transformation.transform(this);
            fireSeriesChanged();
        }
    }

    private void copyTransform(Transformation transformation) {
        prevXValues = fillArray(xValues);
        prevYValues = fillArray(yValues);
        transformation.absoluteTransform(this);
        fireSeriesChanged();
    }

    /**
     * Same as the single-argument transform, but passes sumLinked on to the transformation.
     */
    public void transform(ITransformation transformation, boolean sumLinked) {
        if (((Transformation) transformation).getCopy()) {
            copyTransform((Transformation) transformation);
        } else {
            prevXValues = fillArray(xValues);
            prevYValues = fillArray(yValues);
            transformation.transform(this, sumLinked);
            fireSeriesChanged();
        }
    }

    /**
     * Adds pairs up to the shorter array's length, with one snapshot and one change notification
     * in total; an x that is already present only gets its y overwritten.
     */
    public void addValues(double[] xs, double[] ys) {
        prevXValues = fillArray(xValues);
        prevYValues = fillArray(yValues);
        prevLength = length;
        for (int i = 0; i < Math.min(xs.length, ys.length); i++) {
            addValueWorker(xs[i], ys[i]);
        }
        fireSeriesChanged();
    }

    /**
     * Replaces the arrays with fresh, padded ones of the original capacity, then rebinds the
     * interpolator to the emptied data.
     */
    public void clear() {
        prevXValues = fillArray(xValues);
        prevYValues = fillArray(yValues);
        prevLength = length;
        xValues = new double[capacity];
        yValues = new double[capacity];
        Arrays.fill(xValues, Double.MAX_VALUE);
        length = 0;
        fireSeriesChanged();
        updateInterpolator();
    }

    public void addValue(double x, double y) {
        if (Double.isNaN(y)) {
            System.out.println();
        }
        // Without an enclosing Model, x is stored unchanged.
        Model model = (Model) getAncestorByClass(Model.class);
        if (model != null) {
            String timeUnit = model.getTimeUnit();
            if (!"nounit".equals(timeUnit)) {
                if (!"dependent".equals(type)) {
                    // When the model has a time unit and the series is not "dependent", x goes
                    // through DateUtilities.addUnits and is replaced by the resulting date's epoch
                    // milliseconds.
                    Date d = DateUtilities.addUnits((long) x, timeUnit, 0);
                    x = d.getTime(); //long
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    int year = c.get(Calendar.YEAR);
                    // A point whose converted date falls outside the years 1900 to 9999 is dropped
                    // with no change and no event.
                    if (year < 1900 || year > 9999) {
                        // incorrect years are not reported for aggregate factors
                        if( ! AggregateUtilities.isAggregateFactor( getParentElement() ) ) {
                            LogConfigurator.getErrorHandler()
                                    .userError("XYSeries.incorrectYear_{0}", new Object[]{year});
                        }
                        return;
                    }
                }
            }
        }

        prevXValues = fillArray(xValues);
        prevYValues = fillArray(yValues);
        prevLength = length;
        addValueWorker(x, y);
        fireSeriesChanged();
    }

    /**
     * Works on the raw arrays without snapshotting or firing, and replaces only the y of an x that
     * already exists. Otherwise, binarySearch's negative result is turned into an insertion point:
     * for xValues [1, 3, MAX...] with length 2 and x = 2, it returns -2, so the index is 1 and 3
     * shifts right.
     */
    private void addValueWorker(double x, double y) {
        int index;
        if (length == 0) {
            xValues[0] = x;
            yValues[0] = y;
            length++;
        } else {
            index = Arrays.binarySearch(xValues, x);
            if (index >= 0) {
                yValues[index] = y;
            } else {
                index = -(index + 1);
                // Grows while fewer than two free slots remain, so at least one padding slot
                // always follows the data; for example, length 9 in an array of 10 grows before
                // inserting.
                if (length + 1 >= xValues.length) {
                    increaseCapacity();
                }
                if (length > index) {
                    System.arraycopy(xValues, index, xValues, index + 1, length - index);
                    System.arraycopy(yValues, index, yValues, index + 1, length - index);
                } else {
                    index = length;
                }
                length++;
                xValues[index] = x;
                yValues[index] = y;
            }
        }
    }

    /**
     * Removes the point whose x matches exactly; the index < length check keeps matches in the
     * padding from counting. The tail shifts left one slot and the freed last slot is padded
     * again, so later searches stay sorted. An unknown x only logs.
     */
    public void unsetValue(double x) {
        log.finest("unsetting value, size = " + length);
        int index = Arrays.binarySearch(xValues, x);
        if (index >= 0 && index < length) {
            log.finer("arraycopy(#" + xValues.length + "," + index + ",#" + yValues.length + "," + (index + 1) + "," + (length - index) + ")");
            prevXValues = fillArray(xValues);
            prevYValues = fillArray(yValues);
            prevLength = length;
            System.arraycopy(xValues, index + 1, xValues, index, (length - index) - 1);
            System.arraycopy(yValues, index + 1, yValues, index, (length - index) - 1);
            length--;
            xValues[length] = Double.MAX_VALUE;
            fireSeriesChanged();
        } else {
            log.finer("unset: " + x + " not found (index=" + index + ")");
        }
    }

    /**
     * Grows both arrays to 1.5 times their size plus one (for example, 10 to 16), pads the new
     * xValues tail, then rebinds the interpolator to the new arrays.
     */
    private void increaseCapacity() {
        int newcap = (int) (xValues.length * 1.5) + 1;
        double[] xTemp = new double[newcap];
        double[] yTemp = new double[newcap];
        Arrays.fill(xTemp, Double.MAX_VALUE);
        System.arraycopy(this.xValues, 0, xTemp, 0, this.xValues.length);
        System.arraycopy(this.yValues, 0, yTemp, 0, this.yValues.length);
        this.xValues = xTemp;
        this.yValues = yTemp;

        updateInterpolator();
    }

    /**
     * With an interpolator, the result is whatever interpolate(x) returns. Otherwise, only an
     * exact x within [minX, maxX] yields its y; any other x, or an empty series, gives NaN.
     */
    public double getValue(double x) {
        int index;
        if (hasInterpolator()) {
            return interpolator.interpolate(x);
        }
        if (x < getMinX() || x > getMaxX()) {
            return Double.NaN;
        }
        index = Arrays.binarySearch(xValues, x);
        if (index >= 0 && index <= length - 1) {
            return yValues[index];
        }
        return Double.NaN;
    }

    /**
     * The flag is ignored.
     */
    public double getValue(double x, int flag) {
        return getValue(x);
    }

    /**
     * Returns the internal array rather than a copy, including the entries past getLength.
     */
    public double[] getYValues() {
        return yValues;
    }

    public double[] getYValues(int i) {
        return getYValues();
    }

    public double[] getXValues() {
        return xValues;
    }

    public int getLength() {
        return length;
    }

    /**
     * Detaches the old interpolator, then creates one from the key through
     * AbstractInterpolator.create and binds it to this series. It then shares it with linked
     * SimSeries and fires both series and "interpolator" property changes.
     */
    public void setInterpolator(String interpolatorKey) {
        String oldInterpolator = getInterpolator();
        if (interpolator != null) {
            interpolator.setData(null);
        }
        interpolator = AbstractInterpolator.create(interpolatorKey);
        interpolator.setData(this);
        notifySimseries();
        fireSeriesChanged();
        handlePropertyChange("interpolator", oldInterpolator, interpolatorKey);
    }

    /**
     * Re-sends this series to the interpolator after the arrays have been replaced or grown.
     */
    public void updateInterpolator() {
        if (interpolator != null) {
            interpolator.setData(this);
        }
    }

    /**
     * Accepts null. SimSeries notification and series events happen only when the interpolator key
     * changes, with null counting as the empty key; the property change always fires.
     */
    public void setInterpolatorInstance(Interpolator interpolator) {
        String oldInterpolator = getInterpolator();
        if (this.interpolator != null) {
            this.interpolator.setData(null);
        }
        this.interpolator = interpolator;
        if (this.interpolator != null) {
            this.interpolator.setData(this);
        }
        if (!getInterpolator().equals(oldInterpolator)) {
            notifySimseries();
            fireSeriesChanged();
        }
        handlePropertyChange("interpolator", oldInterpolator, getInterpolator());
    }

    /**
     * Finds SimSeries in the enclosing Scenario whose ref is this series and hands each of them
     * the current interpolator. For an "input" series with no such SimSeries, the first SimSeries
     * under the parent is linked instead, and that parent must be a Factor. Outside a Scenario,
     * nothing happens.
     */
    private void notifySimseries() {
        Scenario scenario = (Scenario) getAncestorByClass(Scenario.class);
        if (scenario != null) {
            List elementList = scenario.findElementsByClassAndProperty(SimSeries.class,
                    "ref", this, 2);
            if ("input".equals(type) && elementList.size() == 0) {
                Factor factor = (Factor) getParentElement();
                if (factor != null) {
                    List simSeries = factor.getElementsByClass(SimSeries.class);
                    if (simSeries.size() > 0) {
                        SimSeries first = (SimSeries) simSeries.get(0);
                        first.setRef(this);
                        first.setInterpolatorInstance(interpolator);
                    }
                }
            }
            Iterator iter = elementList.iterator();
            while (iter.hasNext()) {
                SimSeries sr = (SimSeries) iter.next();
                sr.setInterpolatorInstance(interpolator);
            }
        }
    }

    public Interpolator getInterpolatorInstance() {
        return interpolator;
    }

    public boolean hasInterpolator() {
        return (interpolator != null);
    }

    public String getInterpolator() {
        return (interpolator != null) ? interpolator.getKey() : "";
    }

    /**
     * The data is sorted, so the first and last valid entries are the extremes; an empty series
     * gives NaN.
     */
    public double getMinX() {
        if (length > 0) {
            return xValues[0];
        }
        return Double.NaN;
    }

    public double getMaxX() {
        if (length > 0) {
            return xValues[length - 1];
        }
        return Double.NaN;
    }

    /**
     * Linear scan over the valid entries; a NaN y never wins the comparison, so it is skipped.
     */
    public double getMinY() {
        int i;
        double yMin = Double.MAX_VALUE;
        if (length > 0) {
            for (i = 0; i < length; i++) {
                yMin = (yValues[i] < yMin) ? yValues[i] : yMin;
            }
            return yMin;
        }
        return Double.NaN;
    }

    public double getMaxY() {
        int i;
        double yMax = (-1) * Double.MAX_VALUE;
        if (length > 0) {
            for (i = 0; i < length; i++) {
                yMax = (yValues[i] > yMax) ? yValues[i] : yMax;
            }
            return yMax;
        }
        return Double.NaN;
    }

    public String getXunit() {
        return xunit;
    }

    public String getYunit() {
        return yunit;
    }

    /**
     * Fills an empty x name lazily from the Glossary bundle ("Dependencies" for "dependent"
     * series, "Time" otherwise) and stores it without firing a change.
     */
    public String getXName() {
        if (ModelUtilities.isEmptyString(xName)) {
            if ("dependent".equals(type)) {
                xName = I18N.get("Glossary").getString("Dependencies");
            } else {
                xName = I18N.get("Glossary").getString("Time");
            }
        }
        return xName;
    }

    /**
     * Defaults to the parent element's name, so a parent is required while yName is empty.
     */
    public String getYName() {
        if (ModelUtilities.isEmptyString(yName)) {
            yName = getParentElement().getName();
        }
        return yName;
    }

    public void setXName(String xName) {
        String oldval = this.xName;
        this.xName = xName;
        handlePropertyChange("xName", oldval, this.xName);
    }

    public void setXunit(String xunit) {
        String oldval = this.xunit;
        this.xunit = xunit;
        handlePropertyChange("xunit", oldval, xunit);
    }
    
    public String getXcoords() {
        return this.xcoords;
    }
    
    public void setXcoords(String xcoords) {
        String old = this.xcoords;
        this.xcoords = xcoords;
        this.handlePropertyChange("xcoords", old, this.xcoords);
    }
    
    
    public void setYName(String yName) {
        String oldval = this.yName;
        this.yName = yName;
        handlePropertyChange("yName", oldval, this.yName);
    }

    public void setYunit(String yunit) {
        String oldval = this.yunit;
        this.yunit = yunit;
        handlePropertyChange("yunit", oldval, yunit);
    }

    /**
     * Parses a comma list x1,y1,x2,y2,... in the given order without sorting; for example,
     * "1,5,2,6" gives (1,5) and (2,6). The raw text is stored first. Fewer than two tokens leave
     * the data as it is, and an odd count empties the series and warns. The new arrays match the
     * pair count exactly, and a token that is not a number throws NumberFormatException.
     */
    public void setText(String text) {
        this.text = text;
        StringTokenizer tokenizer = new StringTokenizer(text, ",");
        int l = tokenizer.countTokens();
        if (l / 2 == 0) {
            return;
        }
        if (tokenizer.countTokens() % 2 == 1) {
            length = 0;
            LogConfigurator.getErrorHandler().reportWarning("ignoring_xyseries_for_{0}_odd_no_values", new Object[]{getName()});
            return;
        }
        prevXValues = fillArray(xValues);
        prevYValues = fillArray(yValues);
        prevLength = length;
        length = l / 2;// number of value pairs
        xValues = new double[length];
        yValues = new double[length];
        for (int i = 0; i < length; i++) {
            xValues[i] = Double.parseDouble(tokenizer.nextToken());
            yValues[i] = Double.parseDouble(tokenizer.nextToken());
        }
        updateInterpolator();
        fireSeriesChanged();
    }

    /**
     * Renders the current or snapshotted points as comma-joined x,y pairs; for example, x [1, 2]
     * and y [5, 6] give "1.0,5.0,2.0,6.0", and an empty series gives the empty string.
     */
    private String getText(boolean prev) {
        double[] xArray, yArray;
        if (prev) {
            xArray = this.prevXValues;
            yArray = this.prevYValues;
        } else {
            xArray = this.xValues;
            yArray = this.yValues;
        }
        StringBuffer sb = new StringBuffer();
        int len = prev ? prevLength : length;
        if (len > 0) {
            for (int i = 0; i < len - 1; i++) {
                sb.append(xArray[i]).append(",").append(yArray[i]).append(",");
            }
            sb.append(xArray[len - 1]);
            sb.append(",").append(yArray[len - 1]);
        }
        return sb.toString();
    }

    public String getText() {
        return text;
    }

    public void accept(ElementVisitor2 visitor) {
        // Only leaveElement is called on the visitor.
        visitor.leaveElement(this);
    }

    /**
     * Compares the snapshot text with the current text, so the prev fields must be set before the
     * change.
     */
    public void fireValuesChanged() {
        log.finest("xyseries:fireValuesChanged!");
        handlePropertyChange("text", getText(true), getText(false));
    }

    /**
     * Removes every point strictly between a and b, swapping the bounds if reversed; a NaN bound
     * does nothing. The loop runs from the end so unsetValue's left shift never moves a point not
     * yet visited, and it stops at the first x not above a because the data is sorted. For
     * example, x [1, 2, 3, 4] with a = 1.5 and b = 3.5 removes 3, then 2.
     */
    public void removeValuesBetween(double a, double b) {
        if (Double.isNaN(a) || Double.isNaN(b)) {
            return;
        }
        boolean valuesRemoved = false;
        if (a > b) {
            double save = a;
            a = b;
            b = save;
        }
        log.finest("removeInterval: " + a + " <= " + b);
        // for unsetting we must go through the series in reverse:
        for (int i = length - 1; i >= 0; i--) {
            if (xValues[i] <= a) {
                break;
            }
            if (xValues[i] < b) {
                log.finest("Unsetting " + xValues[i]);
                unsetValue(xValues[i]);
                valuesRemoved = true;
            }
        }
        // Each unsetValue call has already fired its own events; this adds one more at the end.
        if (valuesRemoved) {
            fireSeriesChanged();
        }
    }

    /**
     * Besides its own change event, forwards the name change to every referencing Curve; every
     * reference must be an INodeSupport.
     */
    public void setName(String name) {
        String oldName = getName();
        this.name = name;
        handlePropertyChange("name", oldName, name);
        Iterator iter = getReferences().iterator();
        while (iter.hasNext()) {
            INodeSupport el = (INodeSupport) iter.next();
            if (el instanceof Curve) {
                el.handlePropertyChange("name", oldName, name);
            }
        }
    }

    /**
     * Inside a Factor, the factor's display name is used instead of the stored name; both go
     * through formatName.
     */
    public String getName() {
        Factor factor;
        if ((factor = (Factor) getAncestorByClass(Factor.class)) != null) {
            return formatName(factor.getNameForDisplay());
        } else if (!ModelUtilities.isEmptyString(name))
        {
            return formatName(name);
        }
        return super.getName();
    }

    public String getNameForDisplay() {
        return getName();
    }

    /**
     * Picks the message format by type, treating any type other than desired and expected as
     * input. If the format has a part beginning with "(" after its first character, a name already
     * ending in that part is returned unchanged, so formatting twice does not repeat it.
     */
    private String formatName(String name) {
        String tmp;
        int b, e;
        boolean formattedAlready = false;
        String format;
        if ("desired".equals(type)) {
            format = XYSeries.desiredNameFormat;
        } else if ("expected".equals(type)) {
            format = XYSeries.expectedNameFormat;
        } else {
            format = XYSeries.inputNameFormat;
        }

        b = format.indexOf("(");
        e = format.length();
        if (b > 0) {
            tmp = format.substring(b, e);
            formattedAlready = name.endsWith(tmp);
        }
        return formattedAlready ? name : MessageFormat.format(format, new Object[]{name});
    }

    /**
     * In a Table, the trace element's parent is used, so a trace must be set there.
     */
    public Element2 getRelatedElement() {
        if (getParentElement() instanceof Table) {
            return getTrace().getParentElement();
        }
        return getParentElement();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        String old = getType();
        this.type = type;
        handlePropertyChange("type", old, this.type);
    }


    /**
     * Extends the series to the referenced element's new start or end time by adding a point with
     * a NaN y there; addValue's time conversion applies to it. On an empty series, min and max x
     * are NaN, so the comparison fails and nothing is added.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();
        double myvalue, refvalue;
        if ("startTime".equals(property)) {
            myvalue = getMinX();
            refvalue = ((Double) evt.getNewValue()).doubleValue();
            if (refvalue < myvalue) {
                addValue(refvalue, Double.NaN);
            }
        } else if ("endTime".equals(property)) {
            myvalue = getMaxX();
            refvalue = ((Double) evt.getNewValue()).doubleValue();
            if (refvalue > myvalue) {
                addValue(refvalue, Double.NaN);
            }
        }

    }


    /**
     * Returns the live listener list.
     */
    public List getChangeListeners() {
        return this.changeListeners;
    }
    
    /**
     * Adds the points, keeps the coordinate rows and stores them through setXcoords as a JSON
     * array of string arrays; for example, rows {"A","B"} and {"C"} become [["A","B"],["C"]].
     * Every element of xcoords must be a String[].
     */
    public void addValues(double[] x, double[] y, List xcoords) {
        addValues(x, y);
        this.coordList = xcoords;
        JSONArray coordarray = new JSONArray();
        JSONArray cellarray;
        for(Iterator i = xcoords.iterator(); i.hasNext();) {
            cellarray = new JSONArray();
            String[] cells = (String[])i.next();
            for (String cell : cells) {
                cellarray.put(cell);
            }
            coordarray.put(cellarray);
        }
        this.setXcoords(coordarray.toString());
    }
        
    /**
     * Rebuilds the rows from the JSON text only while coordList is null, such as after this
     * transient field is lost in deserialization. A parse error keeps whatever rows were read so
     * far, and an empty xcoords string yields null.
     */
    public List getXCoords() {
        if (this.coordList == null && this.xcoords.length() > 0) {
            this.coordList = new ArrayList();
            JSONArray coords, coord;
            int len, sublen;
            String[] cells;
            try {
                coords = new JSONArray(this.xcoords);
                len = coords.length();
                for (int i = 0; i < len; i++) {
                    coord = coords.getJSONArray(i);
                    sublen = coord.length();
                    cells = new String[sublen];
                    for (int j = 0; j < sublen; j++) {
                        cells[ j ] = coord.getString(j);
                    }
                    this.coordList.add(cells);
                }
            } catch (JSONException ex) {
            }
        }
        return this.coordList;
    }

    public int getOlapElementTime() {
        return olapElementTime;
    }

    public void setOlapElementTime(int olapElementTime) {
        int old = this.olapElementTime;
        this.olapElementTime = olapElementTime;
        handlePropertyChange("olapElementTime", old, this.olapElementTime);
    }

}
