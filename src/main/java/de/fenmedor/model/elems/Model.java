/*
 * Root model element holding the simulation time settings: start, end, step size and time unit.
 * When a time unit is set, start and end are doubles holding epoch milliseconds. setTimeUnit does
 * the unit change and its resets of step, start and end in one undo transaction, provided storage
 * exists and undo is not suppressed. The name comes from the project whenever there is one.
 */
package de.fenmedor.model.elems;

import de.fenmedor.AppUtils;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Model extends Subsystem {

	private boolean unitChanging = false;

	/**
	 * Start and end remain NaN until they are set.
	 */
	private double startTime = Double.NaN;

	private double endTime = Double.NaN;

	/**
	 * Must be 1 whenever timeUnit is not "nounit"; setStepSize enforces this.
	 */
	private double stepSize;

	private Date startDate;
	private Date endDate;

	/**
	 * "nounit" means plain numeric time; any other value is a calendar unit passed to
	 * DateUtilities.
	 */
	private String timeUnit = "nounit";

	/**
	 * Die Geschaeftsschluessel Properties
	 */
	private static final String[] propertyKeys = new String[] { "startTime",
			"BCX", "endTime", "BCX", "stepSize", "BCX", "timeUnit", "BCX", };

   /** Liefert fuer die angegebene Zeiteinheit ein Endzeitpunkt */
    public static Date getDefaultEndDate(String unit) {
        // The end is a fixed base date plus a per-unit count; for example, "months" adds 11
        // months. An unknown unit returns the base date itself.
        Date d1 = DateUtilities.createDate(2007, Calendar.JANUARY, 1);
        if ("years".equals(unit))
            return DateUtilities.addUnits(d1, unit, 10);
        else if ("halfYears".equals(unit))
            return DateUtilities.addUnits(d1, unit, 6);
        else if ("quarters".equals(unit))
            return DateUtilities.addUnits(d1, unit, 3);
        else if ("months".equals(unit))
            return DateUtilities.addUnits(d1, unit, 11);
        else if ("weeks".equals(unit))
            return DateUtilities.addUnits(d1, unit, 51);
        else if ("days".equals(unit))
            return DateUtilities.addUnits(d1, unit, 30);
        else if ("hours".equals(unit))
            return DateUtilities.addUnits(d1, unit, 23);
        else if ("minutes".equals(unit))
            return DateUtilities.addUnits(d1, unit, 59);
        else if ("seconds".equals(unit))
            return DateUtilities.addUnits(d1, unit, 59);
        else
            return d1;
    }

    public Map getPropertyNames() {
		// Built on first call and then cached.
		if (propertyNameMap == null) {
			propertyNameMap = new OverlayMap(super.getPropertyNames(),
					propertyKeys);
		}

		return propertyNameMap;
	}

	public ProducerGroup getProducerGroup() {
		List groups = getElementsByClass(ProducerGroup.class);
		// The first ProducerGroup child, or null if there is none.
		if (groups != null && groups.size() > 0) {
			return (ProducerGroup) groups.get(0);
		}
		return null;
	}

	public double getEndTime() {
		return endTime;
	}

	public void setEndTime(double endTime) {
		Double oldEndTime = new Double(this.endTime);
		this.endTime = endTime;
		handlePropertyChange("endTime", oldEndTime, new Double(endTime));
	}

	public double getStartTime() {
		return startTime;
	}

	public void setStartTime(double startTime) {
		Double oldStartTime = new Double(this.startTime);
		this.startTime = startTime;
		handlePropertyChange("startTime", oldStartTime, new Double(startTime));
	}

	public double getStepSize() {
		return stepSize;
	}

	public void setStepSize(double stepSize) {
		// The check runs before any state changes. For example, unit "days" with 0.5 throws, while
		// under "nounit" any value is accepted.
		if (!this.timeUnit.equals("nounit")
				&& (stepSize != 1.0)) {
			throw new IllegalArgumentException("stepSize must be 1 if "
					+ "time unit is " + this.timeUnit);
		}
		Double temp = new Double(this.stepSize);
		this.stepSize = stepSize;
		handlePropertyChange("stepSize", temp, new Double(stepSize));
	}

	public Date getStartDate() {
		// Derived from startTime by truncating the double to long milliseconds.
		return new Date((long) this.startTime);
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
		// Stores the date's epoch milliseconds as the start time, so getStartDate returns the same
		// instant.
		setStartTime(startDate.getTime());
	}

	public Date getEndDate() {
		return new Date((long) this.endTime);
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
		setEndTime(endDate.getTime());
	}

	public String getTimeUnit() {
		return this.timeUnit;
	}

	/** Setzt die Zeiteinheit und passt Schrittweite, Start und Ende an */
	public void setTimeUnit(String unit) {
		String oldTimeUnit = this.timeUnit;
		this.timeUnit = unit;

	    UndoStorage s = getStorage();
		// With no storage or with undo suppressed, only the unit event fires and step, start and
		// end stay as they are.
		boolean mergeWithNext = AppUtils.suppressUndo;
	    if (s == null || mergeWithNext) {
	    	handlePropertyChange("timeUnit", oldTimeUnit, unit);
            return;
	    }

		String key = "UndoableEdit.Model.setTimeUnit";
		String message = I18N.get("Undo").getString(key);
		UndoTransaction undo = s.createEdit(message, true);
		try {
			// An unchanged unit only fires the event. A new calendar unit resets step to 1, start
			// to the base date and end to the unit's default. Switching to "nounit" sets start 1
			// and end 10 and leaves the step alone.
			if (!oldTimeUnit.equals(unit)) {
				if (!unit.equals("nounit")) {
					this.unitChanging = true;
					// timeUnit was assigned above, so this call passes the step-size check for
					// calendar units.
					setStepSize(1);
					setStartDate(DateUtilities.createDate(2007, Calendar.JANUARY, 1));
					setEndDate(getDefaultEndDate(unit));
					this.unitChanging = false;
				}
				else {
					setStartTime(1);
					setEndTime(10);
				}
			}
			handlePropertyChange("timeUnit", oldTimeUnit, unit);
		} catch (Exception e) {
			// Any exception during the resets rolls the transaction back, and end() closes the
			// transaction in every case.
			undo.rollback(e, message);
		} finally {
			undo.end();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void accept(ElementVisitor2 v) {
		v.visitModel(this);
	}

	/**
	 * Liefert den Namen
	 * <p>
	 * Modelnamen sind immer Projektnamen 
	 * </p>
	 */
	public String getName() {
		// The project's name overrides the element's own name.
		if (getProject() != null) {
			return getProject().getName();
		}
		return super.getName();
	}
	
}
