// Stand-in for the Palo OLAP client API (not served from Maven Central): the in-memory OLAP server
// behind the called members.
package org.palo.api.impl;

import java.util.ArrayList;
import java.util.List;

import org.palo.api.Dimension;
import org.palo.api.Element;
import org.palo.api.Hierarchy;

class HierarchyImpl implements Hierarchy {
	private final DimensionImpl dimension;

	HierarchyImpl(DimensionImpl dimension) {
		this.dimension = dimension;
	}

	public String getName() {
		return dimension.getName();
	}

	public String getUniqueName() {
		return dimension.getUniqueName();
	}

	public Dimension getDimension() {
		return dimension;
	}

	/** A parent-child hierarchy. */
	public int getOrigin() {
		return 3;
	}

	public String getDisplayFolder() {
		return null;
	}

	/** One level for each depth of the element tree. */
	public Level[] getLevels() {
		int depth = 0;
		for (ElementImpl e : dimension.elements.values()) {
			depth = Math.max(depth, e.depth());
		}
		Level[] levels = new Level[depth + 1];
		for (int i = 0; i <= depth; i++) {
			levels[i] = new Level(this, i);
		}
		return levels;
	}

	public Level getLevelById(String id, boolean remote) {
		for (Level level : getLevels()) {
			if (level.getId().equals(id)) {
				return level;
			}
		}
		return null;
	}

	public Element getElementById(String id, boolean remote) {
		return dimension.getElementById(id);
	}

	public Element[] getRootMembers(boolean remote) {
		return dimension.getRootElements();
	}

	List<ElementImpl> members(int depth) {
		List<ElementImpl> members = new ArrayList<ElementImpl>();
		for (ElementImpl e : dimension.elements.values()) {
			if (e.depth() == depth) {
				members.add(e);
			}
		}
		return members;
	}
}
