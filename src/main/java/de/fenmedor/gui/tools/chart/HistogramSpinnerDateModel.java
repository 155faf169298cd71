/*
 * Date model for the histogram's time stamp spinner. It steps by one calendar field between
 * optional start and end limits and keeps the current value in its own Calendar. getNextValue and
 * getPreviousValue work on a copy of that calendar and return null beyond a limit, which a
 * JSpinner treats as no further step. setValue and the limit setters fire a change event only when
 * the value really changes, and the calendar field is set only by the constructor.
 */
package de.fenmedor.gui.tools.chart;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.swing.SpinnerDateModel;

public class HistogramSpinnerDateModel extends SpinnerDateModel implements Serializable
{
    private Comparable start;
    private Comparable end;
    private Calendar calendar;
    private int calendarField;
    
    /**
     * DATE is the same constant as DAY_OF_MONTH, which the no-argument constructor uses; any field
     * not listed makes the constructor throw.
     */
    private boolean calendarFieldOK(int field)
    {
        switch(field)
        {
            case Calendar.ERA:
            case Calendar.YEAR:
            case Calendar.MONTH:
            case Calendar.WEEK_OF_YEAR:
            case Calendar.WEEK_OF_MONTH:
            case Calendar.DATE:
            case Calendar.DAY_OF_YEAR:
            case Calendar.DAY_OF_WEEK:
            case Calendar.DAY_OF_WEEK_IN_MONTH:
            case Calendar.AM_PM:
            case Calendar.HOUR:
            case Calendar.HOUR_OF_DAY:
            case Calendar.MINUTE:
            case Calendar.SECOND:
            case Calendar.MILLISECOND:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Checks the value, the field and start <= value <= end before storing anything, and a null
     * start or end leaves that side open. The implicit super() builds a default SpinnerDateModel,
     * but the overridden accessors read this class's fields.
     */
    public HistogramSpinnerDateModel(Date value, Comparable start, Comparable end, int calendarField)
    {
        if (value == null)
        {
            throw new IllegalArgumentException("value is null");
        }
        if (!calendarFieldOK(calendarField))
        {
            throw new IllegalArgumentException("invalid calendarField");
        }
        if ((start != null && start.compareTo(value) > 0) ||
            (end != null && end.compareTo(value) < 0))
        {
            throw new IllegalArgumentException("(start <= value <= end) is false");
        }
        this.calendar = Calendar.getInstance();
        this.start = start;
        this.end = end;
        this.calendarField = calendarField;
        calendar.setTime(value);
    }
    
    public HistogramSpinnerDateModel()
    {
        this(new Date(), null, null, Calendar.DAY_OF_MONTH);
    }
    
    @Override
    public void setStart(Comparable start)
    {
      // Fires only on a real change, and null replaced by null counts as no change.
      if ((start == null) ? (this.start != null) : !start.equals(this.start))
      {
          this.start = start;
          fireStateChanged();
      }
    }
    
    @Override
    public Comparable getStart()
    {
        return start;
    }
        
    @Override
    public void setEnd(Comparable end)
    {
        if ((end == null) ? (this.end != null) : !end.equals(this.end))
        {
            this.end = end;
            fireStateChanged();
        }
    }
    
    @Override
    public Comparable getEnd()
    {
        return end;
    }
        
    @Override
    public void setCalendarField(int calendarField)
    {
        
    }
    
    @Override
    public int getCalendarField()
    {
        return calendarField;
    }
    
    @Override
    public Object getNextValue()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(calendar.getTime());
        // ERA steps by three months and AM_PM by six; every other field adds one unit, so the last
        // day of a month moves to the first of the next.
        if(Calendar.ERA == calendarField)
        {
            cal.add(Calendar.MONTH, 3);
        }
        else if(Calendar.AM_PM == calendarField)
        {
            cal.add(Calendar.MONTH, 6);
        }
        else
        {
            cal.add(calendarField, +1);
        }
        
        Date next = cal.getTime();
        // A step beyond end returns null, while a step landing exactly on end is allowed.
        return ((end != null) && end.compareTo(next) < 0 ? null : next);
    }
    
    @Override
    public Object getPreviousValue()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(calendar.getTime());
        if(Calendar.ERA == calendarField)
        {
            cal.add(Calendar.MONTH, -3);
        }
        else if(Calendar.AM_PM == calendarField)
        {
            cal.add(Calendar.MONTH, -6);
        }
        else
        {
            cal.add(calendarField, -1);
            
            int month = cal.get(Calendar.MONTH);
            int week = cal.get(Calendar.WEEK_OF_YEAR);
            
            // When stepping back a week lands in the first month while WEEK_OF_YEAR reads 52, six
            // more days are taken off.
            if(Calendar.WEEK_OF_YEAR == calendarField && month == 0 && week == 52)
            {
                cal.add(Calendar.DAY_OF_MONTH, -6);
            }
        }
        
        Date previous =  cal.getTime();
        return ((start != null) && start.compareTo(previous) > 0 ? null : previous);
    }
    
    @Override
    public Date getDate()
    {
        return calendar.getTime();
    }
        
    @Override
    public Object getValue()
    {
        return calendar.getTime();
    }
    
    @Override
    public void setValue(Object value)
    {
        // Any value that is not a Date throws, including a Double meant for a number model;
        // callers therefore check the model kind first.
        if (value == null || !(value instanceof java.util.Date))
        {
            throw new IllegalArgumentException("illegal value");
        }
        // Setting an equal date again fires nothing.
        if(!value.equals(calendar.getTime()))
        {
            calendar.setTime((Date)value);
            fireStateChanged();
        }
    }
                
}
