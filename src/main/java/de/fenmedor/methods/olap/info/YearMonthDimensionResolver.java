/*
 * Picks a month and a year dimension by name and returns them with the month first. "years" is
 * tried before "jahr" and "months" before "monat". If either dimension is missing, it returns
 * null.
 */
package de.fenmedor.methods.olap.info;

import de.fenmedor.methods.olap.OlapHelper;

import org.palo.api.Cube;
import org.palo.api.Dimension;

class YearMonthDimensionResolver implements DimensionResolver {
	public Dimension[] resolve(Cube cube) {
		Dimension[] dimensions = OlapHelper.getCubeDimensions(cube);
		Dimension year = OlapHelper.findDimensionByName(dimensions, "years");
		if (year == null) {
			year = OlapHelper.findDimensionByName(dimensions, "jahr");
			if (year == null)
				return null;
		}
		Dimension month = OlapHelper.findDimensionByName(dimensions, "months");
		if (month == null) {
			month = OlapHelper.findDimensionByName(dimensions, "monat");
			if (month == null)
				return null;
		}
		// Month first makes it the fastest-turning dimension in ElementCombinationIterator and the
		// first argument order tried by valueOf.
		return new Dimension[] { month, year };
	}
}
