// Stand-in for the Palo OLAP client API (not served from Maven Central): the in-memory OLAP server
// behind the called members.
package org.palo.api.impl;

import java.util.ArrayList;
import java.util.List;

import org.palo.api.Dimension;
import org.palo.api.Element;
import org.palo.api.Hierarchy;

class ElementImpl implements Element {
	private final DimensionImpl dimension;
	private final String name;
	ElementImpl parent;
	final List<ElementImpl> children = new ArrayList<ElementImpl>();
	private int ordinal;

	ElementImpl(DimensionImpl dimension, String name) {
		this.dimension = dimension;
		this.name = name;
	}

	void number(int[] next) {
		ordinal = next[0]++;
		for (ElementImpl child : children) {
			child.number(next);
		}
	}

	int depth() {
		return parent == null ? 0 : parent.depth() + 1;
	}

	/** The base elements below this one, or itself when it is one. */
	List<ElementImpl> bases() {
		List<ElementImpl> bases = new ArrayList<ElementImpl>();
		if (children.isEmpty()) {
			bases.add(this);
		}
		for (ElementImpl child : children) {
			bases.addAll(child.bases());
		}
		return bases;
	}

	public String getId() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getUniqueName() {
		return dimension.getUniqueName() + ".[" + name + "]";
	}

	public int getType() {
		return children.isEmpty() ? 0 : 2;
	}

	public Dimension getDimension() {
		return dimension;
	}

	public Hierarchy getHierarchy() {
		return dimension.hierarchy;
	}

	public Level getLevel() {
		return dimension.hierarchy.getLevels()[depth()];
	}

	public int getOrdinal() {
		return ordinal;
	}

	/** The first root element is the dimension's default. */
	public boolean isDefault() {
		Element[] roots = dimension.getRootElements();
		return roots.length > 0 && roots[0] == this;
	}

	public boolean isMeasureElement() {
		return dimension.isMeasure();
	}

	/** 127: no aggregation of its own. */
	public int getMeasuerAggregator() {
		return 127;
	}

	public String getMeasureGroup() {
		return null;
	}

	public Element[] getChildren() {
		return children.toArray(new Element[children.size()]);
	}

	public List<Element> getChildrenMembers() {
		return new ArrayList<Element>(children);
	}

	public void getDescendent(ArrayList list, int depth) {
		if (depth <= 0 || children.isEmpty()) {
			list.add(this);
			return;
		}
		for (ElementImpl child : children) {
			child.getDescendent(list, depth - 1);
		}
	}

	public String toString() {
		return name;
	}
}
