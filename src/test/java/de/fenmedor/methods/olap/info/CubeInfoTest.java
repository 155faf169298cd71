/*
 * Defines a Sales database with time dimensions Years and Months, a Products dimension and a
 * Revenue cube through OlapServerStandIn, then checks CubeInfo2 and DefaultOlapInfo. getCellValue
 * turns one year element, or a year and a month in either order, into the milliseconds of the
 * first day of that month; other element sets give 0. createIterator walks the combinations of the
 * time dimensions' elements, and the value read before next belongs to the current combination.
 */
package de.fenmedor.methods.olap.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.palo.api.Connection;
import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;
import org.palo.api.impl.OlapServerStandIn;

/**
 * The OLAP info rules: time values of cells, and the walk through the combinations of the time
 * dimensions' elements.
 */
public class CubeInfoTest {
	private Database db;
	private Cube cube;
	private Dimension years, months, products;

	@Before
	public void setUp() {
		// reset clears what earlier tests defined, so each test sees only this setup.
		OlapServerStandIn.reset();
		OlapServerStandIn.define("server olaphost 7777\nuser admin secret\ndatabase Sales\n"
				+ "dimension Sales Years time 2020 2021\n"
				+ "dimension Sales Months time Jan Feb Mar\n"
				+ "dimension Sales Products Total:Bikes,Cars\n"
				+ "cube Sales Revenue Years Months Products\n");
		Connection conn = OlapServerStandIn.connect("olaphost", "7777", "admin", "secret", 2, null);
		db = conn.getDatabaseById("Sales");
		cube = db.getCubeById("Revenue");
		years = db.getDimensionById("Years");
		months = db.getDimensionById("Months");
		products = db.getDimensionById("Products");
	}

	/**
	 * Throws with the missing name, so a misspelt element fails the test at once.
	 */
	private Element el(Dimension d, String name) {
		for (Element e : d.getElements()) {
			if (e.getName().equals(name)) {
				return e;
			}
		}
		throw new IllegalArgumentException(name);
	}

	/**
	 * GregorianCalendar counts months from 0, so day(2021, 1) is the first of February 2021 at
	 * midnight in the default time zone.
	 */
	private static long day(int year, int month) {
		return new GregorianCalendar(year, month, 1).getTimeInMillis();
	}

	@Test
	public void timeCellsFromOneOrTwoElements() {
		CubeInfo info = new CubeInfo2(cube);
		// A year alone gives 1 January of that year: 2021 gives day(2021, 0).
		assertEquals(day(2021, 0), info.getCellValue(new Element[] { el(years, "2021") }));
		// month and year in either order
		assertEquals(day(2021, 1), info.getCellValue(new Element[] { el(months, "Feb"), el(years, "2021") }));
		// Mar is the third month, so 2020 with Mar gives day(2020, 2).
		assertEquals(day(2020, 2), info.getCellValue(new Element[] { el(years, "2020"), el(months, "Mar") }));
		// A third element, or no element at all, gives 0.
		assertEquals(0L, info.getCellValue(new Element[] { el(years, "2020"), el(months, "Mar"), el(products, "Cars") }));
		assertEquals(0L, info.getCellValue(new Element[0]));
	}

	@Test
	public void prefixedYearIsReadAsThatYear() {
		// A database Plan with a year element FS2021 is defined on the same server; the letters
		// before the digits are passed over and 2021 is taken.
		OlapServerStandIn.define("server olaphost 7777\ndatabase Plan\ndimension Plan Years time FS2021\n");
		Dimension fiscal = OlapServerStandIn.connect("olaphost", "7777", "admin", "secret", 2, null)
				.getDatabaseById("Plan").getDimensionById("Years");
		assertEquals(day(2021, 0), new CubeInfo2(cube).getCellValue(new Element[] { el(fiscal, "FS2021") }));
	}

	@Test
	public void cubeInfoWalksTimeCombinationsFirstDimensionFastest() {
		CubeInfo info = new CubeInfo2(cube);
		assertFalse(info.hasDimensions());
		// Before this hasDimensions is false; months are given first, then years.
		info.setDimensions(new Dimension[] { months, years });
		assertTrue(info.containsDimension(years));
		assertFalse(info.containsDimension(products));

		Element[] allProducts = { el(products, "Bikes"), el(products, "Cars") };
		// One element list per cube dimension in the cube's order Years, Months, Products; the
		// Products list, not a time dimension, is passed whole in each combination.
		TimeCellIterator it = info.createIterator(new Element[][] {
				{ el(years, "2020"), el(years, "2021") },
				{ el(months, "Jan"), el(months, "Feb") },
				allProducts });
		List<Long> values = new ArrayList<Long>();
		List<String> names = new ArrayList<String>();
		while (it.hasNext()) {
			values.add(it.getCellValue());
			Element[][] combination = it.next();
			assertArrayEquals(allProducts, combination[2]);
			// combination[1][0] is the current month and combination[0][0] the current year, so
			// the names show months changing fastest: Jan 2020, Feb 2020, Jan 2021, Feb 2021.
			names.add(combination[1][0].getName() + " " + combination[0][0].getName());
		}
		assertEquals("[Jan 2020, Feb 2020, Jan 2021, Feb 2021]", names.toString());
		assertEquals(day(2020, 0), (long) values.get(0));
		// Each value is read before next, so values.get(3) belongs to Feb 2021.
		assertEquals(day(2021, 1), (long) values.get(3));
	}

	@Test
	public void setDimensionsOfANonPaloCubeAreKept() {
		Cube other = OlapServerStandIn.connect("olaphost", "7777", "admin", "secret", 7, null)
				.getDatabaseById("Sales").getCubeById("Revenue");
		Dimension month = other.getDatabase().getDimensionById("Months");
		CubeInfo info = new CubeInfo2(other);
		info.setDimensions(new Dimension[] { month });
		// The one dimension given is kept for this cube.
		assertEquals(1, info.getDimensions().size());
	}

	@Test
	public void databaseInfoCursorCombinesMonthAndYear() {
		DefaultOlapInfo info = new DefaultOlapInfo(db);
		info.setDimensions(new Dimension[] { months, years });
		assertTrue(info.coversCube(cube));

		// The months come as Feb, Mar, Jan and the cursor keeps that order: the first value is
		// February 2021 and the third January 2021.
		CombinationCursor cursor = info.createIterator(new Element[][] {
				{ el(years, "2021") },
				{ el(months, "Feb"), el(months, "Mar"), el(months, "Jan") } });
		List<Long> values = new ArrayList<Long>();
		while (cursor.hasNext()) {
			values.add(cursor.getValue());
			cursor.next();
		}
		assertEquals(3, values.size());
		assertEquals(day(2021, 1), (long) values.get(0));
		assertEquals(day(2021, 0), (long) values.get(2));
	}
}
