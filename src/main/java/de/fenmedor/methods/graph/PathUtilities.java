/*
 * Converts a boolean adjacency matrix into lists of column indexes per row, and holds a comparator
 * that orders paths by their edge count.
 */
package de.fenmedor.methods.graph;

import de.fenmedor.model.elems.Path;

import java.util.Comparator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PathUtilities {

	static Logger logger = Logger.getLogger(PathUtilities.class.getPackage()
			.getName());
	final static Level logLevel = Level.FINE;

	/**
	 * Row i lists, in ascending order, the columns that are true. For example,
	 * {{false,true,true},{false}} becomes {{1,2},{}}, and rows may differ in length.
	 */
	public static int[][] toIndexArrays(final boolean[][] matrix) {
		final int[][] indexes = new int[matrix.length][];
		for (int i1 = 0; i1 < matrix.length; i1++) {
			final Vector currentIndexes = new Vector();
			for (int i2 = 0; i2 < matrix[i1].length; i2++) {
				if (matrix[i1][i2]) {
					currentIndexes.add(new Integer(i2));
				}
			}
			indexes[i1] = new int[currentIndexes.size()];
			for (int i2 = 0; i2 < currentIndexes.size(); i2++) {
				Integer index = (Integer) (currentIndexes.get(i2));
				indexes[i1][i2] = index.intValue();
			}
		}
		return indexes;
	}

	/**
	 * Paths with fewer edges sort first. Equal counts, or any argument that is not a Path, compare
	 * as 0.
	 */
	Comparator pathLengthComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			int result = 0;
			if (o1 instanceof Path && o2 instanceof Path) {
				Path path1 = (Path) o1;
				Path path2 = (Path) o2;
				int elems1 = path1.getEdges().size();
				int elems2 = path2.getEdges().size();
				if (elems1 < elems2)
					result = -1;
				else if (elems1 > elems2)
					result = 1;

			}
			return result;
		}
	};

}
