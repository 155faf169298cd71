package de.fenmedor.util.math;

import de.fenmedor.model.elems.Element2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Die Klasse DynamicalMatrix bildet eine dynamische Matrix,
 * bei der die Werte über die Namen (nicht Indices) abgefragt und gesetzt
 * werden. Die Matrix-Größe wird im Konstruktor festgelegt.<br>
 * Intern wird ein double-Feld verwendet, das über die Listen der Zeilen- und
 * Spaltennamen adressiert wird.<br>
 * Die Instanz vermerkt zugleich die aktuelle Verwendung der
 * Ressourcen.
 *
 *
 */
public class DynamicalMatrix {

	private Logger logger = Logger.getLogger(getClass().getPackage().getName());


	private double[][] values;
	private List rowNames;
	private List columnNames;
	private final Map usedResources = new HashMap();

	public DynamicalMatrix(List initialRowNames, List initialColumnNames) {
		int rows = initialRowNames.size();
		int columns = initialColumnNames.size();
		// Every cell starts at 1.0, so a known pair that was never set reads 1.0, while an unknown
		// name reads NaN.
		values = new double[rows][columns];
		rowNames = new ArrayList(initialRowNames.size());
		columnNames = new ArrayList(initialColumnNames.size());
		usedResources.clear();
		initializeValues(rows, columns);
		collectNames(initialRowNames, initialColumnNames);
	}

	/**
	 * Verwendung einer Ressource vermerken
	 */
	public void setUsedResource(String resourceName, String elementName) {
		logger.log(Level.FINE, "DynamicalMatrix: "+resourceName+": usedResource = "+elementName);
		usedResources.put(resourceName, elementName);
	}

	/**
	 * Verwendung löschen
	 */
	private void clearUsedResource(String resourceName) {
		// Stores null instead of removing the key; both checks below treat a null entry as not
		// used.
		usedResources.put(resourceName, null);
	}

	/**
	 * Verwendungen löschen
	 */
	public void resetUsedResources() {
		// Only column names are reset; resources recorded under any other name keep their entry.
		for(int i=0;i<columnNames.size();i++) {
			logger.log(Level.FINE, "DynamicalMatrix, we reset for "+(String)columnNames.get(i));
			this.clearUsedResource((String)columnNames.get(i));
		}
	}

	/**
	 * Prüft, ob aktuelle Ressourcenverwendung die übergebene ist
	 */
	public boolean hasUsedResource(String resourceName, String elementName) {
		return ((usedResources.get(resourceName) != null) && (((String)usedResources.get(resourceName)).equals(elementName)));
	}

	/**
	 * Enthalten der Liste des Elements schon benutzt
	 * @param resourceName
	 * @param elementNames
	 * @return true, falls Ressourcennutzung (durch Element) schon existierte
	 */
	public boolean containsUsedResource(String resourceName, List elementNames) {
		return ((usedResources.get(resourceName) != null) &&
						elementNames.contains(usedResources.get(resourceName)));
	}

	private void initializeValues(int rows, int columns) {
		for (int row = 0; row < rows; row++) {
			Arrays.fill(values[row], 1.0);
		}
	}

	private void collectNames(List initialRowNames, List initialColumnNames) {
		Iterator it = initialRowNames.iterator();
		while (it.hasNext()) {
			Element2 elem = (Element2)it.next();
			// indexOf finds the first match, so with duplicate names only the first row or column
			// can be addressed.
			rowNames.add(elem.getName());
		}
		it = initialColumnNames.iterator();
		while (it.hasNext()) {
			Element2 elem = (Element2)it.next();
			columnNames.add(elem.getName());
		}
	}

	public void setValue(String firstElementName, String secondElementName, double value)
					throws ArrayIndexOutOfBoundsException {
		logger.log(Level.FINE, "DynamicalMatrix.setValueForName() : "+firstElementName+", "+value);
		// Unknown row or column names are ignored and nothing is written.
		int x = rowNames.indexOf(firstElementName);
		if (x != -1) {
			int y = columnNames.indexOf(secondElementName);
			if (y != -1) {
				values[x][y] = value;
			}
		}
	}

	public double getValue(String firstElementName, String secondElementName)
					throws ArrayIndexOutOfBoundsException {
		double result = Double.NaN;
		int x = rowNames.indexOf(firstElementName);
		if (x != -1) {
			int y = columnNames.indexOf(secondElementName);
			if (y != -1) {
				result = values[x][y];
			}
		}
		return result;
	}

}
