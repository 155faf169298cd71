/*
 * Default element for a dimension named "kennzahlen", in any case: its element named
 * "nettoumsatz". Otherwise it returns null, so the factory tries the next resolver.
 */
package de.fenmedor.methods.olap.info;

import de.fenmedor.methods.olap.OlapHelper;

import org.palo.api.Dimension;
import org.palo.api.Element;

class KeyFigureElementResolver implements ElementResolver {
	public Element[] resolve(Dimension dimension) {
		if (dimension.getName().equalsIgnoreCase("kennzahlen")) {
			Element element = OlapHelper.findElementByName(dimension, "nettoumsatz");
			if (element != null)
				return new Element[] { element };
		}
		return null;
	}
}
