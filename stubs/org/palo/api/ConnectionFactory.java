// Stand-in for the Palo OLAP client API (not served from Maven Central): only the members this
// program calls, answered by the in-memory OLAP server in org.palo.api.impl.
package org.palo.api;

import org.jdesktop.swingx.ConnectionProfile;
import org.palo.api.impl.OlapServerStandIn;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoRepository;

public class ConnectionFactory {
	private static final ConnectionFactory INSTANCE = new ConnectionFactory();

	public static ConnectionFactory getInstance() {
		return INSTANCE;
	}

	public ConnectionConfiguration getConfiguration(ConnectionProfile profile) {
		ConnectionConfiguration cc = new ConnectionConfiguration(profile.server, profile.service,
				profile.userName, profile.password);
		cc.profile = profile;
		return cc;
	}

	/** Logs on to the server the configuration names; refused logons throw a PaloException. */
	public Connection newConnection(ConnectionConfiguration cc, JCoDestination destination, JCoRepository repository) {
		return OlapServerStandIn.connect(cc.host, cc.service, cc.user, cc.password, cc.type, cc.profile);
	}
}
