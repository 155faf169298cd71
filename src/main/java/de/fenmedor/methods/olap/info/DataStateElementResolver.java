/*
 * Default element for a dimension named "datenstand", in any case: its element named "ist".
 * Otherwise it returns null, so the factory tries the next resolver.
 */
package de.fenmedor.methods.olap.info;

import de.fenmedor.methods.olap.OlapHelper;

import org.palo.api.Dimension;
import org.palo.api.Element;

class DataStateElementResolver implements ElementResolver {
	public Element[] resolve(Dimension dimension) {
		if (!dimension.getName().equalsIgnoreCase("datenstand"))
			return null;
		
		Element element = OlapHelper.findElementByName(dimension, "ist");
		
		if (element != null)
			return new Element[] { element };
		
		return null;
	}
}
