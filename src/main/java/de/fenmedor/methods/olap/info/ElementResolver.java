package de.fenmedor.methods.olap.info;

import org.palo.api.Dimension;
import org.palo.api.Element;

/**
 * Proposes the default elements of a dimension, or null when it has none to propose.
 */
interface ElementResolver {
	/**
	 * Package-private, so only classes in this package can implement or call it.
	 */
	public Element[] resolve(Dimension dimension);
}
