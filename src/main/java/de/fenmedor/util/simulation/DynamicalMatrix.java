/*
 * Holds a grid of doubles addressed by element names, plus a record per agent of which resource
 * that agent uses. The constructor takes the row and column names from the elements in list order,
 * and every cell starts at 1. Lookups turn names into positions with indexOf, so unknown names are
 * ignored on writes and give NaN on reads.
 */
package de.fenmedor.util.simulation;

import de.fenmedor.model.elems.ModelElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DynamicalMatrix {

	private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	private double[][] values;
	private List rowNames;
	private List columnNames;
	
	/**
	 * Maps an agent name to a resource name; a null value means no resource is recorded, and both
	 * isUsed checks then return false.
	 */
	private final Map usedResources = new HashMap();
	

	public DynamicalMatrix(List rowElems, List colElems) {
		int rows = rowElems.size();
		int cols = colElems.size();
		values = new double[rows][cols];
		
		rowNames = new ArrayList(rowElems.size());
		columnNames = new ArrayList(colElems.size());
		usedResources.clear();
		
		initMatrix(rows, cols);
		initNames(rowElems, colElems);
	}

	public void setUsedResource(String agent, String resource) {
		logger.log(Level.FINE, "DynamicalMatrix: "+ agent + ": usedResource = "+ resource);
		usedResources.put(agent, resource);
	}
	
	private void resetResource(String agent) {
		usedResources.put(agent, null);
	}
	
	/**
	 * Puts null for every column name instead of removing the keys, so afterwards isUsedResource
	 * is false for any agent that is named by a column.
	 */
	public void reset() {
		for (int i =0; i< columnNames.size(); i++) {
			logger.log(Level.FINE, "DynamicalMatrix, we reset for " + columnNames.get(i));
			resetResource((String) columnNames.get(i));
		}
	}

	public boolean isUsedResource(String agent, String resource) {
		if (usedResources.get(agent) != null && 
				((String) usedResources.get(agent)).equals(resource))
			return true;
		return false;
	}

	/**
	 * True when the agent's recorded resource is found by the given list's contains check.
	 */
	public boolean isUsedResourceIn(String agent, List resources) {
		if (usedResources.get(agent) != null &&
				resources.contains(usedResources.get(agent))) {
			return true;
		}

		return false;
	}
	
	private void initMatrix(int rows, int cols) {
		for (int i = 0; i < rows; i++) {
			// Every cell keeps the default of 1 until setValue overwrites it.
			Arrays.fill(values[i], 1);
		}
	}

	/**
	 * @param rowElems
	 * @param colElems
	 */
	private void initNames(List rowElems, List colElems) {
		for (Iterator it = rowElems.iterator(); it.hasNext(); ) {
			ModelElement element = (ModelElement) it.next();
			rowNames.add(element.getName());
		}
		for (Iterator it = colElems.iterator(); it.hasNext(); ) {
			ModelElement element = (ModelElement) it.next();
			columnNames.add(element.getName());
		}
	}
	

	/**
	 * Does nothing when either name is missing; if a name occurs twice, the first matching
	 * position is used.
	 */
	public void setValue(String key, String resource, double value) 
		throws ArrayIndexOutOfBoundsException {
				logger.log(Level.FINE, "DynamicalMatrix.setValueForName() : " + key + ", " + value);
		int iIndex = rowNames.indexOf(key); 
		if (iIndex == -1)
			return;
		
		iIndex = columnNames.indexOf(resource);
		if (iIndex == -1)
			return;
		values[rowNames.indexOf(key)][columnNames.indexOf(resource)] = value;
	}



	public double getValue(String key, String resource) 
		throws ArrayIndexOutOfBoundsException {
		
		int iIndex = rowNames.indexOf(key); 
		if (iIndex == -1)
			return Double.NaN;
		
		iIndex = columnNames.indexOf(resource); 
		if (iIndex == -1)
			return Double.NaN;
				
		// Example: with rows [A,B] and columns [X,Y], getValue("B","X") reads values[1][0], which
		// is 1 unless it was set.
		return values[rowNames.indexOf(key)][columnNames.indexOf(resource)];
	}

}
