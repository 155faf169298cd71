// Stand-in for the Palo OLAP client API (not served from Maven Central): only the members this
// program calls, answered by the in-memory OLAP server in org.palo.api.impl.
package org.palo.api;

import java.util.List;

import org.palo.api.impl.InfoArea;

public interface Database extends OlapObject {
	Connection getConnection();
	boolean isSystem();
	Cube[] getCubes();
	Cube getCubeById(String id);
	Dimension[] getDimensions();
	Dimension getDimensionById(String id);
	List<InfoArea> getInfoAreas();
}
