package de.fenmedor.model;

import java.util.Map;

/**
 * The properties of an element class, property name to flag string (e.g. "BCX"; "L" marks a
 * list): the class's own pairs of name and flags laid over the names inherited from the super
 * class. It is the {@link OverlayMap} under the name the element classes use.
 */
public class PropertyNameMap extends OverlayMap {

	public PropertyNameMap(Map inherited, String[] namesAndFlags) {
		super(inherited, namesAndFlags);
	}
}
