// Stand-in for the Palo OLAP client API (not served from Maven Central): only the members this
// program calls, answered by the in-memory OLAP server in org.palo.api.impl.
package org.palo.api;

public interface NamedEntity {
	String getName();
}
