// Stand-in for the Palo OLAP client API (not served from Maven Central): the in-memory OLAP server
// behind the called members.
package org.palo.api.impl;

import java.util.List;

import org.jdesktop.swingx.ConnectionProfile;
import org.jdesktop.swingx.JCoDestDataProvider;
import org.palo.api.Connection;
import org.palo.api.Database;

import com.sap.conn.jco.JCoRepository;

class ConnectionImpl implements Connection {
	private final String server;
	private final String service;
	private final String user;
	private final int type;
	private final ConnectionProfile profile;
	private final List<DatabaseImpl> databases;
	private boolean connected = true;
	private JCoDestDataProvider provider;

	ConnectionImpl(String server, String service, String user, int type, ConnectionProfile profile, List<DatabaseImpl> databases) {
		this.server = server;
		this.service = service;
		this.user = user;
		this.type = type;
		this.profile = profile;
		this.databases = databases;
		for (DatabaseImpl db : databases) {
			db.connection = this;
		}
	}

	public String getServer() {
		return server;
	}

	public String getService() {
		return service;
	}

	public String getUsername() {
		return user;
	}

	public ConnectionProfile getProfile() {
		return profile;
	}

	public int getOlapType() {
		return type;
	}

	public boolean isSSAS() {
		return type == 3 && (profile == null || !"SAP BW".equals(profile.type));
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Only clears the flag; with no server behind this stub there is no session to close.
	 */
	public void disconnect() {
		connected = false;
	}

	/**
	 * Does nothing, so the databases stay as built; the Palo client instead reads its data from
	 * the server again.
	 */
	public void reload() {
	}

	public boolean supportInfoArea() {
		return false;
	}

	public Database[] getDatabases() {
		return databases.toArray(new Database[databases.size()]);
	}

	public Database[] getSapDatabases() {
		return profile != null && "SAP BW".equals(profile.type) ? getDatabases() : new Database[0];
	}

	public Database getDatabaseById(String id) {
		for (DatabaseImpl db : databases) {
			if (db.getId().equals(id)) {
				return db;
			}
		}
		return null;
	}

	public Database getDatabaseById(String id, boolean remote) {
		return getDatabaseById(id);
	}

	public JCoDestDataProvider getJCoDestDataProvider() {
		return provider;
	}

	public void setJCoRepository(JCoRepository repository, JCoDestDataProvider provider) {
		this.provider = provider;
	}
}
