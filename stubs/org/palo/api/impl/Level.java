// Stand-in for the Palo OLAP client API (not served from Maven Central): the in-memory OLAP server
// behind the called members.
package org.palo.api.impl;

import java.util.ArrayList;
import java.util.List;

import org.palo.api.Element;
import org.palo.api.Hierarchy;

public class Level implements org.palo.api.OlapObject {
	private final HierarchyImpl hierarchy;
	private final int number;

	Level(HierarchyImpl hierarchy, int number) {
		this.hierarchy = hierarchy;
		this.number = number;
	}

	public String getId() {
		return hierarchy.getUniqueName() + ".[Level " + number + "]";
	}

	public String getName() {
		return "Level " + number;
	}

	public Hierarchy getHierarchy() {
		return hierarchy;
	}

	/** 0 for the roots. */
	public int getNumber() {
		return number;
	}

	public int getOrdinal() {
		return number;
	}

	public boolean isAllMembers() {
		return false;
	}

	/** The elements on this level. */
	public Element[] getRootMembers() {
		List<ElementImpl> members = hierarchy.members(number);
		return members.toArray(new Element[members.size()]);
	}

	public Element getElementById(String id, boolean remote) {
		for (ElementImpl e : hierarchy.members(number)) {
			if (e.getId().equals(id)) {
				return e;
			}
		}
		return null;
	}

	/** Adds the descendants <code>depth</code> levels below this level's elements to the list. */
	public void getDescendent(ArrayList list, int depth) {
		for (ElementImpl e : hierarchy.members(number)) {
			e.getDescendent(list, depth);
		}
	}

	public boolean equals(Object o) {
		return o instanceof Level && ((Level) o).hierarchy == hierarchy && ((Level) o).number == number;
	}

	public int hashCode() {
		return hierarchy.hashCode() * 31 + number;
	}
}
