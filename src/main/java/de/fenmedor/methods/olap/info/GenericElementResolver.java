package de.fenmedor.methods.olap.info;

import java.util.ArrayList;
import java.util.List;

import org.palo.api.Dimension;
import org.palo.api.Element;

/**
 * Selects the elements the OLAP server marks as the dimension's defaults; null when it marks none.
 */
class GenericElementResolver implements ElementResolver {
	/**
	 * Defaults keep the order of dimension.getElements(). No defaults gives null, never an empty
	 * array.
	 */
	public Element[] resolve(Dimension dimension) {
		List<Element> defaults = new ArrayList<Element>();
		for (Element element : dimension.getElements()) {
			if (element.isDefault()) {
				defaults.add(element);
			}
		}
		return defaults.isEmpty() ? null : defaults.toArray(new Element[defaults.size()]);
	}
}
