package de.fenmedor.model.elems;

import com.ibm.icu.util.StringTokenizer;

import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.palo.api.Connection;

/**
 * Repraesentiert die Verbindung zu einem OLAP-Server
 * 
 */
public class OlapServer extends Group {

	private static final String[] propertyKeys = new String[] { "username",
		"BCX", "server", "BCX", "service", "BCX", "type", "BCX", "used", "BCX" };

	/** Login des Benutzers */
	private String username = "";

	/** Name des Servers */
	private String server = "";

	/** OLAP-Typ */
	private int type = 2;


	/** Wird die Verbindung verwendet? */
	private boolean used = false;
	
	/** Service des Servers */
	private String service = "";

	/** Schnittstelle des Konvertierungsmechanismus der Modell-Properties */
	public Map getPropertyNames() {

		if (propertyNameMap == null) {
			propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyKeys);
		}

		return propertyNameMap;
	}

	/** Uebersetzt name in int-Konstante */
	public static int getType(String name) {
		// Codes differ from getConnectionType: here "SAP BW" is 5, there 3, the same as "SSAS".
		if ("SAP BW".equals(name)) {
			return 5;
		} else if ("Palo Legacy".equals(name)) {
			return 1;
		} else if ("Palo".equals(name)) {
			return 2;
		} else if ("SSAS".equals(name)) {
			return 3;
		} else if ("MDX".equals(name)) {
			return 4;
		} else {
			throw new IllegalArgumentException("Unknown OLAP type " + name);
		}
	}

	/** Uebersetzt name in int-Konstante */
	public static int getConnectionType(String name) {
		if ("SAP BW".equals(name)) {
			return 3;
		} else if ("Palo Legacy".equals(name)) {
			return 1;
		} else if ("Palo".equals(name)) {
			return 2;
		} else if ("SSAS".equals(name)) {
			return 3;
		} else if ("MDX".equals(name)) {
			return 4;
		} else {
			throw new IllegalArgumentException("Unknown OLAP type " + name);
		}
	}

	/** Uebersetzt int-Konstante in name */
	public static String getTypeName(int type) {
		switch (type) {
		case 1:
			return "Palo Legacy";
		case 2:
			return "Palo";
		case 3:
			return "SSAS";
		case 4:
			return "MDX";
		case 5:
			return "SAP BW";
		default:
			throw new IllegalArgumentException("Unknown OLAP type " + type);
		}
	}

	public void accept(ElementVisitor2 v) {
		v.visitOlapServer(this);
	}

	/** Liefert den Benutzernamen */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username
	 *           The username to set.
	 */
	public void setUsername(String username) {
		String oldUsername = this.username;
		this.username = username;
		handlePropertyChange("username", oldUsername, this.username);
	}

	/** Liefert den Server */
	public String getServer() {
		return server;
	}

	/**
	 * @param server
	 *           The server to set.
	 */
	public void setServer(String server) {
		String oldServer = this.server;
		this.server = server;
		handlePropertyChange("server", oldServer, this.server);
	}

	/** Setzt Service des Servers */
	public void setService(String service) {
		String oldService = this.service;
		this.service = service;
		handlePropertyChange("service", oldService, service);
	}

	/** Liefert Service des Servers */
	public String getService() {
		return service;
	}

	/**
	 * @return Returns the type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *           The type to set.
	 */
	public void setType(int type) {
		int oldType = this.type;
		this.type = type;
		handlePropertyChange("type", oldType, this.type);
	}

	
	/**
	 * @return Returns the used.
	 */
	public boolean getUsed() {
		return used;
	}
	
	/**
	 * @param used
	 *           The used to set.
	 */
	public void setUsed(boolean used) {
		boolean oldUsed = this.used;
		this.used = used;
		handlePropertyChange("used", oldUsed, this.used);
	}

	
	/**
	 * Compares this OLAP connection wrapper with a Connection
	 * by server and service
	 * 
	 * @see Connection
	 */
	public boolean isEquals(Connection conn) {
		if (conn == null) {
			return false;
		}

		if (! conn.getServer().equals(getServer())) {
			return false;
		}

		return conn.getService().equals(getService());
	}

	/** Prueft, ob der Connection-String diesen Server bezeichnet */
	public boolean isEquals(String connection) {
		if (connection == null) {
			return false;
		}
		
		// First tries the form server:service as a prefix.
		if (connection.startsWith(getServer() + ":" + getService())) {
			return true;
		}

		// Otherwise the text is split on '+'; the second and third tokens must be server and
		// service, the first is skipped.
		StringTokenizer tok = new StringTokenizer(connection, "++");
		if (tok.countTokens() >= 3) {
			tok.nextToken();
			return getServer().equals(tok.nextToken()) && 
			       getService().equals(tok.nextToken());
		} else {
			
			return false;
		}
	
	}

	/**
	 * Liefert alle Datenbanken des Servers
	 */
	public List getOlapDatabases() {
		List dbs = getElements();
		List matchingDbs = new ArrayList();
	
		for (Iterator i = dbs.iterator(); i.hasNext();) {
			Object element = i.next();
			if (element instanceof OlapDatabase) {
				matchingDbs.add((OlapDatabase) element);
			}
		}
	
		return matchingDbs;
	}

	/** Liefert die angesprochene Datenbank */
	public OlapDatabase getOlapDatabase(String dbid) {
		List dbs = getOlapDatabases();
		
		for (Iterator it = dbs.iterator(); it.hasNext();) {
			OlapDatabase db = (OlapDatabase) it.next();
			// A null dbid throws NullPointerException when a database exists.
			if (dbid.equals(db.getDbid())) {
				return db;
			}
		}
		
		return null;
	}
	
	/** setzt Server, Service, Benutzer und Typ der Verbindung */
	public void setData(Connection conn) {
		setServer(conn.getServer());
	    setService(conn.getService());
	    setUsername(conn.getUsername());
	    int type1 = conn.getOlapType();
	    // An OLAP type of -1 falls back to 2, which getTypeName maps to "Palo".
	    if (type1 == -1) {
	    	type1 = 2;
	    }
	    setType(type1);
	}
}
