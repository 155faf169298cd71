/*
 * Orders POI HSSFCell objects by their column index so they can be sorted.
 */
package de.fenmedor.model.elems;

import java.util.Comparator;

import org.apache.poi.hssf.usermodel.HSSFCell;

class HssfCellComparator implements Comparator {

    final ExcelReader owner;

    HssfCellComparator(ExcelReader owner) {
        super();
        this.owner = owner;
    }

    /**
     * Compares two <code>HSSFCell</code> objects by their cell index.
     */
    public int compare(Object o1, Object o2) {
        // Both arguments must be HSSFCell objects; for example, columns 2 and 5 compare as
        // negative.
        return new Integer(((HSSFCell) o1).getColumnIndex()).compareTo(new Integer(((HSSFCell) o2).getColumnIndex()));
    }
}
