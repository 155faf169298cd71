package de.fenmedor.util;

import java.beans.PropertyChangeEvent;

/**
 * Helper class for managing the property events for parent resolution. 
 * 
 */
public final class ParentPropertyEvents 
{
	private ParentPropertyEvents()
	{
	}

	/**
	 * Returns true if the event determines an new set parent.
	 */
	public static boolean isParentAdded(PropertyChangeEvent event)
	{
		// A property change with no old parent counts as an added parent.
		if(("parentElement".equals(event.getPropertyName()))
				&& (event.getOldValue() == null))
		{

			return true;
		}

		return false;
	}

	/**
	 * Returns true if the event determines an removed parent
	 * @return true if the parent is removed
	 */
	public static boolean isParentRemoved(PropertyChangeEvent event)
	{
		// A property change with no new parent counts as a removed parent; one event can be both
		// added and removed if both values are null.
		if(("parentElement".equals(event.getPropertyName()))
				&& (event.getNewValue() == null))
		{

			return true;
		}

		return false;
	}

	/**
	 * Returns true if the event determines an change in parent resolution.
	 * @return true if the parent resolution changes.
	 */
	public static boolean isParentChange(PropertyChangeEvent event)
	{
		return ("parentElement".equals(event.getPropertyName()))  
		|| ("parentIndex".equals(event.getPropertyName()));
	}

	/**
	 * Returns true if the event determines an change of the index in parent.
	 */
	public static boolean isIndexChange(PropertyChangeEvent event)
	{
		return "parentIndex".equals(event.getPropertyName());
	}	


	/**
	 * Indicates if the property name dedicated to the given event is null. 
	 * This could determine that all properties have to be set as determined.
	 */
	public static boolean isPropertyNameNull(PropertyChangeEvent event)
	{

		// PropertyChangeEvent uses a null name to mean that several or unknown properties changed.
		if (event.getPropertyName() == null)
		{
			return true;

		}

		return false;
	}
}
