package de.fenmedor.methods.olap;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.ext.Environment;

import de.fenmedor.model.elems.OlapServer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.jdesktop.swingx.ConnectionProfile;
import org.jdesktop.swingx.JCoDestDataProvider;
import org.palo.api.Connection;
import org.palo.api.ConnectionConfiguration;
import org.palo.api.ConnectionFactory;

/**
 * Manages the connections to OLAP servers.
 * 
 */
public class ConnectionManager {

    /**
     * Maps: profile key -> {@link Connection}.
     */
    private final Map connections = new HashMap();

    private Olap olap;

    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

    /** @return The connections */
    public Collection getConnections() {
	return this.connections.values();
    }

    /**
     * Get the opened connection for the given profile.
     * 
     * @param profile
     *            the connection profile
     * @return the connection, or null if none is opened
     */
    public Connection getConnection(ConnectionProfile profile) {

	if (profile == null)
	    return null;

	// Only the exact profile key is looked up here; findConnection also falls back to the
	// "server:service" name.
	return (Connection) connections.get(profile.toKey());
    }

    /**
     * Find the connection in question. This looks up the internal map. The given key is the key of the {@link ConnectionProfile}; if
     * no connection is stored under this key, this method also tries to find the connection from the "server:service" name.
     * 
     * @param key
     *            the profile key or "server:service" name
     * @return the connection, or null if not found
     */
    public Connection findConnection(String key) {

	if (key == null)
	    return null;

	Connection conn = (Connection) connections.get(key);

	if (conn == null) {
	    // Linear scan as a fallback: the key did not match a profile key, so try it as a
	    // "server:service" name. The first match wins if several profiles point to the same
	    // server.
	    for (Iterator iter = this.connections.values().iterator(); iter.hasNext();) {

		Connection c = (Connection) iter.next();
		if (key.equals(c.getServer() + ":" + c.getService())) {
		    // Treffer!
		    conn = c;
		    break;
		}
	    }
	}

	return conn;
    }

    /**
     * Open the connection to the appropriate palo server.
     * 
     * @param profile
     *            the connection profile
     * @return a fully qualified connection handle.
     */

    public Connection openConnection(ConnectionProfile profile) throws Exception {

	String key = profile.toKey();
	Connection conn = (Connection) connections.get(key);

	// Connections are cached per profile key, so a second open of the same profile returns the
	// stored connection and skips the JCo setup.
	if (conn == null) {

	    ConnectionFactory cf = ConnectionFactory.getInstance();

	    // Get a configuration from the ConnectionProfile
	    ConnectionConfiguration cc = cf.getConfiguration(profile);

	    // We want 'lazy' loading of the elements..
	    cc.setLoadOnDemand(true);

	    // Sets the connection type e.g. Palo-Server, MS-ASSS,...
	    cc.setType(OlapServer.getConnectionType(profile.type));
	    JCoDestDataProvider ddp = null;

	    JCoDestination dest = null;
	    JCoRepository repo = null;
	    // JCo setup runs only for SAP BW profiles that the data provider accepts; other types pass
	    // null destination and repository.
	    if ("SAP BW".equals(profile.type) && JCoDestDataProvider.isValid(profile)) {
		ddp = new JCoDestDataProvider(profile);

		// 0. Load the sapjco3 library, exception will
		// be raised here if the library could not be found

		try {
		    System.loadLibrary("sapjco3");
		} catch (UnsatisfiedLinkError uerr) {
		    // Wrapped because UnsatisfiedLinkError is an Error and would not reach callers
		    // catching Exception.
		    throw new RuntimeException(uerr);
		}

		// 1. first register the DestinationDataProvider at the
		// environment whereby the SAP API gets all
		// connection data
		try {
		    Environment.registerDestinationDataProvider(ddp);

		    // 2.: This operation creates and caches a JCo
		    // destination with the connection data
		    dest = JCoDestinationManager.getDestination(ddp.toKey());

		    // 3. next, get the corresponding JCoRepository
		    // in which you can find all function module definitions
		    // required for a direct call.
		    repo = dest.getRepository();

		} catch (Throwable ae) {
		    // On any JCo failure the provider is unregistered and the failure is passed on
		    // with its cause; no connection is created.
		    try {
			Environment.unregisterDestinationDataProvider(ddp);
		    } catch (Throwable ignored) {
		    }

		    logger.info("Error: Access to sapjco");
		    throw new Exception("Error: Access to sapjco", ae);
		}
	    }

	    try {
		// The connection is created only after JCo setup, because dest and repo are passed into
		// it.
		conn = cf.newConnection(cc, dest, repo);

	    } catch (Exception e) {

		// we are not able to establish a connection =>
		// unregister the destination data provider again
		if (ddp != null) {
		    Environment.unregisterDestinationDataProvider(ddp);
		}

		// re-throw exception in any case
		throw e;
	    }

	    // Only a connection with a repository keeps ddp; closeConnection reads it back to
	    // unregister it.
	    if (repo != null) {
		// attach the JCoRepository and its destination data provider
		// to the connection.
		conn.setJCoRepository(repo, ddp);
	    }

	    // Store connection
	    connections.put(key, conn);
	}

	return conn;
    }

    /**
     * Close a connection.
     * 
     * @param conn
     *            the connection to disconnect
     */
    public void closeConnection(Connection conn) {

	if (conn == null)
	    return;

	// The map entry is removed first, so the connection is gone from the manager even if
	// unregistering or disconnecting throws.
	String key = conn.getProfile().toKey();
	this.connections.remove(key);

	JCoDestDataProvider ddp = conn.getJCoDestDataProvider();
	if (ddp != null) {
	    Environment.unregisterDestinationDataProvider(ddp);
	}

	conn.disconnect();
    }

    /**
     * Compare the given Palo-connection with the name of the connection.
     * 
     * @param conn
     *            the connection
     * @param key
     *            the profile key, a "Palo++server++service" name or a "server:service" name
     * @return true: the key names this connection
     */
    public static boolean matchesConnection(Connection conn, String key) {
	if (key == null || conn == null) {
	    return false;
	}

	if (conn.getProfile().toKey().equals(key)) {
	    return true;
	}

	// StringTokenizer treats "++" as a set of delimiter characters, so any run of '+' splits;
	// "Palo++srv++7777" gives tokens "Palo", "srv", "7777".
	StringTokenizer st = new StringTokenizer(key, "++");
	if (st.countTokens() >= 3) {
	    String first = st.nextToken();
	    if ("Palo".equals(first)) {
		// Only the first three tokens are compared; any further tokens are ignored.
		return conn.getServer().equals(st.nextToken()) && conn.getService().equals(st.nextToken());
	    }
	}

	// Vergleich Server:Service:
	String name = conn.getServer() + ":" + conn.getService();
	// Last fallback: the plain "server:service" form, as used by findConnection.
	return key.equals(name);
    }

    ConnectionManager(Olap olap) {
	this.olap = olap;
    }
}
