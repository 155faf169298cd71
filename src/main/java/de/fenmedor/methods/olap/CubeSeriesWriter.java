package de.fenmedor.methods.olap;

import de.fenmedor.methods.olap.info.CubeInfo;
import de.fenmedor.methods.olap.info.TimeCellIterator;
import de.fenmedor.model.TimeSeries;
import de.fenmedor.model.elems.Factor;

import java.util.Arrays;
import java.util.List;

import org.palo.api.Cube;
import org.palo.api.Element;

public class CubeSeriesWriter {
	private Cube cube;
	private Olap olap;
	private CubeInfo elementInfo;
	
	public CubeSeriesWriter(Olap olap, Cube cube) {
		this.olap = olap;
		this.cube = cube;
		elementInfo = olap.getExplorer().getCubeInfo(cube);
	}

	public void writeSeries(Factor factor) {
		if (!elementInfo.hasDimensions())
				 throw new OlapException("Query Error: Cube " + cube.getName() +" has no time dimensions");
		
		OlapCellGrid grid = new OlapCellGrid(olap, this.cube);
		grid.addFactor(factor);
		grid.setFactorElement(factor);
		
		List cellsList = grid.getCells();
		if (null == cellsList || cellsList.size() == 0)
			return;
		
		TimeSeries series = factor.getSimSeries().getSeries();
		double[] xValues = series.getXValues(),
				 yValues = series.getYValues().clone();
		
		int factorNum = cellsList.size();
		// Values are split evenly over the cell sets, e.g. 30 over 3 sets gives 10 each. This
		// modifies a copy of the series array.
		if (factorNum > 1)
			for (int i = 0; i < yValues.length; i++)
				yValues[i] /= factorNum;
		
		for(int f = 0; f < factorNum; f++) {
			// get the element sets of each factor
			Element[][] cells = (Element[][]) cellsList.get(f);
			// count all possible non-time cell refs
			int cellCount = countCombinations(cells);
			// A set with an empty dimension is skipped; the remaining sets are still written.
			if (cellCount < 1)
				continue;
			
			TimeCellIterator itr = elementInfo.createIterator(cells);

			while(itr.hasNext()) {
				long date = itr.getCellValue();
				Element[][] refSet = itr.next();
				// Only dates present exactly in xValues are written; binarySearch needs xValues
				// sorted ascending.
				int yValIndex = Arrays.binarySearch(xValues, date);
				if (yValIndex >= 0) {
					// Spread over all non-time combinations, e.g. 10 over 2x5 elements gives 1.0
					// per cell.
					double yValue = yValues[yValIndex] / cellCount;
					// Write to cube
					splashCells(cube, refSet, yValue);
				}
			}
		}
		
	}
	
	/**
	 * Writes yValue to every combination of one element per dimension, counting each index down
	 * from its last element.
	 */
	private void splashCells(Cube cube, Element[][] p, double yValue) {

		int[] indices = new int[p.length];
		for(int i = 0; i < indices.length; i++)
			indices[i] = p[i].length - 1;

		Element[] cell = new Element[indices.length];
		do {
			for(int i = 0; i < indices.length; i++)
				cell[i] = p[i][indices[i]];
						
			cube.setDataSplashed(cell, yValue);
		} while(advanceIndices(indices,p));
	}

	private boolean advanceIndices(int[] indices, Element[][] p) {
		// Prefer the i0-loop as much as possible.
		if (indices[0] > 0)
			{ indices[0]--; return true; }

		// Now find first loop with a non-zero index.
		int i = 1;
		while (i < indices.length && indices[i] == 0) i++;
		if (i >= indices.length)
			return false; // We were exhausted!

		// Now indices[i] is non-zero:
		indices[i]--;

		// All loops below it are reset to "last index":
		for (int j = 0; j < i; j++)
			indices[j] = p[j].length - 1;

		// All done.
		return true;
	}

	/**
	 * Product of element counts of non-time dimensions; time dimensions are excluded because the
	 * iterator fixes them.
	 */
	private int countCombinations(Element[][] p) {
		int n = 1;
		for(int i = 0; i < p.length; i++) {
			Element[] es = p[i];

			// An empty dimension yields no combinations
			if (es == null || es.length == 0)
				return 0;
			if (!elementInfo.containsDimension(es[0].getDimension()))
				n *= es.length;
		}
		return n;
	}
}
