// Stand-in for the Palo OLAP client API (not served from Maven Central): only the members this
// program calls, answered by the in-memory OLAP server in org.palo.api.impl.
package com.tensegrity.palojava;

public class PaloException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PaloException(String message) {
		super(message);
	}
}
