package de.fenmedor.util.math;

import de.fenmedor.model.elems.ModelElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This class encapsulates a matrix by adding two lists of labels for rows or
 * columns. The lists can be used to initialize the matrix with 1.0 values and
 * to refer to certain entries in the matrix using String keys instead of
 * integers.
 */
public class NamedMatrix {
	/**
	 * values[r][c] is addressed by the position of a name in rowNames and colNames, so the three
	 * structures must keep the same order.
	 */
	private double[][] values;
	private List rowNames;
	private List colNames;

	/**
	 * Creates a new NamedMatrix using row and column names. The list
	 * <code>rows</code> and <code>cols</code> must contain objects that
	 * respond to <code>getName()</code> and return a <code>String</code>.
	 * This is than used for initializing the row and column labels.
	 * <p>
	 * This NamedMatrix is initialized with all values 1.0 for the entire
	 * matrix.
	 * 
	 * @param rows
	 *            a list of row names. Can be of another length than
	 *            <code>cols</code>.
	 * @param cols
	 *            a list of column names. Can be of another length than
	 *            <code>rows</code>.
	 */
	public NamedMatrix(List rows, List cols) {
		int rowsize = rows.size();
		int colsize = cols.size();
		// Either list may be empty; the matrix then has no cells and every lookup returns NaN or
		// changes nothing.
		values = new double[rowsize][colsize];
		rowNames = new ArrayList(rows.size());
		colNames = new ArrayList(cols.size());
		fillOnes(rowsize, colsize);
		// Every element of rows and cols must be a ModelElement, otherwise the cast in loadNames
		// throws ClassCastException after the values are already filled.
		loadNames(rows, cols);
	}

	private void fillOnes(final int rowsize, final int colsize) {
		for (int i = 0; i < rowsize; i++) {
			Arrays.fill(values[i], 1.0);
		}
	}

	/*
	 * lade die Listen-Inhalte in das rowNames und colNames Array.
	 */
	private void loadNames(List rows, List cols) {
		Iterator it = rows.iterator();
		while (it.hasNext()) {
			ModelElement me = (ModelElement) it.next();
			rowNames.add(me.getName());
		}

		it = cols.iterator();
		while (it.hasNext()) {
			ModelElement me = (ModelElement) it.next();
			colNames.add(me.getName());
		}
	}

	/**
	 * Setzt einen neuen wert an die durch <code>row</code> und <code>col</code>
	 * beschriebene Stelle. Wird <code>row</code> oder <code>col</code> nicht
	 * gefunden, bleibt die Matrix unveraendert.
	 * 
	 * @param row
	 *            der Zeilenname
	 * @param col
	 *            der Spaltenname
	 * @param value
	 *            der neuer Wert
	 */
	public void setValue(String row, String col, double value)
			throws ArrayIndexOutOfBoundsException {
		// indexOf compares with equals and returns the first match, so with duplicate names only
		// the first such row or column can be reached.
		int _row = rowNames.indexOf(row);
		if (_row != -1) {
			int _col = colNames.indexOf(col);
			if (_col != -1) {
				values[_row][_col] = value;
			}
		}
	}

	/**
	 * Holt einen Wert an der durch <code>row</code> und <code>col</code>
	 * beschriebenen Stelle.
	 * 
	 * @param row
	 *            der Zeilenname
	 * @param col
	 *            der Spaltenname
	 * @return der Wert an der beschriebenen Stelle, NaN wenn row oder col nicht
	 *         gefunden wird
	 */
	public double getValue(String row, String col)
			throws ArrayIndexOutOfBoundsException {
		int _row = rowNames.indexOf(row);
		if (_row != -1) {
			int _col = colNames.indexOf(col);
			if (_col != -1) {
				return values[_row][_col];
			}
		}

		// NaN marks an unknown row or column name; test it with Double.isNaN, because NaN never
		// equals itself.
		return Double.NaN;
	}
}
