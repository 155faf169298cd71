package de.fenmedor.methods.olap.info;

import java.util.List;

import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;

/**
 * What is known of a cube: its time dimensions and the default elements of its other dimensions.
 */
public interface CubeInfo {
	/**
	 * The iterator walks every combination of the given arrays, one array per dimension.
	 */
	TimeCellIterator createIterator(Element[][] elements);

	Database getDatabase();

	Cube getCube();

	/** The time dimensions. */
	List getDimensions();

	List getElementsFor(Dimension dimension);

	/** The time value of a combination of the time dimensions' elements. */
	long getCellValue(Element[] elements);

	boolean hasDimensions();

	boolean containsDimension(Dimension d);

	void setDimensions(Dimension[] dims);

	boolean isReady();

	void setReady(boolean ready);

	/**
	 * Paired with getElementsFor, which reads back the elements stored for dim.
	 */
	void setElementsFor(Dimension dim, Element[] elements);

	/** Marks the info as changed by the user since it was restored. */
	void setChanged(boolean changed);

	boolean isDirty();
}
