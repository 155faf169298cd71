/*
 * Validates a comma-separated list of time values, set through setValues, against the first
 * Simulation of a scenario. Unless the time unit is "nounit", each token is first converted
 * through that unit's date format; it is then checked as a number for range and duplicates.
 * Validation stops at the first problem and returns a list with that single issue; when every
 * value passes it returns null, not an empty list.
 */
package de.fenmedor.methods.validation;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.DefaultIssueElement;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.util.DateUtilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * 
 * This class checks comma separated time values given as String and
 * returns the issues found.
 * 
 *
 */
public class TimeValuesValidator extends AbstractValidator {
	/**
	 * Stays empty until setValues is called, and an empty or blank value gives the "empty" issue.
	 */
	private String values = "";

	/**
	 * Creates a new instance of the class.
	 * 
	 */
	public TimeValuesValidator() {
		super();
	}
	
	public String getValidatorName() {
		return ("timeValues");
	}
	
	public void setValues(String aVal) {
		values = aVal;
	}

public List validate(final Scenario scenario, boolean isSeriouseLevel) {
	// StringTokenizer skips empty tokens, so "," yields no values and ends at the nums.size()
	// check below. Tokens are not trimmed.
	StringTokenizer st = new StringTokenizer(values, ",");
	List returnList = new ArrayList();
	Simulation sim = null;

	ContextManager2 cm = (ContextManager2)children.get("ContextManager");

	if ("".equals(values.trim())) {
		returnList.add(
			new DefaultIssueElement(
				I18N.get("GUI").getString("TimeValuesValidator.empty"),
				null,
				null,
				cm));
		return returnList;
	} else {
		sim = (Simulation) scenario.getElementsByClass(Simulation.class).get(0);
		List entries = new ArrayList();
		List nums = new ArrayList();
		String val;
		String val2;
		String timeUnit = sim.getTimeUnit();
		DateFormat format;

		while (st.hasMoreTokens()) {
			val = st.nextToken();
			val2 = val;
			if (!"nounit".equals(timeUnit)) {
				format = (DateFormat) DateUtilities.formatsByName.get(timeUnit);
				try {
					logger.log(Level.FINE,"TimeValuesValidator,before = "+val);
					// A parsed date becomes its millisecond time through the shared DateUtilities
					// calendar, and that number string replaces val. val2 keeps the user's text
					// for the messages.
					Date placeHolder = format.parse(val);
					Calendar cal = DateUtilities.calendar;
					cal.setTime(placeHolder);							
					val = String.valueOf(cal.getTimeInMillis());
					logger.log(Level.FINE,"TimeValuesValidator,after = "+val);
				} catch (ParseException exp) {
					returnList.add(
						new DefaultIssueElement(
							I18N.get("GUI").getString(
								"TimeValuesValidator.invalidDateVal_{0}",
								val),
							null,
							null,
							cm));
					return returnList;
				} catch (Exception e) {
					// Any other failure during the conversion gives the same invalid-date issue.
					returnList.add(
						new DefaultIssueElement(
							I18N.get("GUI").getString(
								"TimeValuesValidator.invalidDateVal_{0}",
								val),
							null,
							null,
							cm));
					return returnList;
				}
			}

			//It is now a number
			Double numVal;
			try {
				numVal = Double.valueOf(val);
				// Example with "nounit", minX 0 and maxX 10: values "3,12" accept 3 and stop at 12
				// with the too-big issue naming "12".
				if (numVal < sim.getMinX()) {
					returnList.add(
						new DefaultIssueElement(
							I18N.get("GUI").getString(
								"TimeValuesValidator.valToSmall_{0}",
								val2),
							null,
							null,
							cm));
					return returnList;
				}
				if (numVal > sim.getMaxX()) {
					returnList.add(
						new DefaultIssueElement(
							I18N.get("GUI").getString(
								"TimeValuesValidator.valToBig_{0}",
								val2),
							null,
							null,
							cm));
					return returnList;
				}
				nums.add(numVal);
			} catch (NumberFormatException e) {
				returnList.add(
					new DefaultIssueElement(
						I18N.get("GUI").getString(
							"TimeValuesValidator.noNumber_{0}",
							val),
						null,
						null,
						cm));
				return returnList;
			}
			
			
			//was the value more than once in the array
			if (entries.contains(val)) {
				returnList.add(
					new DefaultIssueElement(
						I18N.get("GUI").getString(
							"TimeValuesValidator.date_{0}_moreThanOnce",
							val2),
						null,
						null,
						cm));
				return returnList;
			}
			entries.add(val);
		}//ENDWHILE: check dates

// if we are here, then every date was valid!

		if (nums.size() == 0) {
			returnList.add(
				new DefaultIssueElement(
					I18N.get("GUI").getString("TimeValuesValidator.empty"),
					null,
					null,
					cm));
			return returnList;
		}
		
	}

	return null;//if everything is OK
}

}
