// Stand-in for the Palo OLAP client API (not served from Maven Central): the in-memory OLAP server
// behind the called members.
package org.palo.api.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;

class CubeImpl implements Cube {
	private final DatabaseImpl database;
	private final String name;
	private final List<DimensionImpl> dimensions;
	/** Base cells by their element ids joined with a tab. */
	private final Map<String, Double> cells = new HashMap<String, Double>();

	CubeImpl(DatabaseImpl database, String name, List<DimensionImpl> dimensions) {
		this.database = database;
		this.name = name;
		this.dimensions = dimensions;
	}

	void setValue(String[] path, double value) {
		Element[] elements = new Element[path.length];
		for (int i = 0; i < path.length; i++) {
			elements[i] = dimensions.get(i).getElementById(path[i]);
			if (elements[i] == null) {
				throw new IllegalArgumentException("Unknown element " + path[i]);
			}
		}
		setDataSplashed(elements, value);
	}

	public String getId() {
		return name;
	}

	public String getName() {
		return name;
	}

	public Database getDatabase() {
		return database;
	}

	public boolean isPalo() {
		int type = database.getConnection() == null ? 2 : database.getConnection().getOlapType();
		return type == 1 || type == 2;
	}

	public Dimension[] getDimensions() {
		return dimensions.toArray(new Dimension[dimensions.size()]);
	}

	public Dimension getDimensionAt(int index) {
		return dimensions.get(index);
	}

	public Dimension getDimensionById(String id) {
		for (DimensionImpl dim : dimensions) {
			if (dim.getId().equals(id)) {
				return dim;
			}
		}
		return null;
	}

	public Element[] getMeasures(Dimension dimension) {
		return dimension.getElements();
	}

	public Element getMeasureById(String id) {
		for (DimensionImpl dim : dimensions) {
			if (dim.isMeasure() && dim.getElementById(id) != null) {
				return dim.getElementById(id);
			}
		}
		return null;
	}

	public Double[] getDataArray(Element[][] elements) {
		int count = 1;
		for (Element[] e : elements) {
			count *= e.length;
		}
		Double[] values = new Double[count];
		int[] index = new int[elements.length];
		for (int n = 0; n < count; n++) {
			Element[] path = new Element[elements.length];
			for (int d = 0; d < elements.length; d++) {
				path[d] = elements[d][index[d]];
			}
			values[n] = value(path);
			// the first dimension varies fastest
			for (int d = 0; d < index.length && ++index[d] == elements[d].length; d++) {
				index[d] = 0;
			}
		}
		return values;
	}

	public Double[] getDataArray(String[][] elementIds) {
		Element[][] elements = new Element[elementIds.length][];
		for (int d = 0; d < elementIds.length; d++) {
			elements[d] = new Element[elementIds[d].length];
			for (int i = 0; i < elementIds[d].length; i++) {
				elements[d][i] = dimensions.get(d).getElementById(elementIds[d][i]);
			}
		}
		return getDataArray(elements);
	}

	/** A base cell's value, or the sum over the base cells below a consolidated path; null when none has a value. */
	private Double value(Element[] path) {
		Double sum = null;
		for (String key : baseKeys(path)) {
			Double v = cells.get(key);
			if (v != null) {
				sum = (sum == null ? 0 : sum) + v;
			}
		}
		return sum;
	}

	/** The keys of the base cells under the path. */
	private List<String> baseKeys(Element[] path) {
		List<String> keys = new ArrayList<String>();
		keys.add("");
		for (int d = 0; d < path.length; d++) {
			List<String> next = new ArrayList<String>();
			for (ElementImpl base : ((ElementImpl) path[d]).bases()) {
				for (String key : keys) {
					next.add(d == 0 ? base.getId() : key + "\t" + base.getId());
				}
			}
			keys = next;
		}
		return keys;
	}

	public void setDataSplashed(Element[] path, double value) {
		List<String> keys = baseKeys(path);
		for (String key : keys) {
			// Each base cell under the path gets an equal share and loses what it held before, so
			// 90 over three base cells stores 30 in each. The Palo server's default splash instead
			// spreads a value in proportion to the cells' present values.
			cells.put(key, value / keys.size());
		}
	}
}
