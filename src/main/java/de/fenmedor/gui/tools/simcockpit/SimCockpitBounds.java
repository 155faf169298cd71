package de.fenmedor.gui.tools.simcockpit;

import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.SimCockpit;

import java.awt.Dimension;
import java.util.List;

public class SimCockpitBounds {
	/**
	 * Returns the smallest size that contains every non-curve element, measured from the origin;
	 * for example, an element at x 10 with width 200 makes the width at least 210.
	 */
	public static Dimension computeBounds(SimCockpit simCockpit) {
		Dimension result;
		int width = 0;
		int height = 0;
		List elements = simCockpit.getElements();
		for (int i = 0; i < elements.size(); i++) {
			Element2 element = (Element2) elements.get(i);
			// Curves are skipped because they have no layout box; every other element must carry
			// numeric xpos, ypos, width and height, or this method throws.
			if (!(element instanceof Curve)) {

				Number xpos = (Number) element.getProperty("xpos");
				Number ypos = (Number) element.getProperty("ypos");
				Number width_ = (Number) element.getProperty("width");
				Number height_ = (Number) element.getProperty("height");

				int right = xpos.intValue() + width_.intValue();
				int bottom = ypos.intValue() + height_.intValue();

				width = (right > width) ? right : width;
				height = (bottom > height) ? bottom : height;

			}
		}
		result = new Dimension(width, height);
		return result;
	}
}
