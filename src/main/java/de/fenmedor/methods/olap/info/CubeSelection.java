/*
 * Contract for a selection over one cube: the chosen dimensions, the chosen elements per
 * dimension, a dirty flag and a validity check. It also maps an element tuple to a long value and
 * builds an iterator over element combinations.
 */
package de.fenmedor.methods.olap.info;

import java.util.List;

import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;

public interface CubeSelection {
	public List selectedDimensions();

	public boolean containsDimension(Dimension dim);

	public Database getDatabase();

	public Cube getCube();

	public List selectedElements(Dimension dim);

	public long valueOf(Element[] elements);

	public void setDimensions(Dimension dimensions[]);

	public void setElements(Dimension dim, Element elements[]);

	public boolean isValid();

	public boolean isDirty();

	public void setDirty(boolean dirty);

	public TimeCellIterator createCombinations(Element[][] elements);
}
