// Stand-in for the Palo OLAP client API (not served from Maven Central): only the members this
// program calls, answered by the in-memory OLAP server in org.palo.api.impl.
package org.palo.api;

import java.util.ArrayList;
import java.util.List;

import org.palo.api.impl.Level;

public interface Element extends OlapObject {
	String getUniqueName();
	/** 0 a base element, 2 a consolidated one. */
	int getType();
	Dimension getDimension();
	Hierarchy getHierarchy();
	Level getLevel();
	int getOrdinal();
	boolean isDefault();
	boolean isMeasureElement();
	int getMeasuerAggregator();
	String getMeasureGroup();
	Element[] getChildren();
	List<Element> getChildrenMembers();
	/** Adds the descendants <code>depth</code> levels below this element (itself for 0) to the list. */
	void getDescendent(ArrayList list, int depth);
}
