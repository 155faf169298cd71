/*
 * Holds the selected dimensions and, keyed by dimension id, the selected elements for one cube. It
 * also turns element tuples into long values through PaloDateParser. Dimensions load lazily on
 * first access unless setDimensions already set them. ElementCombinationIterator reads the
 * selected dimensions and calls valueOf.
 */
package de.fenmedor.methods.olap.info;

import de.fenmedor.methods.olap.PaloDateParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;

public class CubeSelectionModel implements CubeSelection {
	
	private final List dimensions = new ArrayList(3);
	/**
	 * Keys are dimension ids, not Dimension objects, so lookups by any Dimension with the same id
	 * find the same list.
	 */
	private final Map elementsByDimension = new HashMap();
	private boolean dirty;
	private final Cube cube;
	private PaloDateParser valueCalculator = new PaloDateParser();
	/**
	 * Set by the lazy load and by setDimensions; once true, the lazy load never runs again.
	 */
	private boolean dimensionsLoaded;
	
	public CubeSelectionModel(Cube cube) {
		assert (cube != null);
		this.cube = cube;
	}
	
	public TimeCellIterator createCombinations(Element[][] elements) {
		return new ElementCombinationIterator(this, elements);
	}
	
	public Database getDatabase() {
		return cube.getDatabase();
	}
	
	public Cube getCube() {
		return cube;
	}
	/**
	 * For a Palo cube the first call leaves the list empty; otherwise it takes every cube
	 * dimension whose getDimType() is 1. Callers get the live list, not a copy.
	 */
	public List selectedDimensions() {
		if (!dimensionsLoaded) {
			dimensionsLoaded = true;
			if (cube.isPalo())
				return dimensions;
			
			Dimension[] cubeDims = cube.getDimensions();
			int count = cubeDims.length;
			for (int i = 0; i < count; i++) {
				Dimension dimension = cubeDims[i];
				if (dimension.getDimType() == 1)
					dimensions.add(dimension);
			}
			
		}
		return dimensions;
	}
	
	public List selectedElements(Dimension dim) {
		return (List) elementsByDimension.get(dim.getId());
	}
	
	public long valueOf(Element[] elements) {
		long value = 0L;
		// One element gives its name parsed as a date. Two elements are tried as (second, first),
		// and as (first, second) only if that yields 0. Three elements, or null or empty input,
		// give 0.
		if (elements != null && elements.length != 0 && elements.length <= 3) {
			if (elements.length == 1) {
				for (int i = 0; i < elements.length; i++) {
					String name = elements[i].getName();
					value = valueCalculator.parseDate(name);
					return value;
				}
				
			}
			if (elements.length == 2) {
				value = valueCalculator.getPeriodTime(elements[1], elements[0]);
				if (value == 0L)
					value = valueCalculator.getPeriodTime(elements[0], elements[1]);
			}
		}
		return value;
	}
	
	/**
	 * Only a Palo cube with no selected dimensions is invalid; this check also triggers the lazy
	 * load.
	 */
	public boolean isValid() {
		if (cube.isPalo()) {
			List dims = selectedDimensions();
			if (dims.isEmpty())
				return false;
		}
		return true;
	}
	
	public boolean containsDimension(Dimension dim) {
		return selectedDimensions().contains(dim);
	}
	
	public void setDimensions(Dimension dimensions[]) {
		this.dimensionsLoaded = true;
		this.dimensions.clear();
		this.dimensions.addAll(Arrays.asList(dimensions));
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	/**
	 * An existing list is cleared and refilled in place, so a list returned earlier by
	 * selectedElements shows the new elements.
	 */
	public void setElements(Dimension dim, Element elements[]) {
		List elems = (List) elementsByDimension.get(dim.getId());
		if (elems == null) {
			elems = new ArrayList();
			elementsByDimension.put(dim.getId(), elems);
		} else {
			elems.clear();
		}
		elems.addAll(Arrays.asList(elements));
	}
}
