// Stand-in for the Palo OLAP client API (not served from Maven Central): only the members this
// program calls, answered by the in-memory OLAP server in org.palo.api.impl.
package org.palo.api;

import org.jdesktop.swingx.ConnectionProfile;
import org.jdesktop.swingx.JCoDestDataProvider;

import com.sap.conn.jco.JCoRepository;

public interface Connection {
	String getServer();
	String getService();
	/** The user logged on. */
	String getUsername();
	ConnectionProfile getProfile();
	/** The server type, as OlapServer.getConnectionType gives it (1, 2 Palo, 3 SSAS or SAP BW, 4 MDX). */
	int getOlapType();
	boolean isSSAS();
	boolean isConnected();
	void disconnect();
	void reload();
	boolean supportInfoArea();
	Database[] getDatabases();
	Database[] getSapDatabases();
	Database getDatabaseById(String id);
	Database getDatabaseById(String id, boolean remote);
	JCoDestDataProvider getJCoDestDataProvider();
	void setJCoRepository(JCoRepository repository, JCoDestDataProvider provider);
}
