package de.fenmedor.model.elems;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Map;

/**
 * A model element that stores data of the comparison mode.
 */
public class Description extends Group {

    /**
     * Start and end default to "" and the unit to "months"; the start date starts as null.
     */
    private String endTime = "";
    private String startTime = "";
    private String startDate;
    private String timeUnit = "months";

    /**
     * Name and attribute flag pairs for the four comparison properties.
     */
    private static final String[] propertyAttributes = new String[]{"compareStartTime",
            "BCX", "compareEndTime", "BCX", "compareStartDate", "BCX", "compareTimeUnit", "BCX"};

    @Override
    public Map getPropertyNames() {
        if (propertyNameMap == null) {
            propertyNameMap = new OverlayMap(super.getPropertyNames(),
                    propertyAttributes);
        }
        return propertyNameMap;


    }

    /**
     * Constructs a new instance of {@link Description}, initializing the {@link Element2}s
     * name using {@link I18N}.
     */
    public Description() {
        // The name comes from the "GUI" resource bundle, so it follows the current locale.
        setName(I18N.get("GUI").getString("Description.NAME"));
    }

    /**
     * Returns the start of the compared time period.
     * 
     * @return the start of the compared time period.
     */
    public String getCompareStartTime() {
        return startTime;
    }

    /**
     * Returns the end of the compared time period.
     * 
     * @return the end of the compared time period.
     */
    public String getCompareEndTime() {
        return endTime;
    }

    /**
     * Sets the start of the compared time period.
     */
    public void setCompareStartTime(String startTime) {
        // Each setter fires a change with the previous value so listeners and undo can see the
        // transition.
        String old = this.startTime;
        this.startTime = startTime;
        handlePropertyChange("compareStartTime", old, this.startTime);
    }

    /**
     * Sets the end of the compared time period.
     */
    public void setCompareEndTime(String endTime) {
        String old = this.endTime;
        this.endTime = endTime;
        handlePropertyChange("compareEndTime", old, this.endTime);
    }


    @Override
	public void accept(ElementVisitor2 visitor) {
        visitor.visitDescription(this);
    }

    public String getCompareStartDate() {
        return this.startDate;
    }

    public void setCompareStartDate(String startDate) {
        String old = this.startDate;
        this.startDate = startDate;
        handlePropertyChange("compareStartDate", old, startDate);
    }

    /**
     * @return the timeUnit
     */
    public String getCompareTimeUnit() {
        return this.timeUnit;
    }

    /**
     * @param timeUnit the timeUnit to set
     */
    public void setCompareTimeUnit(String timeUnit) {
        String old = this.timeUnit;
        this.timeUnit = timeUnit;
        handlePropertyChange("compareTimeUnit", old, timeUnit);
    }
}
