package de.fenmedor.model.elems;

import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.palo.api.Cube;
import org.palo.api.Database;

public class OlapDatabase extends Group {

	/**
	 * Die Geschaeftsschluessel Properties
	 */
	private static final String[] propertyKeys = new String[] { "dbid", "BCX",
			"timedims", "BCX", };

	private String dbid = "";

	private String timedims = "";

	/**
	 * @return Returns the dbid.
	 */
	public String getDbid() {
		return dbid;
	}

	/**
	 * @param dbid
	 *            The dbid to set.
	 */
	public void setDbid(String dbid) {
		String oldDbid = this.dbid;
		this.dbid = dbid;
		handlePropertyChange("dbid", oldDbid, this.dbid);
	}

	/**
	 * @return Returns the timedims.
	 */
	public String getTimedims() {
		return timedims;
	}

	/**
	 * @param timedims
	 *            The timedims to set.
	 */
	public void setTimedims(String timedims) {
		String oldTimedims = this.timedims;
		this.timedims = timedims;
		handlePropertyChange("timedims", oldTimedims, this.timedims);
	}  
	
	public List getTimeDimensionIds() {
		// The ids are whitespace-separated; an empty string gives an empty list.
		StringTokenizer tokenizer = new StringTokenizer(this.timedims);
		List result = new ArrayList(tokenizer.countTokens());
		while (tokenizer.hasMoreTokens()) {
			result.add(tokenizer.nextToken());	
		}
		return result;
	}
	
	public void setTimeDimensionIds(List dimIds) {
		if (dimIds == null || dimIds.size() == 0) {
			setTimedims("");
		}
		else {
			StringBuffer buffer = new StringBuffer(); 
			for (Iterator i = dimIds.iterator(); i.hasNext();) {
				String id = (String) i.next();
				// Each id is followed by a space, so the stored text ends with a trailing blank;
				// ids containing spaces would split when read back.
				buffer.append(id + " ");
			}
			setTimedims(buffer.toString());
		}
	}
	
	/** Liefert den uebergeordneten Verbindungsknoten */
	public OlapServer getOlapServer() {
		// Assumes the parent is an OlapServer; any other parent causes ClassCastException.
		return (OlapServer) getParentElement();
	}


	/**
	 * Compares this repository wrapper with a database of an OLAP server
	 * 
	 * @param db the database
	 * @return true, if server and database id match 
	 * @see Database
	 */
	public boolean isEquals(Database db) {
		if (db == null) {
			return false;
		}
		OlapServer conn = getOlapServer();
		// Both the server connection and the database id must match.
		if (! conn.isEquals(db.getConnection())) {
			return false;
		}
		
		return db.getId().equals(getDbid());
	}

	/** Dimensions unterhalb der Datenbank */
	public List getDims() {
		List dims = getElements();
		List matchingDims = new ArrayList();

		for (Iterator i = dims.iterator(); i.hasNext();) {
			Object element = i.next();
			if (element instanceof Dim) {
				matchingDims.add((Dim) element);
			}
		}

		return matchingDims;
	}

	
	/** Liefert eine Dimension der Datenbank */
	public Dim getDim(String dimid) {

		// Null or empty ids never match.
		if (dimid == null || "".equals(dimid)) {
			return null;
		}
		
		for (Iterator iter = getElements().iterator(); iter.hasNext();) {
			Object item = iter.next();
			if (item instanceof Dim) {
				Dim dim = (Dim) item;
				if (dimid.equals(dim.getDimid())) {
					return dim;
				}
			}
		}
		
		return null;
	}	

	/** setzt den Namen und Id der Datenbank */ 
	public void setData(Cube cube) {
	    // Takes the id and name from a Cube.
	    setDbid(cube.getId());
	    setName(cube.getName());
	}

	/**
	 * {@inheritDoc}
	 */
	public void accept(ElementVisitor2 v) {
		v.visitOlapDatabase(this);
	}

	public Map getPropertyNames() {
		if (propertyNameMap == null) {
			propertyNameMap = new OverlayMap(super.getPropertyNames(),
					propertyKeys);
		}
	
		return propertyNameMap;
	}
}
