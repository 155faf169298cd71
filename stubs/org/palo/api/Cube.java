// Stand-in for the Palo OLAP client API (not served from Maven Central): only the members this
// program calls, answered by the in-memory OLAP server in org.palo.api.impl.
package org.palo.api;

public interface Cube extends OlapObject {
	Database getDatabase();
	boolean isPalo();
	Dimension[] getDimensions();
	Dimension getDimensionAt(int index);
	Dimension getDimensionById(String id);
	Element[] getMeasures(Dimension dimension);
	Element getMeasureById(String id);
	/**
	 * The values of all combinations of the given elements, one array per dimension in the cube's
	 * order; the first dimension varies fastest. A cell without a value gives null.
	 */
	Double[] getDataArray(Element[][] elements);
	/** As {@link #getDataArray(Element[][])}, with element ids. */
	Double[] getDataArray(String[][] elementIds);
	/** Sets a cell; a path through consolidated elements spreads the value over their base cells. */
	void setDataSplashed(Element[] path, double value);
}
