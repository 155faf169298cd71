/*
 * Sorts spreadsheet cells left to right by comparing their column indexes, so cells from one row
 * come out in column order.
 */
package de.fenmedor.model.elems;

import java.util.Comparator;

import org.apache.poi.hssf.usermodel.HSSFCell;

/**
 * Orders spreadsheet cells by their cell number.
 */
class CellNumberComparator implements Comparator
{
    final ExcelReader owner;

    CellNumberComparator(ExcelReader reader)
    {
        owner = reader;
    }

    public int compare(Object o1, Object o2)
    {
        // Both arguments must be HSSFCell, or the casts throw ClassCastException; columns 2 and 5
        // give a negative result.
        return new Integer(((HSSFCell) o1).getColumnIndex()).compareTo(new Integer(((HSSFCell) o2).getColumnIndex()));
    }
}
