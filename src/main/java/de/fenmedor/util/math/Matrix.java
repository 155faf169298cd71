package de.fenmedor.util.math;

import de.fenmedor.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents (dense) matrices
 * with double precision entries
 *
 */
public class Matrix {
  
  /**
   * This method changes the values stored in this matrix
   *
   * @param row the row number in the range getMinRow() to getMaxRow()
   * @param col the column number in the range getMinCol() to getMaxCol()
   * @param value the value to be assigned
   */
  public final void set(int row, int col, double value) {
    // Address is offset + row*rowStride + col*colStride, so indices are absolute (from
    // minRow/minCol), not zero-based; no range check is done here, call checkIndex first when
    // indices are not known to be valid.
    data[offset + row * rowStride + col * colStride] = value;    
  }

  /**
   * This method returns the value stored at the given position
   * @param row the row number in the range getMinRow() to getMaxRow()
   * @param col the column number in the range getMinCol() to getMaxCol()
   * @return the value contained in this matrix at position (row, col)
   */
  public final double get(int row, int col) {
    // Same addressing as set; an index outside the declared range may still land inside data and
    // silently read a neighbouring entry.
    return data[offset + row * rowStride + col * colStride];
  }
  /**
   * Initialize matrix with data vector
   * @param data double vector
   * @param rsize row size
   * @param csize col size
   */
  protected Matrix(double[] data, int rsize, int csize) {
      // The array is shared, not copied; writes through this matrix are seen by every other matrix
      // built on the same data.
      this.data = data;
      rowStride = rsize;
      colStride = csize;
      offset = 0;
      minCol = 0;
      minRow = 0;
      // The larger stride is taken as the row stride of a row-major layout. Example: 3x4 data of
      // length 12 with rsize 4, csize 1 gives maxRow (12-1)/4 = 2 and maxCol 4/1-1 = 3.
      if (rsize > csize) {
          maxRow = (data.length - csize)/rsize;
          maxCol = (rsize)/csize - 1;
      }
      else {
          // Column-major case, mirrored: rsize 1, csize 3 on length 12 gives maxCol (12-1)/3 = 3
          // and maxRow 3/1-1 = 2.
          maxCol = (data.length - rsize)/csize;
          maxRow = (csize)/rsize - 1;
      }
  }

  /**
   * Initialize matrix sharing the data of the given matrix
   * @param m
   */
  public Matrix(Matrix m)
  {
    // The new matrix views the same array with the same layout and bounds; later changes to the
    // bounds or offset of either object do not affect the other, but value changes do.
    data = m.data;
    colStride = m.colStride;
    rowStride = m.rowStride;

    offset = m.offset;
    minCol = m.minCol;
    maxCol = m.maxCol;
    minRow = m.minRow;
    maxRow = m.maxRow;
  }

  /**
   * Creates a new matrix with rows minRow to maxRow
   * and columns minCol to maxCol
   * for rows index starts with minRow
   *
   * @param minRow
   * @param maxRow
   * @param minCol
   * @param maxCol
   */
  public Matrix(int minRow, int maxRow, int minCol, int maxCol) {
    colStride = 1;
    // Row-major storage: each row holds maxCol-minCol+1 entries. Example: rows 1..2, cols 1..3
    // gives rowStride 3 and a data length of 6.
    rowStride = maxCol - minCol + 1;
    data = new double[rowStride * (maxRow - minRow + 1)];
    // The offset is shifted so that (minRow, minCol) maps to index 0; for rows 1..2, cols 1..3 it
    // is -(1*3+1) = -4.
    offset = -(minRow * rowStride + minCol * colStride);
    this.minCol = minCol;
    this.maxCol = maxCol;
    this.minRow = minRow;
    this.maxRow = maxRow;
  }

  /**
   * Checks whether the indices are within the valid range
   *
   * @param i
   * @param j
   * @throws IndexOutOfBoundsException if one of the specified indices is unvalid
   */
  public final void checkIndex(int i, int j) {
      // Bounds are inclusive on both ends.
      if (i < minRow)
          throw new IndexOutOfBoundsException("matrix["+i+","+j+"]: minrow= "+minRow);
      if (i > maxRow)
          throw new IndexOutOfBoundsException("matrix["+i+","+j+"]: maxrow= "+maxRow);
      if (j < minCol)
          throw new IndexOutOfBoundsException("matrix["+i+","+j+"]: mincol= "+minCol);
      if (j > maxCol)
          throw new IndexOutOfBoundsException("matrix["+i+","+j+"]: maxcol= "+maxCol);
  }

  /**
   * Extract column col out of matrix
   * @param col
   * @return
   */
  public Matrix row(int col) {
      // Only minRow is checked, so this validates the column alone.
      checkIndex(minRow, col); 
      Matrix m = new Matrix(this);
      // The offset is moved so that column col becomes column 0 of the view; the data array is
      // still shared.
      m.offset += col*colStride;
      m.maxCol = 0; // maxcol
      m.minCol = 0; // mincol
      return m;
  }

  /**
   * Copies the values of the argument matrix into this object
   * @param M the matrix defining the values; needs to have the same dimensions
   */
  public void copyFrom(Matrix M) {
      checkDimensions(M);
      if ((colStride == 1) && (M.colStride == 1)) {
          // Fast path for row-major layouts: each row is one contiguous run of length entries.
          int length = maxCol - minCol + 1;
          int toIndex = offset + minRow * rowStride + minCol;
          // Dimensions are equal after checkDimensions, so minCol is the same for both matrices.
          int fromIndex = M.offset + M.minRow * M.rowStride + minCol;
          // When both matrices have no gap between rows, the whole block is copied in one
          // arraycopy call.
          if ( (rowStride == M.rowStride) && (rowStride == length) ) {
              copyArray(M.data, fromIndex, data, toIndex, rowStride * (maxRow - minRow + 1));
          } else {
              for (int i = minRow; i <= maxRow; i++) {
                  copyArray(M.data, fromIndex, data, toIndex, length);
                  toIndex += rowStride;
                  fromIndex += M.rowStride;
              }
          }
      }
      else
        if ((rowStride == 1) && (M.rowStride == 1)) {
          // Column-major counterpart: each column is a contiguous run.
          int length = maxRow - minRow + 1;
          int toIndex = offset + minRow + minCol * colStride;
          int fromIndex = M.offset + minRow + minCol * M.colStride;
          if ((colStride == M.colStride) && (colStride == length)) {
              copyArray(M.data, fromIndex, data, toIndex, colStride * (maxCol - minCol + 1));
          } else {
              for (int j = minCol; j <= maxCol; j++) {
                  copyArray(M.data, fromIndex, data, toIndex, length);
                  toIndex += colStride;
                  fromIndex += M.colStride;
              }
          }
      }
      else {
          // Mixed layouts fall back to an element-by-element copy.
          for (int i = minRow; i <= maxRow; i++) {
              for (int j = minCol; j <= maxCol; j++) {
                  set(i, j, M.get(i, j));
              }
          }
      }
  }

  /**
   * Copies count elements from src, starting at srcPos, into dest, starting at destPos.
   * Sends errormessage on error
   * @param src code from arrayCopy
   * @param srcPos code from arrayCopy
   * @param dest code from arrayCopy
   * @param destPos code from arrayCopy
   * @param length code from arrayCopy
   * @see System.arraycopy
   */
  private void copyArray(double src[], int srcPos, double dest[], int destPos, int length)
  {
      try {
          // An out-of-range copy is logged, not rethrown, so copyFrom can return with data partly
          // or not at all copied.
          System.arraycopy(src, srcPos, dest, destPos, length);
      } catch (ArrayIndexOutOfBoundsException e) {
          Logger.getLogger(getClass().getPackage().getName()).log(Level.SEVERE, I18N.get("Errors").getString("Matrix.Error_while_copying_{0}_doubles_from_[0..{1}].{2}_to_[0..{3}].{4}", new String [] {Integer.toString(length), Integer.toString(src.length-1), Integer.toString(srcPos), Integer.toString(dest.length-1), Integer.toString(destPos)}), e);
      }
  }

  /**
   * This method checks whether M has the same dimensions as this object;
   * this is required for various binary operations, like computing a product
   * @param M
   */
  public void checkDimensions(Matrix M) {
      if (!hasSameDimensions(M))
        throw new IllegalArgumentException("Matrices have different dimensions: "+ describeDimensions(this) + " != " + describeDimensions(M));
  }

  /**
   * Returns dimensions of Matrix as String
   * @param m
   * @return String
   */
  private static String describeDimensions(Matrix m)
  {
      return "[" + m.minRow + "," + m.maxRow + "] x [" + m.minCol + "," + m.maxCol + "]";
  }

  /**
   * returns true if this matrix has the same dimensions as M
   * @param M
   * @return
   */
  public boolean hasSameDimensions(Matrix M) {
      // Only the index ranges are compared; the layout and the values are not.
      return  (minRow == M.minRow) &&
              (maxRow == M.maxRow) &&
              (minCol == M.minCol) &&
              (maxCol == M.maxCol);
  }

  /**
   * This method generates a matrix representing the transpose of this matrix
   * usually data is shared in a matrix and its transpose; only the symbolic index representation
   * is changed
   *
   * @return
   */
  public Matrix transpose() {
      // The strides are swapped, so the same array is read with rows and columns exchanged; writes
      // to the transpose change this matrix.
      Matrix m = new Matrix(data, colStride, rowStride);
      // The offset is kept because the constructor resets it to 0.
      m.offset = offset;
      m.minRow = minCol;
      m.maxRow = maxCol;
      m.minCol = minRow;
      m.maxCol = maxRow;
      return m;
  }

  /**
   * Test whether o is instance of matrix and whether
   * all values within both matrices are within a tiny
   * tolerance of each other
   * @param o the object to be compared with
   * @return
   */
  @Override
  public boolean equals(Object o) {
      if (!(o instanceof Matrix)) return false;
      Matrix m = (Matrix)o;
      if (!hasSameDimensions(m)) return false;
      for (int i = minRow; i <= maxRow; i++) {
          for (int j = minCol; j <= maxCol; j++) {
              // The tolerance is a few subnormal steps, so in practice this is an almost exact
              // comparison; NaN entries never exceed it and so count as equal.
              if (Math.abs(get(i, j)-m.get(i, j)) > 1.5e-323) {
                  return false;
              }
          }
      }
      return true;
  }

    @Override
    public int hashCode() {
        // The hash mixes the bounds with at most the top-left 5x5 values. Values are rounded to
        // float, which keeps it consistent with equals, because entries equal under that tolerance
        // round to the same float.
        int code = 13 * minCol;
        code ^= minRow;
        code *= 11;
        code ^= maxCol;
        code *= 7;
        code ^= maxRow;
        int minIdx = maxRow;
        // A difference of 5 or more means at least 6 indices, so the range is cut to five.
        if ((maxRow - minRow) >= 5) {
            minIdx = minRow + 4;
        }
        int maxIdx = maxCol;
        if ((maxCol - minCol) >= 5) {
            maxIdx = minCol + 4;
        }
        for (int i = minRow; i <= minIdx; i++) {
            for (int j = minCol; j <= maxIdx; j++) {
                code >>>= 1;
                code ^= Float.floatToIntBits((float) get(i,j));
            }
        }
        return code;
    }

    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer("Matrix["); // NOI18N
        // Only the first five rows and columns are printed, which keeps the output bounded for
        // large matrices.
        int minIdx = maxRow;
        if ((maxRow - minRow) >= 5) {
            minIdx = minRow + 4;
        }
        int maxIdx = maxCol;
        if ((maxCol - minCol) >= 5) {
            maxIdx = minCol + 4;
        }
        for (int i = minRow; i <= minIdx; i++) {
            result.append("["); // NOI18N
            for (int j = minCol; j <= maxIdx; j++) {
                result.append(get(i, j));
                // The index is stepped ahead only to test for a following element and is restored
                // on the next line.
                j++;
                if (j <= maxIdx) {
                    result.append(",");                        
                }
                j--;
            }
            result.append("]"); // NOI18N
            i++;
            if (i <= minIdx) {
                result.append(",");                            
            }
            i--;
        }
        result.append("]"); // NOI18N
        result.append(","); // NOI18N
        // Object.toString adds the class and identity hash, so views sharing the same data still
        // print differently.
        result.append(super.toString());
        return result.toString();
    }

    public int getMaxCol() {
        return maxCol;
    }

    public int getMinCol() {
        return minCol;
    }

    public int getMinRow() {
        return minRow;
    }
  /**
   * the first row index of this matrix
   */
  protected int minRow;
  /**
   * the last row index of this matrix
   */
  protected int maxRow;
  /**
   * the first column index of this matrix
   */
  protected int minCol;
  /**
   * the last column index of this matrix
   */
  protected int maxCol;
  /**
   * the distance of succeeding rows within data
   */
  protected int rowStride;
  /**
   * the distance of succeeding columns within data
   */
  protected int colStride;
  /**
   * the vector containing the data
   */
  protected double[] data;
  /**
   * the index in the vector data containing the matrix value at row 0, column 0
   */
  protected int offset;
}
