/*
 * Contract for running a query, then reading its labeled rows, values and weights.
 */
package de.fenmedor.methods.olap;

import java.util.List;

public interface ResultSource {
	public void execute();
	public List getTable();
	public double[] getResults();
	public double[] getValues();
}
