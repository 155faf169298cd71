/*
 * Fallback for any dimension: its first root element, or null when it has no root elements.
 */
package de.fenmedor.methods.olap.info;

import org.palo.api.Dimension;
import org.palo.api.Element;

class RootElementResolver implements ElementResolver {
	public Element[] resolve(Dimension dimension) {
		Element elements[] = dimension.getRootElements();
		if (elements != null && elements.length > 0)
			return new Element[] { elements[0] };
		return null;
	}
}
