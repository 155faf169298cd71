/*
 * Turns text and Palo time elements into epoch milliseconds, with 0 for anything it can't read.
 * parseDate lowercases the text, drops a leading "fs" or "hw", and returns the first successful
 * parse among the patterns. getMonthTime maps a month or quarter name to a zero-based month and
 * builds the first day of that month in the given year. The formats and the calendar are static,
 * so every instance shares them.
 */
package de.fenmedor.methods.olap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.palo.api.Element;

public class TimeParser
{

    private static final GregorianCalendar calendar = new GregorianCalendar();
    /**
     * Ordered from most to least precise: SimpleDateFormat.parse ignores trailing text, so if
     * "yyyy-MM-dd" came first it would accept "2010-03-05 10:30" and drop the time.
     */
    private static final SimpleDateFormat[] formats = new SimpleDateFormat[]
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
            new SimpleDateFormat("yyyy"),
        };
    /**
     * Row 0 holds the names and row 1 the zero-based Calendar month for each; a quarter maps to
     * its first month, so "qtr.2" gives 3 (April) and "year" gives 0.
     */
    private static final String[][] monthTable = new String[][]
        {
            {"year", "qtr.1", "jan", "feb", "mar", "qtr.2", "apr", "may", "jun", "qtr.3", "jul", "aug", "sep", "qtr.4", "oct", "nov", "dec"},
            {"0",   "0",     "0",   "1",   "2",   "3",    "3",   "4",   "5",   "6",    "6",   "7",   "8",   "9",    "9",  "10",   "11"}
        };

    public TimeParser()
    {
    }

    public long parseDate(String date)
    {
        if (date == null || "".equals(date)) return 0L;
        date = date.toLowerCase();
        // For example, "FS2010" is lowercased to "fs2010", becomes "2010" and parses with the
        // "yyyy" pattern.
        if (date.startsWith("fs") || date.startsWith("hw"))
        {
            date = date.substring(2);
        }
        for (int i = 0; i < formats.length; i++)
        {
            try
            {
                Date theDate = formats[i].parse(date);
                if (theDate == null) continue;
                return theDate.getTime();
            }
            catch (ParseException ex)
            {
                // try next format
            }
        }
        return 0L;
    }

    /**
     * Returns the first day of the month, e.g. "mar" with "2010" gives 1 March 2010 at midnight.
     * An unknown month name falls back to January; a non-numeric year gives 0.
     */
    public long getMonthTime(Element month, Element year)
    {
        try
        {
            int theMonth = 0;
            String mname = month.getName();
            for (int i = 0; i < monthTable[0].length; i++)
            {
                if (monthTable[0][i].equalsIgnoreCase(mname))
                {
                    theMonth = Integer.parseInt(monthTable[1][i]);
                    break;
                }
            }
            // Null elements also throw inside this try and end in the catch with 0.
            int theYear  = Integer.parseInt(year.getName());
            // clear() resets the hour, minute and other fields left from an earlier call, so the
            // result falls at midnight.
            calendar.clear();
            calendar.set(GregorianCalendar.YEAR, theYear);
            calendar.set(GregorianCalendar.MONTH, theMonth);
            calendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
            return calendar.getTime().getTime();
        }
        catch (Exception e)
        {
            return 0L;
        }
    }

}
