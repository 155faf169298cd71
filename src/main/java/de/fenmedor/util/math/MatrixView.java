/*
 * Two-dimensional view over a flat double array: element (r, c) is stored at offset + r*rowStride
 * + c*colStride. The min and max fields give the inclusive row and column ranges the view covers.
 * Views made by the copy constructor, row and transpose share one array, so writes through one are
 * visible in the others; only the range constructor allocates new storage. copyFrom moves values
 * between views with equal ranges, using bulk array copies when a stride is 1 and
 * element-by-element copying otherwise.
 */
package de.fenmedor.util.math;

import de.fenmedor.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class represents a general view to a sequence of doubles.
 * <p>
 * This class is used to model "2d-arrays" using an offset and row and column
 * strides within a one-dimensional array.
 */
public class MatrixView {

	/**
	 * Backing store, possibly shared with other views.
	 */
	protected double[] data;

	/**
	 * Lets indices start at a nonzero minimum while still mapping to array index 0.
	 */
	protected int offset;

	protected int rowStride;

	protected int colStride;

	protected int minRow;

	protected int maxRow;

	protected int minCol;
	protected int maxCol;

	/**
	 * No range check is made here; checkBounds does that separately.
	 */
	public final double get(int rowindex, int colindex) {
		return data[offset + (rowindex * rowStride) + (colindex * colStride)];
	}

	public final void set(int rowindex, int colindex, double value) {
		data[offset + (rowindex * rowStride) + (colindex * colStride)] = value;
	}

	/**
	 * Derives the ranges from the strides for a view starting at index 0. Example: 12 values with
	 * rowstride 4 and colstride 1 give maxRow = (12 - 1) / 4 = 2 and maxCol = 4 / 1 - 1 = 3, a 3x4
	 * row-major view.
	 */
	protected MatrixView(double[] data, int rowstride, int colstride) {
		super();
		this.data = data;
		this.rowStride = rowstride;
		this.colStride = colstride;
		this.offset = 0;
		this.minCol = 0;
		this.minRow = 0;
		if (rowstride > colstride) {
			this.maxRow = (data.length - colstride) / rowstride;
			this.maxCol = rowstride / colstride - 1;
		} else {
			this.maxCol = (data.length - rowstride) / colstride;
			this.maxRow = colstride / rowstride - 1;
		}
	}

	/** copy constructor. */
	public MatrixView(MatrixView other) {
		super();
		this.data = other.data;
		this.colStride = other.colStride;
		this.rowStride = other.rowStride;
		this.offset = other.offset;

		this.minCol = other.minCol;
		this.maxCol = other.maxCol;
		this.minRow = other.minRow;
		this.maxRow = other.maxRow;
	}

	/** create row-wise contiguous matrix. */
	public MatrixView(int minRow_, int maxRow_, int minCol_, int maxCol_) {
		// Row-major with no gaps. Example: rows 1..2 and columns 1..3 give rowStride 3, 6 values
		// and offset -(3 + 1) = -4, so get(1,1) maps to index 0 and get(2,3) maps to -4 + 6 + 3 =
		// 5.
		super();
		colStride = 1;
		rowStride = maxCol_ - minCol_ + 1;
		data = new double[rowStride * (maxRow_ - minRow_ + 1)];
		offset = -(minRow_ * rowStride + minCol_ * colStride);
		minCol = minCol_;
		maxCol = maxCol_;
		minRow = minRow_;
		maxRow = maxRow_;
	}

	public final void checkBounds(int row, int col) {
		if ((row < minRow))
			throw new IndexOutOfBoundsException("matrix[" + row + "," + col
					+ "]: " + "minrow= " + minRow);
		if ((row > maxRow))
			throw new IndexOutOfBoundsException("matrix[" + row + "," + col
					+ "]: " + "maxrow= " + maxRow);
		if ((col < minCol))
			throw new IndexOutOfBoundsException("matrix[" + row + "," + col
					+ "]: " + "mincol= " + minCol);
		if ((col > maxCol))
			throw new IndexOutOfBoundsException("matrix[" + row + "," + col
					+ "]: " + "maxcol= " + maxCol);
	}

	/**
	 * The result shares this view's data; its offset is moved by rownr*colStride and its column
	 * range is reduced to the single index 0.
	 */
	public MatrixView row(int rownr) {
		checkBounds(minRow, rownr);
		MatrixView row = new MatrixView(this);
		row.offset += rownr * colStride;
		row.maxCol = 0;
		row.minCol = 0;

		return row;
	}

	public void copyFrom(MatrixView other) {
		checkSameDimensions(other);
		// Both views store each row contiguously, so each row is one bulk copy. If strides match
		// and rows have no gaps between them, the whole block is copied at once.
		if (colStride == 1 && other.colStride == 1) {
			int columnsize = (maxCol - minCol + 1);
			int myindex = offset + minRow * rowStride + minCol;
			int otherindex = other.offset + other.minRow * other.rowStride
					+ minCol;
			if ((rowStride == other.rowStride) && (rowStride == columnsize)) {

				copyRange(other.data, otherindex, data, myindex, rowStride
						* (maxRow - minRow + 1));

			} else {
				for (int j = minRow; j <= maxRow; j++) {
					copyRange(other.data, otherindex, data, myindex, columnsize);
					myindex += rowStride;
					otherindex += other.rowStride;
				}
			}
		} else if (rowStride == 1 && other.rowStride == 1) {
			// Mirror case: columns are contiguous, so each column is copied in bulk.
			int rowz = (maxRow - minRow + 1);
			int myindex = offset + minRow + minCol * colStride;
			int otherindex = other.offset + minRow + minCol * other.colStride;
			if ((colStride == other.colStride) && (colStride == rowz)) {
				copyRange(other.data, otherindex, data, myindex, colStride
						* (maxCol - minCol + 1));
			} else {
				for (int j = minCol; j <= maxCol; j++) {
					copyRange(other.data, otherindex, data, myindex, rowz);
					myindex += colStride;
					otherindex += other.colStride;
				}
			}
		} else {
			// Any other stride layout falls back to per-element get and set.
			for (int j = minRow; j <= maxRow; j++) {
				for (int k = minCol; k <= maxCol; k++) {
					set(j, k, other.get(j, k));
				}
			}
		}
	}

	/*
	 * execute a rather dangerous System.copyArray( ...), wrapped into a
	 * save-guard
	 */
	private void copyRange(double[] source, int soff, double[] destination,
			int doff, int len) {
		// An out-of-range copy is logged at SEVERE and not rethrown, so copyFrom carries on with
		// its remaining rows or columns.
		try {

			System.arraycopy(source, soff, destination, doff, len);
		} catch (ArrayIndexOutOfBoundsException e) {
			Logger.getLogger(getClass().getPackage().getName()).log(Level.SEVERE,
					I18N.get("Errors").getString(
							"while copying {0} doubles from [0..{1}].{2}" +
							" to [0..{3}].{4}",
							Integer.toString(len),
							Integer.toString(source.length -1),
							Integer.toString(soff),
							Integer.toString(destination.length -1),
							Integer.toString(doff)
							), e
					);
		}

	}

	/**
	 * Throws an IllegalArgumentException if the dimensions of <code>A</code>
	 * differ from the dimensions of this matrix.
	 */
	public void checkSameDimensions(MatrixView A) {
		if (!sameDimensions(A)) {
			throw new IllegalArgumentException(
					"Matrices have different dimensions: "
					+ dimensionsToString(this) + " != "
					+ dimensionsToString(A));
		}
	}

	private static String dimensionsToString(MatrixView a) {
		return "[" + a.minRow + "," + a.maxRow + "] x [" + a.minCol + ","
				+ a.maxCol + "]";
	}

	/**
	 * Compares index ranges only, not strides or contents.
	 */
	public boolean sameDimensions(MatrixView A) {
		return (minRow == A.minRow) && ((maxRow == A.maxRow) && (minCol == A.minCol))
				&& (maxCol == A.maxCol);
	}

	/*
	 * transpose view.
	 */
	public MatrixView transpose() {
		// Swapping strides and ranges while keeping the offset makes element (c, r) of the result
		// read element (r, c) of this view from the same array.
		MatrixView at = new MatrixView(data, colStride, rowStride);
		at.offset = offset;
		at.minRow = minCol;
		at.maxRow = maxCol;
		at.minCol = minRow;
		at.maxCol = maxRow;
		return at;
	}

	/**
	 * beurteile, ob zwei Matrizen exakt identische Inhalte haben.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MatrixView)) {
			return false;
		}
		MatrixView that = (MatrixView) obj;
		if (!this.sameDimensions(that))
			return false;
		for (int i = minRow; i <= maxRow; i++) {
			for (int j = minCol; j <= maxCol; j++) {
				// Compares element by element over the shared index ranges.
				if ((Math.abs(this.get(i, j) - that.get(i, j)) > 1.5e-323))
					return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Mixes the four range bounds, then at most the top-left 5x5 elements as float bits, so
		// the cost stays bounded for large matrices.
		int hash = (((13 * minCol) ^ minRow) * 11 ^ maxCol) * 7 ^ maxRow;
		int rowmax = maxRow;
		if (maxRow - minRow >= 5) {
			rowmax = minRow + 4;
		}
		int colmax = maxCol;
		if (maxCol - minCol >= 5) {
			colmax = minCol + 4;
		}
		for (int i = minRow; i <= rowmax; i++) {
			for (int j = minCol; j <= colmax; j++) {
				// take at most the first 5x5 elements
				hash = (hash >>> 1) ^ Float.floatToIntBits((float) get(i, j));
			}
		}
		return hash;
	}

	@Override
	public String toString() {

		// Like hashCode, prints at most the top-left 5x5 corner, for example
		// Matrix[[1.0,2.0],[3.0,4.0]].
		StringBuffer buffer = new StringBuffer("Matrix[");
		int rowmax = maxRow;
		if (maxRow - minRow >= 5) {
			rowmax = minRow + 4;
		}
		int colmax = maxCol;
		if (maxCol - minCol >= 5) {
			colmax = minCol + 4;
		}
		for (int i = minRow; i <= rowmax; i++) {
			buffer.append("[");
			for (int j = minCol; j <= colmax; j++) {
				buffer.append(get(i, j));
				if (j < colmax)
					buffer.append(",");
			}
			buffer.append("]");
			if (i < rowmax) {
				buffer.append(",");
			}
		}
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Gibt den maximalen Spaltenindex zurueck.
	 */
	public int getMaxCol() {
		return maxCol;
	}

	public int getMinCol() {
		return minCol;
	}

	public int getMinRow() {
		return minRow;
	}
}
