package de.fenmedor.methods.olap.info;

import org.palo.api.Element;

/**
 * Walks the combinations of a set of element arrays, one array per dimension. The value of a
 * combination is read before {@link #next()} moves on.
 */
public interface CombinationCursor {
	/** The time value of the current combination. */
	long getValue();

	/**
	 * True while next() still has a combination to return.
	 */
	boolean hasNext();

	/** The current combination, one array per dimension; then moves on. */
	Element[][] next();
}
