/*
 * Holds a model's simulation time settings: start and end time, step size and time unit. Each
 * setter reports its change through handlePropertyChange with the old and new value. Start and end
 * can be set from Dates, in which case the times hold their millisecond values. Changing the time
 * unit inside an undo session also resets the step size and the time range to defaults, so they
 * match the new unit. The end time is shifted by one when the attached simulation does not use the
 * beginning, and the name comes from the project when there is one.
 */
package de.fenmedor.model.elems;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.util.TimeUtil;
import de.fenmedor.model.visitors.ModelVisitor;
import de.fenmedor.LicenceCommands;
import de.fenmedor.undo.UndoEditFactory;
import de.fenmedor.undo.UndoSession;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class Model extends Subsystem {
	/**
	 * Anchor for every default range: getDefaultEndDate counts from it, and setTimeUnit applies it
	 * as the start date.
	 */
	public final static Date defaultStartDate = TimeUtil.createDate(2007,0,1);
	private boolean updatingTimeUnit = false;
	/**
	 * Adds a count that depends on the unit to defaultStartDate; for example "months" adds 11, so
	 * the range spans twelve monthly steps counting the start. Any other unit, including "nounit"
	 * or null, returns the start date itself.
	 */
	public static Date getDefaultEndDate(String timeUnit){
		if("years".equals(timeUnit))
			return TimeUtil.addTime(defaultStartDate,timeUnit,10);
		if("halfYears".equals(timeUnit))
			return TimeUtil.addTime(defaultStartDate,timeUnit,6);
		if("quarters".equals(timeUnit))
			return TimeUtil.addTime(defaultStartDate,timeUnit,3);
		if("months".equals(timeUnit))
			return TimeUtil.addTime(defaultStartDate,timeUnit,11);
		if("weeks".equals(timeUnit))
			return TimeUtil.addTime(defaultStartDate,timeUnit,51);
		if("days".equals(timeUnit))
			return TimeUtil.addTime(defaultStartDate,timeUnit,30);
		if("hours".equals(timeUnit))
			return TimeUtil.addTime(defaultStartDate,timeUnit,23);
		if("minutes".equals(timeUnit))
			return TimeUtil.addTime(defaultStartDate,timeUnit,59);
		if("seconds".equals(timeUnit))
			return TimeUtil.addTime(defaultStartDate,timeUnit,59);
		return defaultStartDate;
	}
	/**
	 * NaN until set; after setStartDate it holds Date milliseconds.
	 */
	private double startTime		= Double.NaN;
	private double endTime			= Double.NaN;
	private double stepSize;
	private Date startDate;
	private Date endDate;
	/**
	 * "nounit" marks plain numeric time; any other unit makes setStepSize accept only 1.
	 */
	private String timeUnit		= "nounit";
	private static final String[] propertyNames = new String[] {
		"startTime",	"BCX",
		"endTime",		"BCX",
		"stepSize",		"BCX",
		"timeUnit",		"BCX"
	};
	public Model(){
		
	}
    /**
     * property names include super's property names
     */
    public Map getPropertyNames(){
        // Built lazily once, merging the superclass names with the pairs declared here.
        if(propertyNameMap==null){
            propertyNameMap = new de.fenmedor.model.PropertyNameMap(super.getPropertyNames(),propertyNames);
        }
        return propertyNameMap;
    }

    /**
     * Gets a (the only) producer-group used to collect the producers
     * @return null if no producer-group available
     */
    public de.fenmedor.model.elems.ProducerGroup getProducerGroup(){
    	// Only the first ProducerGroup found is returned.
    	List producerGroups = getElementsByClass(de.fenmedor.model.elems.ProducerGroup.class);
    	if(producerGroups!=null && producerGroups.size()>0)
    		return (de.fenmedor.model.elems.ProducerGroup)producerGroups.get(0);
    	else
    		return null;
    }
	public double getEndTime(){
		double d = endTime;
		ISimulation sim = getSimulation();
		// For example, a stored 10 is read as 11 when a simulation exists and does not use the
		// beginning; with no simulation the stored value is returned unchanged.
		if(sim!=null && ! sim.getUseBeginning())
			d += 1;
		return d;
	}
	public void setEndTime(double endTime){
		Double oldEndTime = new Double(this.endTime);
		this.endTime = endTime;
		handlePropertyChange("endTime",oldEndTime,new Double(this.endTime));
	}
	public double getStartTime(){
		return startTime;
	}
	public void setStartTime(double startTime){
		Double oldStartTime = new Double(this.startTime);
		this.startTime = startTime;
		handlePropertyChange("startTime",oldStartTime,new Double(this.startTime));
	}
	public double getStepSize(){
		return stepSize;
	}
	public void setStepSize(double stepSize){
		// Checked against the current unit, so setTimeUnit assigns the unit before it calls this.
		if(!this.timeUnit.equals("nounit") && stepSize != 1)
			throw new IllegalArgumentException("stepSize cannot be 1 if time unit is " + this.timeUnit);
		Double oldStepSize = new Double(this.stepSize);
		this.stepSize = stepSize;
		handlePropertyChange("stepSize",oldStepSize,new Double(this.stepSize));
	}
	public Date getStartDate(){
		// The double is truncated to milliseconds, which is meaningful once the time was set from
		// a Date.
		return new Date((long)startTime);
	}
	public void setStartDate(Date date){
		this.startDate = date;
		setStartTime(date.getTime());
	}
	public Date getEndDate(){
		return new Date((long)endTime);
	}
	public void setEndDate(Date date){
		this.endDate = date;
		setEndTime(date.getTime());
	}
	public String getTimeUnit(){
		return timeUnit;
	}
	public void setTimeUnit(String timeUnit){
		String oldUnit = this.timeUnit;
		// Assigned first, so the nested setters below already see the new unit.
		this.timeUnit = timeUnit;
		UndoEditFactory storage = getStorage();
		boolean noUndo = LicenceCommands.noUndo;
		// With no undo storage, or with undo switched off, only the unit change is announced and
		// the time range is left untouched.
		if(storage == null || noUndo){
			handlePropertyChange("timeUnit", oldUnit ,timeUnit);
			return;
		}

		String desc = I18N.get("Undo").getString("UndoableEdit.Model.setTimeUnit");
		// Groups all nested property changes into one undoable edit; any exception is reported to
		// the session, and finally always disposes it.
		UndoSession session = storage.createEdit(desc, true);
		try{
			if(!oldUnit.equals(timeUnit)){
				// A real unit forces step 1 and the default date range; switching back to "nounit"
				// resets the numeric range to 1..10. An unchanged unit only fires the event.
				if(!timeUnit.equals("nounit")){
					updatingTimeUnit = true;
					setStepSize(1);
					setStartDate(defaultStartDate);
					setEndDate(getDefaultEndDate(timeUnit));
					updatingTimeUnit = false;
				} else {
					setStartTime(1);
					setEndTime(10);
				}
			}
			handlePropertyChange("timeUnit", oldUnit ,timeUnit);
		} catch (Exception ex){
			session.reportError(ex, desc);
		} finally {
			session.dispose();
		}
	}

    /**
     * Let the visitor do his specific code
     * Calls the visitee's method in the visitor
     */
    public void accept(ModelVisitor visitor){
        visitor.visitModel(this);
    }
    
    public String getName(){
    	// Delegates to the project when one is attached.
    	if(getProject() != null)
    		return getProject().getName();
    	else
    		return super.getName();
    }


}
