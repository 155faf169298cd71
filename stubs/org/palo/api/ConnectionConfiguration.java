// Stand-in for the Palo OLAP client API (not served from Maven Central): only the members this
// program calls, answered by the in-memory OLAP server in org.palo.api.impl.
package org.palo.api;

public class ConnectionConfiguration {
	final String host;
	final String service;
	final String user;
	final String password;
	boolean loadOnDemand;
	int type;
	org.jdesktop.swingx.ConnectionProfile profile;

	public ConnectionConfiguration(String host, String service, String user, String password) {
		this.host = host;
		this.service = service;
		this.user = user;
		this.password = password;
	}

	public void setLoadOnDemand(boolean loadOnDemand) {
		this.loadOnDemand = loadOnDemand;
	}

	public void setType(int type) {
		this.type = type;
	}
}
