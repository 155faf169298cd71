/*
 * Converts date text and period and year elements to epoch milliseconds, returning 0 when nothing
 * can be read. Both methods use one static calendar shared by every instance and clear it before
 * setting fields. Unset fields therefore fall back to the calendar's cleared defaults.
 */
package de.fenmedor.methods.olap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.palo.api.Element;

public class OlapDateParser 
{
	private static final GregorianCalendar calendar = new GregorianCalendar();
	
	/**
	 * Tried in this order; SimpleDateFormat.parse(String) accepts a match at the start of the text
	 * and ignores the rest, so longer patterns precede the shorter ones they begin with.
	 */
	private static final SimpleDateFormat[] DATE_FORMATS = 
	{
		new SimpleDateFormat("dd.MM.yyyy HH:mm:ss,SSS"),
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS"),
		new SimpleDateFormat("MM/dd/yyyy HH:mm:ss,SSS"),
		new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"),
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
		new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"),
		new SimpleDateFormat("dd.MM.yyyy HH:mm"),
		new SimpleDateFormat("yyyy-MM-dd HH:mm"),
		new SimpleDateFormat("MM/dd/yyyy HH:mm"),
		new SimpleDateFormat("dd.MM.yyyy HH"),
		new SimpleDateFormat("yyyy-MM-dd HH"),
		new SimpleDateFormat("MM/dd/yyyy HH"),
		new SimpleDateFormat("dd.MM.yyyy"),
		new SimpleDateFormat("yyyy-MM-dd"),
		new SimpleDateFormat("MM/dd/yyyy"),
		new SimpleDateFormat("MMM yyyy"),
		new SimpleDateFormat("yyyy"),
	};

	/**
	 * Parses "mon yyyy" first, then the known date formats; returns 0 if nothing matches.
	 */
	public long parseDate(String string) 
	{
		if(string == null || "".equals(string)) return 0;
		calendar.clear();
		
		try 
		{
			string = string.toLowerCase();
			// Month-name form, three letters, one separator, then the year: "mar 2020" gives March
			// 1, 2020 at midnight in the default time zone. Any failure, including a string under
			// four characters, falls through to the format list.
			final String monthName = string.substring(0, 3);
			final String yearString = string.substring(4);
			if(!Arrays.asList(MONTH_NAMES).contains(monthName)) throw new ParseException(string, 0);
			calendar.set(Calendar.YEAR, Integer.parseInt(yearString));

			for (int i = 0; i < MONTH_NAMES.length; i++) 
			{
				if(monthName.equals(MONTH_NAMES[i]))
				{
					// The month name is known to match one entry here.
					calendar.set(Calendar.MONTH, i);
					break;
				}
			}
			
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			return calendar.getTime().getTime();
		}
		catch(Exception x) 
		{}
		
		// The string is already lower-cased here; a leading fs or hw is stripped before the
		// formats are tried.
		if(string.startsWith("fs") || string.startsWith("hw"))
		{
			string = string.substring(2);
		}
		
		for (final SimpleDateFormat format : DATE_FORMATS) 
		{
			try 
			{
				final Date date = format.parse(string);
				if(date == null) continue;
				return date.getTime();
			}
			catch (ParseException e) 
			{
				continue;
			}
		}
		return 0;
	}

	/**
	 * Returns the first day of the period named by period in the year named by yearElement, or 0 on failure.
	 */
	public long parsePeriod(Element period, Element yearElement)
	{
		try
		{
			int month = 0;
			final String periodString = period.getName();
			
			// An unknown period name leaves month 0, January; for example qtr.3 maps to 6, the
			// zero-based index of July.
			for (int i = 0; i < QUARTER_TABLE[0].length; i++) 
			{
				if(QUARTER_TABLE[0][i].equalsIgnoreCase(periodString))
				{
					month = Integer.parseInt(QUARTER_TABLE[1][i]);
					break;
				}
			}
			
			final int year = Integer.parseInt(yearElement.getName());
			calendar.clear();
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			return calendar.getTime().getTime();
		}
		catch(Exception x) 
		{
			return 0;
		}
	}
	
	
	/**
	 * Index equals the zero-based Calendar month.
	 */
	static final String[] MONTH_NAMES = 
	{
		"jan",
		"feb",
		"mar",
		"apr",
		"may",
		"jun",
		"jul",
		"aug",
		"sep",
		"oct",
		"nov",
		"dec",
	};
	
	/**
	 * Row 0 names a period and row 1 gives its zero-based start month at the same index, so both
	 * rows must keep the same length and order.
	 */
	private static final String[][] QUARTER_TABLE = new String[][]
	{
		{
			"year",
				"qtr.1",
				  "jan",
				  "feb",
				  "mar",
				"qtr.2",
				  "apr",
				  "may",
				  "jun",
				"qtr.3",
				  "jul",
				  "aug",
				  "sep",
				"qtr.4",
				  "oct",
				  "nov",
				  "dec",
		},
		{
			"0",
				"0",
				  "0",
				  "1",
				  "2",
				"3",
				  "3",
				  "4",
				  "5",
				"6",
				  "6",
				  "7",
				  "8",
				"9",
				  "9",
				"10",
				"11",
		}
	};
}
