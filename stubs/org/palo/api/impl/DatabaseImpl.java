// Stand-in for the Palo OLAP client API (not served from Maven Central): the in-memory OLAP server
// behind the called members.
package org.palo.api.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.palo.api.Connection;
import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;

class DatabaseImpl implements Database {
	private final String name;
	final Map<String, DimensionImpl> dimensions = new LinkedHashMap<String, DimensionImpl>();
	private final Map<String, CubeImpl> cubes = new LinkedHashMap<String, CubeImpl>();
	Connection connection;

	DatabaseImpl(String name) {
		this.name = name;
	}

	/** dimension DB DIM [time|measure] ELEMENT ... PARENT:CHILD,CHILD ... */
	void defineDimension(String[] t) {
		int first = 3;
		int type = 0;
		if (t.length > 3 && (t[3].equals("time") || t[3].equals("measure"))) {
			type = t[3].equals("time") ? 1 : 2;
			first = 4;
		}
		DimensionImpl dim = new DimensionImpl(this, t[2], type);
		for (int i = first; i < t.length; i++) {
			int colon = t[i].indexOf(':');
			if (colon < 0) {
				dim.element(t[i]);
			} else {
				ElementImpl parent = dim.element(t[i].substring(0, colon));
				for (String child : t[i].substring(colon + 1).split(",")) {
					dim.element(child).parent = parent;
					parent.children.add(dim.element(child));
				}
			}
		}
		dim.setOrdinals();
		dimensions.put(dim.getId(), dim);
	}

	/** cube DB CUBE DIM DIM ... */
	void defineCube(String[] t) {
		List<DimensionImpl> dims = new ArrayList<DimensionImpl>();
		for (int i = 3; i < t.length; i++) {
			DimensionImpl dim = dimensions.get(t[i]);
			if (dim == null) {
				throw new IllegalArgumentException("Unknown dimension " + t[i]);
			}
			dims.add(dim);
		}
		cubes.put(t[2], new CubeImpl(this, t[2], dims));
	}

	public String getId() {
		return name;
	}

	public String getName() {
		return name;
	}

	public Connection getConnection() {
		return connection;
	}

	public boolean isSystem() {
		// Only the name decides here: any database whose name begins with "System" counts as a
		// system one, while the Palo server reports a database's type itself.
		return name.startsWith("System");
	}

	public Cube[] getCubes() {
		return cubes.values().toArray(new Cube[cubes.size()]);
	}

	public Cube getCubeById(String id) {
		return cubes.get(id);
	}

	public Dimension[] getDimensions() {
		return dimensions.values().toArray(new Dimension[dimensions.size()]);
	}

	public Dimension getDimensionById(String id) {
		return dimensions.get(id);
	}

	public List<InfoArea> getInfoAreas() {
		return new ArrayList<InfoArea>();
	}
}
