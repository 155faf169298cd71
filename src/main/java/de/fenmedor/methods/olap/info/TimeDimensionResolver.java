/*
 * Picks the cube dimension found by the name "time" as the only default dimension. It returns null
 * when there is none, so the next resolver is tried.
 */
package de.fenmedor.methods.olap.info;

import de.fenmedor.methods.olap.OlapHelper;

import org.palo.api.Cube;
import org.palo.api.Dimension;

class TimeDimensionResolver implements DimensionResolver {
	public Dimension[] resolve(Cube cube) {
		Dimension dimension = OlapHelper.findDimensionByName(OlapHelper.getCubeDimensions(cube), "time");
		if (dimension == null)
			return null;
		
		return new Dimension[] { dimension };
	}
}
