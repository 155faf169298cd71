/*
 * Orders time factors and coordinate id lists by the granularity of their hierarchy, and drops
 * descendants numbered 0. When timeMap is set, it also turns each coordinate into a timestamp.
 * timeRank scores a hierarchy name, and checkFactors and prepareData sort by that score, finest
 * first. defaultValues builds each timestamp through toTimestamp, which clears the per-instance
 * calendar and lets applyHierarchyField set the fields each element's hierarchy carries.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.model.elems.Factor;

import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import org.palo.api.Cube;
import org.palo.api.Element;

public class TimeCoordinateSet extends MqnfQuery 
{
    private final Calendar calendar = Calendar.getInstance();

	
	public TimeCoordinateSet(Olap olap, Cube cube, Factor start, boolean timeMap)
	{
		super(olap, cube, start, timeMap);
	}

	/**
	 * Sorts the factors by the time rank of their hierarchies; leaves them unchanged if a rank is unknown.
	 */
	@Override
	public void checkFactors(List factors) 
	{
		if(factors.size() <= 1) return;
		
		// All ranks are computed before anything moves, so an unknown id or hierarchy returns with
		// the list unchanged.
		final int[] ranks = new int[factors.size()];
		
		for (int i = 0; i < ranks.length; i++) 
		{
			final Factor currentFactor = (Factor) factors.get(i);
			
			final String targetUniqueName = olap.getTargetId(currentFactor.getPaloId());
			if(targetUniqueName == null) return;
			
			ranks[i] = timeRank(targetUniqueName);
			if(ranks[i] < 0) return;
		}
		
		// Insertion sort by ascending rank; the strict > keeps equal ranks in their order. Ranks
		// {100, 70, 51} become {51, 70, 100}: day, then month, then year.
		for (int i = 1; i < ranks.length; i++) 
		{
			final int currentNumber = ranks[i];
			final Object currentData = factors.get(i);
			
			int j = i - 1;
			while(j >= 0 && ranks[j] > currentNumber)
			{
				ranks[j+1] = ranks[j];
				factors.set(j+1, factors.get(j));
				j--;
			}

        	ranks[j+1] = currentNumber;
        	factors.set(j+1, currentData);
		}
	}
	
	/**
	 * Sorts the id lists and their drilldowns by time rank; leaves them unchanged if a rank is unknown.
	 */
	@Override
	public void prepareData(List params, List drillDowns) 
	{
		if(params.size() <= 1) return;
		
		final int[] ranks = new int[params.size()];
		
		for (int i = 0; i < ranks.length; i++) 
		{
			final String[] names = (String[]) params.get(i);
			
			// Only the first id of each list is ranked.
			final String targetUniqueName = olap.getTargetId(names[0]);
			if(targetUniqueName == null) return;
			
			ranks[i] = timeRank(targetUniqueName);
			if(ranks[i] < 0) return;
		}
		
		for (int i = 1; i < ranks.length; i++) 
		{
			final int currentNumber = ranks[i];
			final Object currentData = params.get(i);
			// The drilldown array moves with its id list so their indexes stay paired.
			final int[] currentData2 = (int[]) drillDowns.get(i);
			
			int j = i - 1;
			while(j >= 0 && ranks[j] > currentNumber)
			{
				ranks[j+1] = ranks[j];
				params.set(j+1, params.get(j));
				drillDowns.set(j+1, drillDowns.get(j));
				j--;
			}

        	ranks[j+1] = currentNumber;
        	params.set(j+1, currentData);
        	drillDowns.set(j+1, currentData2);
		}
	}

	@Override
	public double[] defaultValues(List currentElements) 
	{
		if(!timeMap)
			return super.defaultValues(currentElements);
		
		final int size = currentElements.size();
		
		// An empty list yields the single value 1.
		if(size == 0)
			return new double[] { 1 };
		
		final double[] result = new double[size];
		
		for (int i = 0; i < result.length; i++) 
		{
			result[i] = toTimestamp( (Element[]) currentElements.get(i));
		}
		
		return result;
	}

	private double toTimestamp(Element[] elements) 
	{
		// Cleared first, so fields no element sets keep the cleared defaults; a later element
		// overwrites fields set by an earlier one.
		calendar.clear();
		for (final Element element : elements) 
		{
			applyHierarchyField(element);
		}
		
		return calendar.getTime().getTime();
	}	
	
	private String lastToken(StringTokenizer tokenizer) 
	{
		// Yields the last token, or null when there is none.
		String token = null;
		
		while(tokenizer.hasMoreTokens())
		{
			token = tokenizer.nextToken();
		}
		
		return token;
	}

	/**
	 * Drops descendants whose last unique name part is the number 0.
	 */
	@Override
	protected List collectDescendants(String[] ids, int[] drilldowns) 
	{
		final List elements = super.collectDescendants(ids, drilldowns);
        // Walks backwards so a removal does not shift entries still to visit.
        for (int i = elements.size()-1; i >= 0; i--) 
        {
			final Element knot = (Element) elements.get(i);
			final String uniqueName = knot.getUniqueName();
			final StringTokenizer st = new StringTokenizer(uniqueName, ".");
			final String lastToken = lastToken(st);
			try
			{
				// The last token minus its first and last character must parse to 0: x.[0] is
				// dropped, x.[202103] kept. Tokens that are missing or do not parse keep the
				// element.
				final int intValue = Integer.parseInt(lastToken.substring(1, lastToken.length()-1));
				if(intValue == 0)
					elements.remove(i);
			}
			catch(Exception x) {}
		}
        
        return elements;
	}

	/**
	 * Sets the calendar fields given by the element's hierarchy and unique name.
	 */
	private void applyHierarchyField(Element e)
	{
		final String hierarchyName = e.getHierarchy().getUniqueName();
		if(hierarchyName == null) return;
	
		// Each branch reads digits at fixed positions of the last name part, skipping its first
		// character.
		final StringTokenizer st = new StringTokenizer(e.getUniqueName(), ".");
		
		if("[0CALYEAR]".equals(hierarchyName)) 
		{
			final String str = lastToken(st);
			int year = -1;
			try
			{
				// A token such as [2021] gives 2021; the year is set only when above 0.
				year = Integer.parseInt(str.substring(1, 5));
			}
			catch(NumberFormatException | StringIndexOutOfBoundsException x) {}

			if(year > 0)
				calendar.set(Calendar.YEAR, year);
		}
		else if("[0FISCYEAR]".equals(hierarchyName))
		{
			// not mapped to a date
		}
		else if("[0CALMONTH]".equals(hierarchyName))
		{
			final String str = lastToken(st);
			int year = -1, month = -1;
			try
			{
				year = Integer.parseInt(str.substring(1, 5));
				// Example [202103]: year 2021, month 3 minus 1 = 2, the zero-based index of March.
				month = Integer.parseInt(str.substring(5, 7))-1;
			}
			catch(NumberFormatException | StringIndexOutOfBoundsException x) {}
			
			if(year >= 0 && month >= 0)
			{
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
			}
		}
		else if("[0CALMONTH2]".equals(hierarchyName))
		{
			final String str = lastToken(st);
			int month = -1;
			try
			{
				// Month only, from two digits: [03] gives index 2.
				month = Integer.parseInt(str.substring(1, 3))-1;
			}
			catch(NumberFormatException x) {}
			
			if(month >= 0)
			{
				calendar.set(Calendar.MONTH, month);
			}
		}
		else if("[0CALWEEK]".equals(hierarchyName))
		{
			final String str = lastToken(st);
			int year = -1, calWeek = -1;
			try
			{
				year = Integer.parseInt(str.substring(1, 5));
				// Example [202110]: year 2021 and week 10.
				calWeek = Integer.parseInt(str.substring(5, 7));
			}
			catch(NumberFormatException | StringIndexOutOfBoundsException x) {}
			
			if(year >= 0 && calWeek >= 0)
			{
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.WEEK_OF_YEAR, calWeek);
			}
		}
		else if("[0CALDAY]".equals(hierarchyName))
		{
			final String str = lastToken(st);
			int year = -1, month = -1, day = -1;
			try
			{
				year = Integer.parseInt(str.substring(1, 5));
				month = Integer.parseInt(str.substring(5, 7))-1;
				// Example [20210315]: year 2021, month index 2, day 15.
				day = Integer.parseInt(str.substring(7, 9));
			}
			catch(NumberFormatException | StringIndexOutOfBoundsException x) {}
			
			if(year >= 0 && month >= 0 && day > 0)
			{
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
			}
		}
		else if("[0CALQUART1]".equals(hierarchyName))
		{
			final String str = lastToken(st);
			int quarter = -1;
			try
			{
				quarter = Integer.parseInt(str.substring(1, 2));
			}
			catch(NumberFormatException x) {}

			if(quarter >= 0)
			{
				// Example: quarter 2 gives (2-1)*3 = 3, a month index of 3.
				calendar.set(Calendar.MONTH, (quarter - 1)*3);
			}
		}
		else if("[0CALQUARTER]".equals(hierarchyName))
		{
			final String str = lastToken(st);
			int year = -1, quarter = -1;
			try
			{
				year = Integer.parseInt(str.substring(1, 5));
				// Example [20214]: year 2021, quarter 4, so month index (4-1)*3 = 9, October.
				quarter = Integer.parseInt(str.substring(5, 6));
			}
			catch(NumberFormatException | StringIndexOutOfBoundsException x) {}

			if(year >= 0 && quarter >= 0)
			{
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, (quarter - 1)*3);
			}
		}
		else if("[0HALFYEAR1]".equals(hierarchyName))
		{
			// not mapped to a date
		}
		else if("[0WEEKDAY1]".equals(hierarchyName))
		{
			// do nothing
		}
		else
		{
			// Hierarchies not listed above set no field; the name checks follow the same order as
			// timeRank.
			final String upcn = hierarchyName.toUpperCase();
			final int yearidx = upcn.indexOf("HALFYEAR");
			if (yearidx >= 0)
			{
				// halbjahr
			}
			else
			{
				final int yearidx2 = upcn.indexOf("YEAR");
				if (yearidx2 >= 0)
				{
					// 0CALYEAR
				}
				else
				{
					final int monthidx = upcn.indexOf("MONTH");
					if (monthidx >= 0)
					{
						// 0CALMONTH
					}
					else
					{
						final int dayidx = upcn.indexOf("DAY");
						if (dayidx >= 0)
						{
							// 0CALDAY
						}
					}
				}
			}
		}
	}
	
	/**
	 * Ranks a time hierarchy by granularity, coarser ones higher; -1 if it is no time hierarchy.
	 */
	private int timeRank(String hierarchyName) 
	{
		if("[0CALYEAR]".equals(hierarchyName)) 
			return 100;
		else if("[0FISCYEAR]".equals(hierarchyName))
			return 100;
		else if("[0CALMONTH]".equals(hierarchyName))
			return 70;
		else if("[0CALMONTH2]".equals(hierarchyName))
			return 70;
		else if("[0CALWEEK]".equals(hierarchyName))
			return 61;
		else if("[0CALDAY]".equals(hierarchyName))
			return 51;
		else if("[0CALQUART1]".equals(hierarchyName))
			return 80;
		else if("[0CALQUARTER]".equals(hierarchyName))
			return 80;
		else if("[0HALFYEAR1]".equals(hierarchyName))
			return 90;
		else if("[0WEEKDAY1]".equals(hierarchyName))
			return 52;
		else
		{
			// Unlisted names are matched case-insensitively, HALFYEAR before YEAR because it
			// contains YEAR. A name containing MONTH scores 70, while a week hierarchy other than
			// [0CALWEEK] matches none and scores -1.
			String upcn = hierarchyName.toUpperCase();
			int yearidx = upcn.indexOf("HALFYEAR");
			if (yearidx >= 0)
			{
				return 90;
			}
			else
			{
				int yearidx2 = upcn.indexOf("YEAR");
				if (yearidx2 >= 0)
				{
					return 100;
				}
				else
				{
					int monthidx = upcn.indexOf("MONTH");
					if (monthidx >= 0)
					{
						return 70;
					}
					else
					{
						int dayidx = upcn.indexOf("DAY");
						if (dayidx >= 0)
						{
							return 51;
						}
					}
				}
			}
		}
		return -1;
	}
}
