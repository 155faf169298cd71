package de.fenmedor.methods.olap;

import de.fenmedor.methods.olap.info.CombinationCursor;
import de.fenmedor.methods.olap.info.OlapInfo;
import de.fenmedor.model.TimeSeries;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.util.math.MathUtils;

import java.util.Arrays;
import java.util.List;

import org.palo.api.Cube;
import org.palo.api.Element;

/**
 * Bei dieser Klasse bei die Berechnung bzw. Verteilung von einzelnen
 * Zellwerten innerhalb einer Palo Datenbank im Mittelpunkt
 *
 */
public class ValueSplitter {

	private Cube cube;
	private ElementGrid pathCollector;
	private boolean forward;
	private Olap olap;
	private OlapInfo dbInfo;
	

	public ValueSplitter(Olap olap, Cube cube, boolean forward) {
		this.olap = olap;
		this.cube = cube;
		this.forward = forward;
		dbInfo = olap.getInfoCache().getInfo(cube.getDatabase());
	}
	
	public double[][] solveSeries(Factor target) {
		// The grid is collected in the opposite direction to this splitter.
		pathCollector = new ElementGrid(olap, cube, !forward);
		pathCollector.collect(target);
		List paths = pathCollector.getGrid();
		if ( paths == null || paths.size()==0 ) {
			return null;
		}
		SeriesAggregator seriesAggregator = new SeriesAggregator(dbInfo, cube, paths);
		double[][] xyValuesOrNull = seriesAggregator.getSeries();
		// A usable series has exactly two rows, x values and y values; only the y values are
		// rounded.
		if ( xyValuesOrNull == null || xyValuesOrNull.length!=2 ) {
			return null;
		}
		// round the values and pass them on
		MathUtils.roundAll(xyValuesOrNull[1]);
		return xyValuesOrNull;
	}
	
	public void distribute(Factor target) {
		ElementGrid grid = new ElementGrid(olap, cube, !forward);
		grid.collect(target);
		grid.setElement(target);
		List paths = grid.getGrid();
		if ( paths == null || paths.size()==0 ) {
			return;
		}
		// we need to know how many paths we have in order to write
		// out correct values
		TimeSeries timeSeries = target.getSimSeries().getSeries();
		double[] xValues = timeSeries.getXValues();
		double[] yValues = timeSeries.getYValues().clone();
		int nrOfPaths = paths.size();
		// Each y value is divided by the number of paths, e.g. 90 over 3 paths gives 30 per path.
		// This changes a copy of the target's series array.
		if ( nrOfPaths > 1 ) {
			for (int i = 0; i < yValues.length; i++) {
				// split the value across the paths
				yValues[i] /= nrOfPaths;
			}
		}
		// cycle the paths and distribute the values
		for (int i = 0; i < paths.size(); i++) {
			Element[][] elements = (Element[][])paths.get(i);
			int cellCount = countLeafCells(elements);
			if ( cellCount < 1 ) {
				// nothing to write
				continue;
			}
			CombinationCursor cursor = dbInfo.createIterator(elements);
			while (cursor.hasNext()) {
				long currentSecs = cursor.getValue();
				Element[][] currentPath = cursor.next();
				// Requires xValues sorted ascending; timestamps without an exact x value are
				// skipped.
				int index = Arrays.binarySearch(xValues, currentSecs);
				if ( index >= 0 ) {
				    // we got a hit, divide the value by the number
				    //   of leaf cells
				    double value = yValues[index] / cellCount;
					setSplashed(cube, currentPath, value);
				}
			}
			
			
		}
	}

	private void setSplashed(Cube cube, Element[][] elements, double value) {
		int[] size = new int[elements.length];
		for (int i = 0; i < size.length; i++) {
			size[i] = elements[i].length - 1;
		}
		Element[] currentPath = new Element[size.length];
		// Visits every combination of one element per dimension, starting from the last index of
		// each array and counting down like an odometer. Each array must be non-empty.
		do {
			for (int i = 0; i < size.length; i++) {
				currentPath[i] = elements[i][size[i]];
			}
			cube.setDataSplashed(currentPath, value);
		} while (nextCombination(size, elements));
	}
	
	private boolean nextCombination(int[] size, Element[][] elements) {
		// The first index counts down fastest; when it reaches 0 the next non-zero index is
		// lowered and all lower indices reset to their last position.
		if ( size[0] > 0 ) {
			size[0] -= 1;
			return true;
		}
		int i = 1;
		for (; i < size.length && size[i] == 0; i++) {
			// skipping
		}
		if ( i >= size.length ) {
			return false;
		}
		size[i] -= 1;
		for (int k = 0; k < i; k++) {
			size[k] = elements[k].length - 1;
		}
		return true;
	}
	
	private int countLeafCells(Element[][] elements) {
		// multiply the element counts of all dimensions except the
		// time dimensions
		int leafes = 1;
		for (int i = 0; i < elements.length; i++) {
			Element[] dimElements = elements[i];
			if ( dimElements == null || dimElements.length == 0 ) {
				// a dimension without elements leaves nothing to write
				return 0;
			}
			// Time dimensions are left out, so each time slice gets the whole value divided by the
			// non-time combinations only.
			if ( !dbInfo.isTimeDimension(dimElements[0].getDimension())) {
				leafes *= dimElements.length;
			}
		}
		return leafes;
	}
}
