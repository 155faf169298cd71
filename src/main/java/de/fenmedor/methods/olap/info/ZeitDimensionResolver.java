/*
 * Picks the cube dimension found by the name "zeit" as the only default dimension. It returns null
 * when there is none, so the next resolver is tried.
 */
package de.fenmedor.methods.olap.info;

import de.fenmedor.methods.olap.OlapHelper;

import org.palo.api.Cube;
import org.palo.api.Dimension;

class ZeitDimensionResolver implements DimensionResolver {
	public Dimension[] resolve(Cube cube) {
		Dimension dimension = OlapHelper.findDimensionByName(OlapHelper.getCubeDimensions(cube), "zeit");
		if (dimension == null)
			return null;
		
		return new Dimension[] { dimension };
	}
}
