package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ModelVisitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.palo.api.Connection;

/**
 * Connection settings of an OLAP server; its databases are its child elements.
 */
public class OlapServer extends Group {

    private static final String[] propertyNames = {
            "username", "BCX",
            "server", "BCX",
            "service", "BCX",
            "type", "BCX",
            "used","BCX"
        };
    private String username = "";

    /** Server ip-address or dns name */
    private String server = "";
    private int type = 2;
    /**
     * Indicates whether others entities of the model
     * rely on this server
     */
    private boolean used = false;

    private String service = "";

    public OlapServer() {
        super();
    }

    /**
     * @return the type number related to the <code>typeName</code>
     */
    public static int getType(String typeName) {
        if ("Palo Legacy".equals(typeName))
            return 1;
        else if ("Palo".equals(typeName))
            return 2;
        else if ("XMLA".equals(typeName))
            return 3;
        else if ("MDX".equals(typeName))
            return 4;
        else
            throw new IllegalArgumentException("Unknown OLAP type " + typeName);
    }

    /**
     * @return the typeName related to the <code>type</code>
     */
    public static String getTypeName(int type) {
        // Inverse of getType; any number outside 1 to 4 throws.
        switch (type) {
            case 1:
                return "Palo Legacy";
            case 2:
                return "Palo";
            case 3:
                return "XMLA";
            case 4:
                return "MDX";
            default:
                throw new IllegalArgumentException("Unknown OLAP type " + type);
        }
    }

    /**
     * Let the visitor do his specific code
     * Calls the visitee's method in the visitor
     */
    public void accept(ModelVisitor visitor){
        visitor.visitOlapServer(this);
    }

    /**
     * property names include super's property names
     */
    public Map getPropertyNames(){
        if(propertyNameMap==null){
            propertyNameMap = new de.fenmedor.model.PropertyNameMap(super.getPropertyNames(),propertyNames);
        }
        return propertyNameMap;
    }

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		String oldUsername = this.username;
		this.username = username;
		handlePropertyChange("username",oldUsername, this.username);
	}
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		String oldServer = this.server;
		this.server = server;
		handlePropertyChange("server",oldServer,this.server);
	}

    public void setService(String service) {
        String oldService = this.service;
        this.service = service;
        handlePropertyChange("service",oldService,this.service);
    }

    public String getService() {
        return this.service;
    }

	public int getType() {
		return type;
	}
	public void setType(int type) {
		int oldType = this.type;
		this.type = type;
		handlePropertyChange("type",oldType,this.type);
	}
	public boolean getUsed() {
		return used;
	}
	public void setUsed(boolean used) {
		boolean oldUsed = this.used;
		this.used = used;
		handlePropertyChange("used",oldUsed,this.used);
	}
	/**
	 * Comparison of this instance with a
	 * Connection instance requests only for the same node and service but
	 * not on the type or user.
	 *
	 */
	public boolean isEquals(Connection conn){
	    // Type and user name are deliberately not compared, only server and service.
	    if(conn==null) return false;
	    if(conn.getServer().equals(getServer())
	        && conn.getService().equals(getService())){
	    	return true;
	    } else {
	    	return false;
	    }
	}

    public boolean isEquals(String url){
        if(url==null) return false;
        // Prefix match on "server:service", e.g. server "host" and service "7777" matches
        // "host:7777/x".
        return url.startsWith(getServer()+":"+getService());
    }

	/**
	 * Gets the child-nodes of this OlapServer
	 * @return never null
	 */
	public List getOlapDatabases(){
		List contents = getElements();
		List dbs = new ArrayList();
		for (Iterator it = contents.iterator(); it.hasNext();) {
			Object o = it.next();
			if(o instanceof OlapDatabase)
				dbs.add((OlapDatabase)o);
		}
		return dbs;
	}

	/**
	 * Get a database by id
	 *
	 * @param id a db-id
	 * @return null if no db found.
	 */
    public OlapDatabase getOlapDatabase(String id) {
    	// Id must not be null, otherwise equals throws NullPointerException.
    	Iterator it = this.getOlapDatabases().iterator();
    	while(it.hasNext()){
            OlapDatabase db = (OlapDatabase)it.next();
            if(id.equals(db.getDbid())){
                return db;
            }
        }
    	return null;
	}

    /**
     * Updates this Object with the data of the palo server
     *
     */
    public void setData(Connection conn){
        setServer(conn.getServer());
        setService(conn.getService());
        setUsername(conn.getUsername());
        int type = conn.getType();
        // A connection type of -1 is treated as 2, which is "Palo".
        if(type == -1) {
        	type = 2;
        }
    	setType(type);
    }
}
