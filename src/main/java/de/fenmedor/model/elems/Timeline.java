package de.fenmedor.model.elems;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The time axis of a chart without the times it excludes: the days of the week marked in
 * excludedDays (Monday at index 0 to Sunday at index 6) and, for each x value of the timeline
 * values, the interval unit starting there. The axis values are the milliseconds themselves.
 */
public class Timeline extends Group implements org.jfree.chart.axis.Timeline {

    /**
     * Each property name is followed by its flag string; getPropertyNames lays these over the
     * inherited names.
     */
    private static final String[] propertyNames = {
        "startTime", "BCX",
        "endTime", "BCX",
        "intervalUnit", "BCX",
        "excludedDays", "BC"
    };

    /** the longest stretch getNextValidValue searches, in interval units */
    private static final int MAX_STEPS = 10000;

    private long startTime;

    private long endTime;

    private String intervalUnit = "days";

    private boolean[] excludedDays = new boolean[7];

    public Map getPropertyNames() {
        if (propertyNameMap == null) {
            propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyNames);
        }
        return propertyNameMap;
    }

    public void accept(ElementVisitor2 visitor) {
        visitor.visitTimeline(this);
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        long old = this.startTime;
        this.startTime = startTime;
        handlePropertyChange("startTime", Long.valueOf(old), Long.valueOf(startTime));
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        long old = this.endTime;
        this.endTime = endTime;
        handlePropertyChange("endTime", Long.valueOf(old), Long.valueOf(endTime));
    }

    public String getIntervalUnit() {
        return intervalUnit;
    }

    public void setIntervalUnit(String intervalUnit) {
        String old = this.intervalUnit;
        this.intervalUnit = intervalUnit;
        handlePropertyChange("intervalUnit", old, intervalUnit);
    }

    /**
     * @return a copy; changes take effect through setExcludedDays
     */
    public boolean[] getExcludedDays() {
        // Changing the returned array has no effect on the timeline.
        return excludedDays.clone();
    }

    public void setExcludedDays(boolean[] excludedDays) {
        boolean[] old = this.excludedDays;
        // The caller's array is copied, so later changes to it are not seen. It needs seven
        // entries, because containsDomainValue indexes it up to 6.
        this.excludedDays = excludedDays.clone();
        handlePropertyChange("excludedDays", old, this.excludedDays);
    }

    /**
     * The series of excluded times, made and added on first use.
     */
    public ChartData getTimelineValues() {
        // On a timeline without a series, this getter adds an element to the tree.
        List values = getElementsByClass(XYSeries.class);
        if (values.isEmpty()) {
            XYSeries series = new XYSeries();
            addElement(series);
            return series;
        }
        return (ChartData) values.get(0);
    }

    /**
     * The first time after the given one, stepping by the interval unit, that the timeline
     * contains; the given time itself if none is found.
     */
    public long getNextValidValue(long millisecond) {
        long t = millisecond;
        for (int i = 0; i < MAX_STEPS; i++) {
            // The search starts one unit after the given time, so the given time itself is never
            // tested.
            t = DateUtilities.addUnits(t, intervalUnit, 1).getTime();
            if (containsDomainValue(t)) {
                return t;
            }
        }
        // This is reached when no contained time lies within MAX_STEPS units, for example when all
        // seven days are excluded.
        return millisecond;
    }

    public long toTimelineValue(long millisecond) {
        return millisecond;
    }

    public long toTimelineValue(Date date) {
        return date.getTime();
    }

    public long toMillisecond(long timelineValue) {
        return timelineValue;
    }

    public boolean containsDomainValue(long millisecond) {
        // Calendar.getInstance uses the default time zone, so the weekday of a given millisecond
        // depends on that zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisecond);
        // Calendar counts from Sunday (1), excludedDays from Monday (0)
        int day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Sunday gives (1 + 5) % 7 = 6 and Monday gives (2 + 5) % 7 = 0.
        if (excludedDays[day]) {
            return false;
        }
        List values = getElementsByClass(XYSeries.class);
        if (!values.isEmpty()) {
            double[] xs = ((XYSeries) values.get(0)).getXValues();
            for (int i = 0; i < xs.length; i++) {
                // The x values are doubles, and the cast drops any fraction of a millisecond.
                long from = (long) xs[i];
                if (millisecond >= from
                        && millisecond < DateUtilities.addUnits(from, intervalUnit, 1).getTime()) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean containsDomainValue(Date date) {
        return containsDomainValue(date.getTime());
    }

    /**
     * Whether every interval unit from the one time to the other is contained.
     */
    public boolean containsDomainRange(long fromMillisecond, long toMillisecond) {
        // Only the start of each unit from fromMillisecond on is tested. A range with from after
        // to contains no start and gives true.
        for (long t = fromMillisecond; t <= toMillisecond;
                t = DateUtilities.addUnits(t, intervalUnit, 1).getTime()) {
            if (!containsDomainValue(t)) {
                return false;
            }
        }
        return true;
    }

    public boolean containsDomainRange(Date from, Date to) {
        return containsDomainRange(from.getTime(), to.getTime());
    }
}
