// Stand-in for the Palo OLAP client API (not served from Maven Central): only the members this
// program calls, answered by the in-memory OLAP server in org.palo.api.impl.
package org.palo.api;

import org.palo.api.impl.Level;

public interface Hierarchy extends NamedEntity {
	String getUniqueName();
	Dimension getDimension();
	/** Bit 1: a user hierarchy, bits 1 and 2: a parent-child hierarchy. */
	int getOrigin();
	String getDisplayFolder();
	Level[] getLevels();
	Level getLevelById(String id, boolean remote);
	Element getElementById(String id, boolean remote);
	Element[] getRootMembers(boolean remote);
}
