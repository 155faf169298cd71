package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ModelVisitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.palo.api.Database;

public class OlapDatabase extends Group {

    private static final String[] propertyNames = {
            "dbid", "BCX",
            "timedims", "BCX"
        };
    private String dbid = "";
    // whitespace separated ids of the time dimensions
    private String timedims = "";

	public String getDbid(){
		return this.dbid;
	}
	public void setDbid(String value){
		String oldDbid = this.dbid;
		this.dbid = value;
		handlePropertyChange("dbid",oldDbid,this.dbid);
	}
	public String getTimedims(){
		return this.timedims;
	}
	public void setTimedims(String value){
		String oldTimedims = this.timedims;
		this.timedims = value;
		handlePropertyChange("timedims",oldTimedims,this.timedims);
	}

    /**
     * Gets the Ids of the time dimensions
     */
    public List getTimeDimensionIds() {
    	StringTokenizer st = new StringTokenizer(this.timedims);
    	List ids = new ArrayList(st.countTokens());
    	while (st.hasMoreTokens()) {
            String token = st.nextToken();
            ids.add(token);
        }
        return ids;
    }
    /**
     * Sets the time dimension Ids
     */
    public void setTimeDimensionIds(List ids) {
    	if (ids == null || ids.size() == 0) {
    		setTimedims("");
    	} else {
    		StringBuffer sb = new StringBuffer();
    		Iterator it = ids.iterator();
    		while (it.hasNext()) {
                String element = (String) it.next();
                // Each id is followed by a space, so the stored string has a trailing blank;
                // getTimeDimensionIds ignores it.
                sb.append(element + " ");
            }
    		setTimedims(sb.toString());
    	}
    }

    public OlapServer getOlapServer(){
        // Assumes the parent is always an OlapServer; any other parent throws ClassCastException.
        return (OlapServer) getParentElement();
    }

    /**
     * @return <b>true</b> if both objects represent the same persitent
     * database of the same olap server.
     */
    public boolean isEquals(Database db){
        // Same database means same server and service as the connection, and the same id.
        if(db==null) return false;
        if(!getOlapServer().isEquals(db.getConnection())) return false;
        return db.getId().equals(this.getDbid());
    }
	
	public List getDims() {
		List contents = getElements();
		List dims = new ArrayList();
		for (Iterator it = contents.iterator(); it.hasNext();) {
			Object o = it.next();
			if(o instanceof Dim)
				dims.add((Dim)o);
		}
		return dims;
	}
	public Dim getDim(String dimId) {
		// Null or empty ids never match a dimension.
		if(dimId == null || "".equals(dimId)){
			return null;
		}
		for (Iterator it = this.getElements().iterator(); it.hasNext();) {
			Object o = it.next();
			if(o instanceof Dim) {
				Dim d = (Dim)o;
				if(dimId.equals(d.getDimid())){
					return d;
				}
			}
		}
		return null;
	}

    /**
     * Updates this Object with the data of the palo DB
     *
     */
    public void setData(Database db){
    	this.setDbid(db.getId());
    	this.setName(db.getName());
    }

    /**
     * Let the visitor do his specific code
     * Calls the visitee's method in the visitor
     */
    public void accept(ModelVisitor visitor){
        visitor.visitOlapDatabase(this);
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

}
