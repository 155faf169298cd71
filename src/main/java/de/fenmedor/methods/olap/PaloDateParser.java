/*
 * Turns Palo element names into epoch milliseconds. parseDate first tries a month abbreviation
 * followed by a year, then a list of date patterns. getPeriodTime maps a period name, such as a
 * month, a quarter or the year, to the first day of that span. Both methods use one shared static
 * calendar, and both return 0 for input they cannot read.
 */
package de.fenmedor.methods.olap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.palo.api.Element;

public class PaloDateParser {

	/**
	 * Shared by all instances; each use clears it first, so no field from an earlier call carries
	 * over.
	 */
	private static final GregorianCalendar calendar = new GregorianCalendar();

	/**
	 * Tried in order from most to least precise. SimpleDateFormat.parse(String) may stop before
	 * the end of the text, so a shorter pattern placed first could accept a full timestamp and
	 * drop its time.
	 */
	private static final SimpleDateFormat[] formats = { new SimpleDateFormat(
			"dd.MM.yyyy HH:mm:ss,SSS"),
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS"),
			new SimpleDateFormat("MM/dd/yyyy HH:mm:ss,SSS"), new SimpleDateFormat(
					"dd.MM.yyyy HH:mm:ss"), new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss"), new SimpleDateFormat(
					"MM/dd/yyyy HH:mm:ss"), new SimpleDateFormat(
					"dd.MM.yyyy HH:mm"), new SimpleDateFormat("yyyy-MM-dd HH:mm"),
			new SimpleDateFormat("MM/dd/yyyy HH:mm"), new SimpleDateFormat(
					"dd.MM.yyyy HH"), new SimpleDateFormat("yyyy-MM-dd HH"),
			new SimpleDateFormat("MM/dd/yyyy HH"),
			new SimpleDateFormat("dd.MM.yyyy"), new SimpleDateFormat("yyyy-MM-dd"),
			new SimpleDateFormat("MM/dd/yyyy"), new SimpleDateFormat("MMM yyyy"),
			new SimpleDateFormat("yyyy") };

	static final String[] monthNames = { "jan", "feb", "mar", "apr", "may",
			"jun", "jul", "aug", "sep", "oct", "nov", "dec" };
	
	/**
	 * Row 0 lists period names and row 1 the zero-based calendar month each starts in. A quarter
	 * maps to its first month, and year maps to January.
	 */
	private static final String[][] quarterTable = { //
			{ "year", "qtr.1", "jan", "feb", "mar",
				"qtr.2", "apr", "may", "jun",
				"qtr.3", "jul", "aug", "sep",
				"qtr.4", "oct", "nov", "dec" },
			{ "0", "0", "0", "1", "2", 
				"3", "3", "4", "5", 
				"6", "6", "7", "8", 
				"9", "9", "10", "11" }
			};

	/**
	 * @return number of miliseconds after Jan 1, 1970 GMT
	 */
	public long parseDate(String date) {
		if (date == null || "".equals(date))
			return 0L;
		// compute first millisecond of the specified month and year
		calendar.clear();
		try {
			date = date.toLowerCase();
			// The first pass expects "mon yyyy", for example "mar 2010" giving March 1. An unknown
			// month prefix, a short or a non-numeric string falls through to the formats below.
			String month = date.substring(0, 3);
			// substring(4) skips the separator at index 3.
			String year = date.substring(4);
			if (!Arrays.asList(monthNames).contains(month))
				throw new ParseException(date, 0);
			calendar.set(Calendar.YEAR, Integer.parseInt(year));

			for (int i = 0; i < monthNames.length; i++) {
				if (month.equals(monthNames[i])) {
					calendar.set(Calendar.MONTH, i);
					break;
				}
			}
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			long time = calendar.getTime().getTime();
			return time;
		} catch (Exception excp) {
			// Fall through and try the java Date formats
		}
		// Once the first pass has failed, a leading fs or hw is removed before the patterns are
		// tried.
		if (date.startsWith("fs") || date.startsWith("hw"))
			date = date.substring(2);
		for (SimpleDateFormat format : PaloDateParser.formats) {
			try {
				Date rawDate = format.parse(date);
				if (rawDate == null)
					continue;
				long time = rawDate.getTime();
				return time;
			} catch (ParseException pe) {
				// Ignore it and try next format
			}
		}
		return 0L; // Catch all!
	}
	
	/**
	 * Example: period qtr.3 and year 2010 give month 6, so the result is July 1, 2010 at midnight
	 * in the default time zone. An unknown period name leaves month 0, January. A non-numeric
	 * year, or any other exception, yields 0.
	 */
	public long getPeriodTime( Element period, Element year){
		try{
		// extrahiere den Monat:
		int month = 0;
		String periodName = period.getName();
		for( int i=0; i< PaloDateParser.quarterTable[0].length;i++){
			if (PaloDateParser.quarterTable[0][i].equalsIgnoreCase( periodName )){
				month = Integer.parseInt( PaloDateParser.quarterTable[1][i]);
				break;
			}
 		}
		int jahr = Integer.parseInt(year.getName());
		PaloDateParser.calendar.clear();
		PaloDateParser.calendar.set(Calendar.YEAR, jahr );
		PaloDateParser.calendar.set(Calendar.MONTH, month);
		PaloDateParser.calendar.set(Calendar.DAY_OF_MONTH, 1);
		return PaloDateParser.calendar.getTime().getTime();		
		}
		catch(Exception ex){
			return 0;			
		}		
	}

}
