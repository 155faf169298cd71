package de.fenmedor.methods.olap.info;

import java.util.List;

import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;

/**
 * What is known of an OLAP database: its time dimensions and the default elements of its other
 * dimensions.
 */
public interface OlapInfo {
	/**
	 * The cursor walks every combination of the given arrays, one array per dimension.
	 */
	CombinationCursor createIterator(Element[][] elements);

	Database getDatabase();

	/** The time dimensions. */
	List getDimensions();

	List getElements(Dimension dimension);

	/** The time value of a combination of the time dimensions' elements. */
	long computeValue(Element[] combination);

	boolean hasDimensions();

	boolean containsDimension(Dimension dim);

	void setDimensions(Dimension[] dims);

	boolean coversCube(Cube cube);

	boolean isReady();

	void setReady(boolean ready);

	/**
	 * Paired with getElements, which reads back the elements stored for dim.
	 */
	void setElements(Dimension dim, Element[] elements);
}
