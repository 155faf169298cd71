/*
 * Static helpers that build, parse, format, truncate, round, offset and compare dates by unit
 * names such as "days", "quarters" or "halfYears". Unit names are mapped either to Calendar fields
 * by toCalendarField or to calendar additions by addUnits. Half years and quarters have no
 * Calendar field, so they get their own codes and arithmetic. Several helpers and the two custom
 * formats work on one shared static calendar, which createCalendar builds from the week settings
 * in AppSettings and addField replaces on every call. Differences are taken in whole units through
 * Joda-Time after each Date is converted by toDateTime.
 */
package de.fenmedor.model.util;

import de.fenmedor.AppSettings;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Seconds;
import org.joda.time.Weeks;
import org.joda.time.Years;

public class DateUtilities {

    /**
     * Declared before calendar because that field's initializer runs createCalendar, which logs
     * through this logger, and static fields initialize in source order.
     */
    private static Logger logger = Logger.getLogger(DateUtilities.class.getName());
    /**
     * Monday-first list of the Calendar day constants; Calendar numbers Sunday as 1 and Saturday
     * as 7, so index order here differs from constant order.
     */
    public static int weekDays[] =
             {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    /**
     * Shared, mutable calendar that most helpers here overwrite with setTime, so no two callers
     * may use it at once. addField replaces it outright.
     */
    public static Calendar calendar = createCalendar();
    
	  // note: SimpleDateFormat is not thread safe
	  // use these with great care!
	  public static DateFormat yearFormat = new SimpleDateFormat("yyyy");
	  /**
	   * Parses and formats half years as text like "2008 H2", standing for the date on which that
	   * half starts, here July 1 2008 at midnight.
	   */
	  public static DateFormat halfYearFormat = new DateFormat(){        
		  // Accepts blanks, a year, blanks, h or H, blanks and a half number, each later part
		  // optional, so "2008" alone yields half 1 and "2008H2" needs no blanks; a run of blanks
		  // that reaches the end of the text returns null with the error index set, so "2008 "
		  // fails.
		  public Date parse(String source, ParsePosition pos)
        {
          char chars[] = source.toCharArray();
          int year = 2007;
          int half = 1;
          StringBuffer yearBuffer = new StringBuffer();
          int ix = pos.getIndex();
          try
          {
            // skip blanks
            while ( chars[ix] == ' ' )
            {
              ix++;
              if ( ix >= chars.length )
              {
                pos.setErrorIndex(ix);
                return null;
              }              
            }
            // scan all digits
            while ( ix < chars.length && Character.isDigit(chars[ix]) )
            {
              yearBuffer.append(chars[ix]);
              ix++;
            }
            year = Integer.parseInt(yearBuffer.toString());
            if ( ix < chars.length )
            {
              // skip blanks again
              while ( chars[ix] == ' ' )
              {
                ix++;
                if ( ix >= chars.length )
                {
                  pos.setErrorIndex(ix);
                  return null;
                }
              }              
              // skip h
              if ( chars[ix] != 'h' && chars[ix] != 'H' )
              {
                logger.log(Level.FINE, "The h is at position " + ix);
                pos.setErrorIndex(ix);
                return null;
              }
              ix++;
              if ( ix < chars.length )
              {
                // skip blanks again
                while ( chars[ix] == ' ' )
                {
                  ix++;
                  if ( ix >= chars.length )
                  {
                    pos.setErrorIndex(ix);
                    return null;
                  }              
                }
                StringBuffer halfBuffer = new StringBuffer();
                if ( !Character.isDigit(chars[ix]) )
                {
                  pos.setErrorIndex(ix);
                  return null;
                }
                // scan all digits
                while ( ix < chars.length && Character.isDigit(chars[ix]) )
                {
                  halfBuffer.append(chars[ix]);
                  ix++;
                }
                half = Integer.parseInt(halfBuffer.toString());
              }
            }
          }
          catch ( ArrayIndexOutOfBoundsException ex )
          {
            // result is ok
          }
          catch ( Exception anyEx )
          {
            // keep the defaults
          }
          // Any exception from the scan is absorbed, so year and half keep their defaults or the
          // values read so far; half 2 adds 6*(2-1) = 6 months to January 1, and a half above 2 is
          // not checked and runs into later years.
          Date result = DateUtilities.addUnits(DateUtilities.createDate(year,Calendar.JANUARY,1), "months", 6*(half -1));
          logger.log(Level.FINE, "DateUtilities.the result date is = " + result);
          // The consumed length goes back through pos; DateFormat.parse(String) reports failure
          // when the index is still 0.
          pos.setIndex(ix);
          return result;
        }

        // Reads the year from the shared calendar and the half from halfYearOf, so 15 August 2008
        // becomes "2008 H2"; the text is returned in a new buffer.
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) 
        {
          StringBuffer result = new StringBuffer();
          calendar.setTime(date);
          result.append(calendar.get(Calendar.YEAR));
          result.append(" H");
          result.append(DateUtilities.halfYearOf(date));
          return result;
        }        
	  };
	  
    /**
     * Same text scheme as halfYearFormat with q or Q and quarters 1 to 4, so "2008 Q3" stands for
     * July 1 2008.
     */
    public static DateFormat quarterFormat = new DateFormat(){
            
          // Scans exactly like the half-year parser; only the letter and the month step differ,
          // including the null results for blanks that run to the end.
          public Date parse(String source, ParsePosition pos)
          {
            char chars[] = source.toCharArray();
            int year = 2007;
            int quarter = 1;
            StringBuffer yearBuffer = new StringBuffer();
            int ix = pos.getIndex();

            try
            {
              // skip blanks
              while ( chars[ix] == ' ' )
              {
                ix++;
                if ( ix >= chars.length )
                {
                  pos.setErrorIndex(ix);
                  return null;
                }              
              }
              // scan all digits
              while ( ix < chars.length && Character.isDigit(chars[ix]) )
              {
                yearBuffer.append(chars[ix]);
                ix++;
              }
              year = Integer.parseInt(yearBuffer.toString());
              if ( ix < chars.length )
              {
                // skip blanks again
                while ( chars[ix] == ' ' )
                {
                  ix++;
                  if ( ix >= chars.length )
                  {
                    pos.setErrorIndex(ix);
                    return null;
                  }              
                }              
                // skip q
                if ( chars[ix] != 'q' && chars[ix] != 'Q' )
                {
                  pos.setErrorIndex(ix);
                  return null;
                }
                ix++;
                if ( ix < chars.length )
                {
                  // skip blanks again
                  while ( chars[ix] == ' ' )
                  {
                    ix++;
                    if ( ix >= chars.length )
                    {
                      pos.setErrorIndex(ix);
                      return null;
                    }              
                  }
                  StringBuffer quarterBuffer = new StringBuffer();
                  if ( !Character.isDigit(chars[ix]) )
                  {
                    pos.setErrorIndex(ix);
                    return null;
                  }
                  // scan all digits
                  while ( ix < chars.length && Character.isDigit(chars[ix]) )
                  {
                    quarterBuffer.append(chars[ix]);
                    ix++;
                  }
                  quarter = Integer.parseInt(quarterBuffer.toString());
                }
              }
            }
            catch ( ArrayIndexOutOfBoundsException ex )
            {
              // result is ok
            }
            catch ( Exception anyEx )
            {
              // keep the defaults
            }
            // Each quarter past the first adds three months: quarter 3 gives 3*(3-1) = 6 months
            // after January 1; larger numbers are not checked, so quarter 5 lands on January 1 of
            // the next year.
            Date result = DateUtilities.addUnits(DateUtilities.createDate(year,Calendar.JANUARY,1), "months", 3*(quarter -1));
            logger.log(Level.FINE, "DateUtilities.quarter result date = " + result);
            pos.setIndex(ix);
            return result;
          }

          // 15 November 2008 falls in the fourth quarter and formats as "2008 Q4".
          public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) 
          {
            StringBuffer result = new StringBuffer();
            calendar.setTime(date);
            result.append(calendar.get(Calendar.YEAR));
            result.append(" Q");
            result.append(DateUtilities.quarterOf(date));
            return result;
          }
        };        

        public static DateFormat monthFormat = new SimpleDateFormat("MM/yyyy");
	/**
	 * The quoted KW is literal text and w is the week of year from this format's own calendar,
	 * which follows the locale and not the week settings applied by createCalendar.
	 */
	public static DateFormat weekFormat = new SimpleDateFormat("yyyy 'KW'w");
	public static DateFormat dayFormat = new SimpleDateFormat("dd.MM.yyyy");
	public static DateFormat hourFormat = new SimpleDateFormat("dd.MM.yyyy HH");
	public static DateFormat minuteFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        public static DateFormat secondFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        
	/**
	 * Keys are the same unit names that toCalendarField and addUnits accept; the values are the
	 * shared instances above, so the thread-safety note above applies to anything formatted
	 * through this map.
	 */
	public static Map formatsByName = new HashMap();
	static
	{
	  formatsByName.put("years", yearFormat);
	  formatsByName.put("halfYears", halfYearFormat);
	  formatsByName.put("quarters", quarterFormat);
	  formatsByName.put("months", monthFormat);
	  formatsByName.put("weeks", weekFormat);
	  formatsByName.put("days", dayFormat);
	  formatsByName.put("hours", hourFormat);
	  formatsByName.put("minutes", minuteFormat);
	  formatsByName.put("seconds", secondFormat);
	}
	
	/**
	 * Locale style formats, fixed to the default locale in effect when the class loads.
	 */
	public static DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	public static DateFormat mediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	public static DateFormat longDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
	public static DateFormat fullDateFormat = DateFormat.getDateInstance(DateFormat.FULL);

	/**
	 * Same pattern as minuteFormat but a separate instance with its own internal calendar.
	 */
	public static DateFormat dateTimeMinuteFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	public static int weekStartOffset = 1;
	public static int weekRange = 4;
	  
	/**
	 * A value of -1 from AppSettings means no setting, and the locale default from
	 * Calendar.getInstance stays in place; each applied setting is logged at INFO.
	 */
	private static Calendar createCalendar()
        {
          Calendar result = Calendar.getInstance();
          int firstDayOfWeek = AppSettings.getFirstDayOfWeek();
          int minimalDaysInFirstWeek;
          if ( firstDayOfWeek != -1 )
          {
            logger.log(Level.INFO, I18N.get("GUI").getString("DateUtilites.calendar_first_day_of_week_{0}", Integer.valueOf(firstDayOfWeek)));
            result.setFirstDayOfWeek(firstDayOfWeek);
          }
          minimalDaysInFirstWeek = AppSettings.getMinimalDaysInFirstWeek();
          if ( minimalDaysInFirstWeek != -1 )
          {
            logger.log(Level.INFO, I18N.get("GUI").getString("DateUtilites.calendar_minimal_days_{0}", Integer.valueOf(minimalDaysInFirstWeek)));
            result.setMinimalDaysInFirstWeek(minimalDaysInFirstWeek);
          }
          return result;
	}

	/**
	 * Month is the zero-based Calendar constant and the time is midnight local; the calendar is
	 * lenient, so createDate(2008, Calendar.JANUARY, 32) gives February 1 2008, and it is a fresh
	 * default calendar rather than the shared one.
	 */
	public static Date createDate(int year, int month, int day) 
        {
            // prep calendar
            Calendar aCalendar = Calendar.getInstance();
            aCalendar.set(year, month, day, 0, 0, 0);
            aCalendar.set(Calendar.MILLISECOND, 0);
            return aCalendar.getTime();
	}
	
	/**
     *  @param string The string to parse Date from.
     */
    public static Date parseDate(String string) throws ParseException {
    	// Tries the patterns in turn and keeps the result of the first one that succeeds, so
    	// earlier, longer patterns win over later ones. The parses are lenient, and parse(String)
    	// accepts trailing text.
    	Date result = null;
    	boolean oneFormatWorks = false;
    	// For "2008-07-01" the dd.MM and MM/dd patterns stop at the first '-', the longer
    	// yyyy-MM-dd patterns want more text after the day, and plain yyyy-MM-dd is the first to
    	// match.
    	for(int i = 0; i < parseFormats.length && !oneFormatWorks; i++) {
    		SimpleDateFormat dateFormat = parseFormats[i];
    		try {
    			result = dateFormat.parse(string);    			
    			if(result != null)
    				oneFormatWorks = true;
    		} catch(ParseException e) {
    			// do nothing
    		}
    	}
    	// The error offset -1 marks that no pattern matched, not a position in the text.
    	if(!oneFormatWorks)
    		throw new ParseException("no dateformat found", -1);
    	return result;
    }
	
    /* simple dates */
    
	public static boolean isSameDay(long timeDays1, long timeDays2) 
        {
          // Both values are epoch milliseconds; they match when the shared calendar gives the same
          // year and day of year in the default time zone, so 23:59 and 00:01 of the next day do
          // not.
          Calendar aCalendar = DateUtilities.calendar;
	  aCalendar.setTimeInMillis(timeDays1);
	  int year1 = aCalendar.get(Calendar.YEAR);
	  int day1 = aCalendar.get(Calendar.DAY_OF_YEAR);
	  aCalendar.setTimeInMillis(timeDays2);
	  return year1 == aCalendar.get(Calendar.YEAR) && day1 == aCalendar.get(Calendar.DAY_OF_YEAR);
	}
	
	public static Date previousHour(long time) 
        {
	  // Subtracts a fixed 3,600,000 ms, so across a daylight saving change the wall clock may move
	  // by other than one hour; the round trip through the shared calendar returns the same
	  // instant.
	  calendar.setTime(new Date(time - (60*60*1000)));
	  return calendar.getTime();
	}
	
	public static Date copyDate(long time) 
        {
          // Returns a new Date for the same instant through a fresh calendar, leaving the shared
          // one untouched.
          Calendar aCalendar = Calendar.getInstance();
	  aCalendar.setTime(new Date(time));
	  return aCalendar.getTime();
	}

    /* generic date handling by unit names */
    
	public static int toCalendarField(String unitName) 
        {
          // Names are exact, case-sensitive matches; anything else, null included, reaches the
          // RuntimeException at the end.
          if ( "years".equals(unitName) )
          {
            return Calendar.YEAR;
          }
          // The codes 9 and 0 equal Calendar.AM_PM and Calendar.ERA, so they only make sense to
          // differenceInUnits and must not be passed to Calendar.set or add; truncateTo handles
          // both names itself before it would call here.
          if ( "halfYears".equals(unitName) )
          {
            // no Calendar field for half years, 9 is used as their code
            return 9;
          }
          if ( "quarters".equals(unitName) )
          {
            // no Calendar field for quarters, 0 is used as their code
            return 0;
          }
          if ( "months".equals(unitName) )
          {
            return Calendar.MONTH;
          }
          if ( "weeks".equals(unitName) )
          {
            return Calendar.WEEK_OF_YEAR;
          }
          if ( "days".equals(unitName) )
          {
            return Calendar.DAY_OF_YEAR;
          }
          if ( "hours".equals(unitName) )
          {
            return Calendar.HOUR_OF_DAY;
          }
          if ( "minutes".equals(unitName) )
          {
            return Calendar.MINUTE;
          }
          if ( "seconds".equals(unitName) )
          {
            return Calendar.SECOND;
          }
          throw new RuntimeException("could not map " + unitName + ", not implemented");
	}

        /**
         * Takes the unit boundary at or below time and the next one, found by adding one unit and
         * truncating again; the strict comparison sends ties up, e.g. floor 1000, ceil 2000 and
         * time 1500 give 2000, while a time already on a boundary returns itself.
         */
        public static long roundToNearest(long time, String unitName)
        {
          long floorTime = truncateTo(time, unitName);
          long ceilTime = addUnits(time, unitName, 1).getTime();
          ceilTime = truncateTo(ceilTime, unitName);
          if ( Math.abs(time - floorTime) < Math.abs(ceilTime - time) )
          {
            return floorTime;
          }
          else
          {
            return ceilTime;
          }
        }
	
        /**
         * Clears fields from the finest unit in ISimulation.timeUnitNames, starting at index 1, and
         * stops when it reaches unitName. Each unit's step resets the next finer field. The order
         * of timeUnitNames therefore decides the result.
         */
        public static long truncateTo(long time, String unitName)
        {
          // Works on the shared calendar; where DAY_OF_WEEK is set to MONDAY the chosen Monday
          // depends on its first day of week, which createCalendar and setFirstDay change.
          Calendar aCalendar = DateUtilities.calendar;
          aCalendar.setTimeInMillis(time);
          // Index 0 is never checked; if unitName does not appear from index 1 on, every step runs
          // and the fully cleared time from the end is returned.
          final String[] units = ISimulation.timeUnitNames;
          aCalendar.set(Calendar.MILLISECOND, 0);
          // Passing quarters moves October to July and May to January, halfYears sets January, and
          // any other name zeroes the field toCalendarField gives it, e.g. hours sets HOUR_OF_DAY
          // to 0; an unknown name throws there.
          for ( int ix = 1; ix < units.length; ix++ )
          {
            String unit = units[ix];
            if ( unit.equals(unitName) )
            {
              return aCalendar.getTimeInMillis();
            }
            else if ( unit.equals("days") )
              aCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            else if ( unit.equals("weeks") )
              aCalendar.set(Calendar.DAY_OF_MONTH, 1);
            else if ( unit.equals("months") )
            {
              // Passing months moves the month back to the start of its quarter, e.g. August
              // becomes July.
              switch ( aCalendar.get(Calendar.MONTH) )
              {
                case Calendar.JANUARY:
                case Calendar.FEBRUARY:
                case Calendar.MARCH:
                  aCalendar.set(Calendar.MONTH, Calendar.JANUARY);
                  break;
                case Calendar.APRIL:
                case Calendar.MAY:
                case Calendar.JUNE:
                  aCalendar.set(Calendar.MONTH, Calendar.APRIL);
                  break;
                case Calendar.JULY:
                case Calendar.AUGUST:
                case Calendar.SEPTEMBER:
                  aCalendar.set(Calendar.MONTH, Calendar.JULY);
                  break;
                case Calendar.OCTOBER:
                case Calendar.NOVEMBER:
                case Calendar.DECEMBER:
                  aCalendar.set(Calendar.MONTH, Calendar.OCTOBER);
                  break;
              }
            }
            else if ( unit.equals("quarters") )
              aCalendar.set(Calendar.MONTH, aCalendar.get(Calendar.MONTH) < Calendar.JULY ? Calendar.JANUARY : Calendar.JULY);
            else if ( unit.equals("halfYears") )
              aCalendar.set(Calendar.MONTH, Calendar.JANUARY);
            else
              aCalendar.set(toCalendarField(unit), 0);
          }
          return aCalendar.getTimeInMillis();
        }
	
	/**
	 * An unknown unit name throws from toCalendarField before any date is read.
	 */
	public static int differenceIn(Date date1, Date date2, String unitName) 
        {
          return differenceInUnits(date1, date2, toCalendarField(unitName));
	}

        /**
         * Joda counts whole units from date1 to date2, negative when date2 is earlier; half years
         * and quarters instead count boundaries crossed, so March 31 to April 1 of one year is one
         * quarter. Unknown field codes give 0.
         */
        public static int differenceInUnits(Date date1, Date date2, int field)
        {
          DateTime t1 = toDateTime(date1);
          DateTime t2 = toDateTime(date2);
          switch ( field )
          {
            case Calendar.YEAR:
              return Years.yearsBetween(t1, t2).getYears();
            case 9: // half years
            {
              // Both years are read before halfYearOf runs, since halfYearOf overwrites the shared
              // calendar.
              calendar.setTime(date1);
              int x = calendar.get(Calendar.YEAR);
              calendar.setTime(date2);
              int xx = calendar.get(Calendar.YEAR);
              if ( x == xx )
              {
                return halfYearOf(date2) - halfYearOf(date1);
              }
              else
              {
                // Example from 2007 H2 to 2009 H1: 0 + 2*(2-1) + 1 = 3. yearsDiff counts calendar
                // years, not whole elapsed years.
                int firstYearDiff = 2 - halfYearOf(date1);
                // The three terms expand to 2*(xx-x) + halfYearOf(date2) - halfYearOf(date1), so
                // the sum also holds, and turns negative, when date2 lies in an earlier year.
                int yearsDiff = 2 * (xx - x - 1);
                int lastYearDiff = halfYearOf(date2);;
                return firstYearDiff + yearsDiff + lastYearDiff;
              }
            }
            case 0: // quarters
            {
              // Years come first here too, because quarterOf overwrites the shared calendar.
              calendar.setTime(date1);
              int x = calendar.get(Calendar.YEAR);
              calendar.setTime(date2);
              int xx = calendar.get(Calendar.YEAR);
              if ( x == xx )
              {
                return quarterOf(date2) - quarterOf(date1);
              }
              else
              {
                // Example from 2007 Q4 to 2008 Q1: 0 + 4*(1-1) + 1 = 1. yearsDiff counts calendar
                // years, not whole elapsed years.
                int firstYearDiff = 4 - quarterOf(date1);
                // The terms expand to 4*(xx-x) + quarterOf(date2) - quarterOf(date1), which equals
                // the same-year branch when xx equals x; e.g. 2009 Q1 to 2007 Q4 gives 3 - 12 + 4
                // = -5.
                int yearsDiff = 4 * (xx - x - 1);
                int lastYearDiff = quarterOf(date2);;
                return firstYearDiff + yearsDiff + lastYearDiff;
              }
            }
            case Calendar.MONTH:
              return Months.monthsBetween(t1, t2).getMonths();
            case Calendar.WEEK_OF_YEAR:
              return Weeks.weeksBetween(t1, t2).getWeeks();
            case Calendar.DAY_OF_YEAR:
              return Days.daysBetween(t1, t2).getDays();
            case Calendar.HOUR_OF_DAY:
              return Hours.hoursBetween(t1, t2).getHours();
            case Calendar.MINUTE:
              return Minutes.minutesBetween(t1, t2).getMinutes();
            case Calendar.SECOND:
              return Seconds.secondsBetween(t1, t2).getSeconds();
          }
          return 0;
        }
        
        public static DateTime toDateTime(Date d)
        {
          // Uses a new default instance of its own and leaves the shared calendar alone. The
          // DateTime is built from local fields in Joda's default zone.
          Calendar calendar = Calendar.getInstance();
          calendar.setTime(d);
          return new DateTime(
                  calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                  calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                  calendar.get(Calendar.MILLISECOND));
        }

        /**
         * Maps the month of d, read through the shared calendar, to 1 to 4, so August 15 gives 3
         * and October 1 gives 4.
         */
        public static int quarterOf(Date d)
        {
          calendar.setTime(d);
          switch ( calendar.get(Calendar.MONTH) )
          {
            case Calendar.JANUARY:
            case Calendar.FEBRUARY:
            case Calendar.MARCH:
              return 1;
            case Calendar.APRIL:
            case Calendar.MAY:
            case Calendar.JUNE:
              return 2;
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.SEPTEMBER:
              return 3;
            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
            case Calendar.DECEMBER:
              return 4;
          }
          return 0;
        }

        /**
         * January to June give 1 and July to December give 2, read through the shared calendar
         * like quarterOf.
         */
        public static int halfYearOf(Date d)
        {
          calendar.setTime(d);
          switch ( calendar.get(Calendar.MONTH) )
          {
            case Calendar.JANUARY:
            case Calendar.FEBRUARY:
            case Calendar.MARCH:
            case Calendar.APRIL:
            case Calendar.MAY:
            case Calendar.JUNE:
              return 1;
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.SEPTEMBER:
            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
            case Calendar.DECEMBER:
              return 2;
          }
          return 0;
        }
        
	/**
	 * Treats date as epoch milliseconds.
	 */
	public static Date addUnits(long date, String unitName, int amount)
        {
	  return addUnits(new Date(date), unitName, amount);
	}

	/**
	 * Half years and quarters become 6 and 3 months, and weeks and days are added as calendar
	 * units that carry across month and year ends; a month step from January 31 gives the last day
	 * of February, as Calendar.add keeps the day within the shorter month. Unknown names throw.
	 */
	public static Date addUnits(Date d, String unitName, int amount)
        {
          if ( "years".equals(unitName) )
          {
            return addField(d, Calendar.YEAR, amount);
          }
          else if ( "halfYears".equals(unitName) )
          {
            return addField(d, Calendar.MONTH, 6 * amount);
          }
          else if ( "quarters".equals(unitName) )
          {
            return addField(d, Calendar.MONTH, 3 * amount);
          }
          else if ( "months".equals(unitName) )
          {
            return addField(d, Calendar.MONTH, amount);
          }
          else if ( "weeks".equals(unitName) )
          {
            return addField(d, Calendar.WEEK_OF_YEAR, amount);
          }
          else if ( "days".equals(unitName) )
          {
            return addField(d, Calendar.DAY_OF_YEAR, amount);
          }
          else if ( "hours".equals(unitName) )
          {
            // Adding to HOUR moves the time by whole hours just as HOUR_OF_DAY would.
            return addField(d, Calendar.HOUR, amount);
          }
          else if ( "minutes".equals(unitName) )
          {
            return addField(d, Calendar.MINUTE, amount);
          }
          else if ( "seconds".equals(unitName) )
          {
            return addField(d, Calendar.SECOND, amount);
          }
          throw new RuntimeException("could not add " + unitName + ", not implemented");
	}

	/**
	 * Both arguments are cast toward zero, so an amount of 1.9 adds one unit and -1.9 subtracts
	 * one.
	 */
	public static Date addUnits(double date, String unitName, double amount)
        {
	  return addUnits((long) date, unitName, (int) amount);
	}

	/**
	 * Rebuilds the shared calendar from AppSettings on every call, which discards any setFirstDay
	 * or setMinimalDays change and logs the applied settings; the class lock is held only inside
	 * this method.
	 */
	public synchronized static Date addField(Date d, int field, int amount)
        {
          calendar = createCalendar();
	  calendar.setTime(d);
	  calendar.add(field, amount);
	  return calendar.getTime();
	}

	/**
	 * Changes only the current shared calendar. The next addField replaces it.
	 */
	public static void setFirstDay(int i)
        {
          calendar.setFirstDayOfWeek(i);
	}
    
	/**
	 * Like setFirstDay, this lasts only until addField replaces the calendar.
	 */
	public static void setMinimalDays(int days){
		calendar.setMinimalDaysInFirstWeek(days);
	}
    
    /**
     * The order matters: the patterns are tried in turn and the first match wins in parseDate.
     */
    public static final SimpleDateFormat[] parseFormats = new SimpleDateFormat[] {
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
    	new SimpleDateFormat("MM/dd/yyyy"), };
}
