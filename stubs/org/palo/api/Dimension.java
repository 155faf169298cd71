// Stand-in for the Palo OLAP client API (not served from Maven Central): only the members this
// program calls, answered by the in-memory OLAP server in org.palo.api.impl.
package org.palo.api;

public interface Dimension extends OlapObject {
	String getUniqueName();
	/** 0 a plain dimension, 1 a time dimension, 2 the measures (key figures). */
	int getDimType();
	boolean isMeasure();
	boolean isTimeDimension();
	Database getDatabase();
	Cube getCube();
	Element[] getElements();
	Element[] getRootElements();
	Element getElementById(String id);
	Hierarchy[] getHierarchies();
	Hierarchy getHierarchyById(String id);
	/** Numbers the elements in their tree order. */
	void setOrdinals();
	/** Visits each element of the tree after its parent. */
	void visitElementTree(ElementNodeVisitor visitor);
}
