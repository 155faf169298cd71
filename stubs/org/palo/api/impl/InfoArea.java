// Stand-in for the Palo OLAP client API (not served from Maven Central): the in-memory OLAP server
// behind the called members.
package org.palo.api.impl;

import java.util.ArrayList;
import java.util.List;

import org.palo.api.Cube;

/** A folder of SAP BW cubes; this server has none. */
public class InfoArea {
	private final String id;
	public final String name;
	private final List<InfoArea> childAreas = new ArrayList<InfoArea>();
	private final List<Cube> cubes = new ArrayList<Cube>();

	InfoArea(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<InfoArea> getChildAreas() {
		return childAreas;
	}

	public List<Cube> getCubes(boolean remote) {
		return cubes;
	}
}
