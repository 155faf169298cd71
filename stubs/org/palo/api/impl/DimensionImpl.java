// Stand-in for the Palo OLAP client API (not served from Maven Central): the in-memory OLAP server
// behind the called members.
package org.palo.api.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;
import org.palo.api.ElementNode;
import org.palo.api.ElementNodeVisitor;
import org.palo.api.Hierarchy;

public class DimensionImpl implements Dimension {
	private final DatabaseImpl database;
	private final String name;
	private final int type;
	final Map<String, ElementImpl> elements = new LinkedHashMap<String, ElementImpl>();
	final HierarchyImpl hierarchy = new HierarchyImpl(this);

	DimensionImpl(DatabaseImpl database, String name, int type) {
		this.database = database;
		this.name = name;
		this.type = type;
	}

	ElementImpl element(String id) {
		ElementImpl e = elements.get(id);
		if (e == null) {
			elements.put(id, e = new ElementImpl(this, id));
		}
		return e;
	}

	public String getId() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getUniqueName() {
		return "[" + name + "]";
	}

	public int getDimType() {
		return type;
	}

	public boolean isMeasure() {
		return type == 2;
	}

	public boolean isTimeDimension() {
		return type == 1;
	}

	public Database getDatabase() {
		return database;
	}

	/** The first cube of the database that uses this dimension. */
	public Cube getCube() {
		for (Cube cube : database.getCubes()) {
			if (cube.getDimensionById(name) == this) {
				return cube;
			}
		}
		return null;
	}

	/** Properties come with SAP BW dimensions only: this server has none. */
	public List<Property> getProperties(Cube cube) {
		return new ArrayList<Property>();
	}

	public Element[] getElements() {
		return elements.values().toArray(new Element[elements.size()]);
	}

	public Element[] getRootElements() {
		List<Element> roots = new ArrayList<Element>();
		for (ElementImpl e : elements.values()) {
			if (e.parent == null) {
				roots.add(e);
			}
		}
		return roots.toArray(new Element[roots.size()]);
	}

	public Element getElementById(String id) {
		return elements.get(id);
	}

	public Hierarchy[] getHierarchies() {
		return new Hierarchy[] { hierarchy };
	}

	public Hierarchy getHierarchyById(String id) {
		return hierarchy.getUniqueName().equals(id) || name.equals(id) ? hierarchy : null;
	}

	public void setOrdinals() {
		int[] next = { 0 };
		for (Element root : getRootElements()) {
			((ElementImpl) root).number(next);
		}
	}

	public void visitElementTree(ElementNodeVisitor visitor) {
		for (Element root : getRootElements()) {
			visit(visitor, (ElementImpl) root, null);
		}
	}

	private void visit(ElementNodeVisitor visitor, ElementImpl element, ElementNode parent) {
		ElementNode node = new ElementNode(element);
		visitor.visit(node, parent);
		for (ElementImpl child : element.children) {
			visit(visitor, child, node);
		}
	}
}
