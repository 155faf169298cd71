package de.fenmedor.model.elems;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;

/**
 * Reads an Excel workbook (.xls): the names of its sheets, the first row of a sheet as
 * its column names and the values below it. Numbers come as Double, date cells as
 * java.util.Date, everything else as String ("" for empty cells).
 */
class ExcelReader
{
    private final HSSFWorkbook workbook;

    /**
     * The stream is closed in every case, also when the workbook cannot be read; later reads use
     * only the workbook in memory.
     */
    ExcelReader(File file) throws IOException
    {
        InputStream in = new FileInputStream(file);
        try
        {
            workbook = new HSSFWorkbook(in);
        }
        finally
        {
            in.close();
        }
    }

    String[] getSheetNames()
    {
        String[] names = new String[workbook.getNumberOfSheets()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = workbook.getSheetName(i);
        }
        return names;
    }

    /**
     * The texts of the first row of the sheet, left to right; null for an unknown sheet.
     */
    String[] getColumnNames(String sheetName)
    {
        HSSFSheet sheet = workbook.getSheet(sheetName);
        if (sheet == null)
        {
            return null;
        }
        // The first row present in the sheet is the header, even when rows above it are empty; an
        // empty sheet gives no names.
        HSSFRow header = sheet.getRow(sheet.getFirstRowNum());
        if (header == null)
        {
            return new String[0];
        }
        List cells = new ArrayList();
        for (Iterator it = header.cellIterator(); it.hasNext();)
        {
            cells.add(it.next());
        }
        // The iterator skips cells that do not exist, so after sorting the names have no gaps and
        // their positions need not match column indexes.
        Collections.sort(cells, new CellNumberComparator(this));
        String[] names = new String[cells.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = String.valueOf(getValue((HSSFCell) cells.get(i)));
        }
        return names;
    }

    /**
     * The values of the given columns in every row below the first one; null if the sheet
     * or a column is unknown. Rows that are missing in the sheet are skipped.
     */
    Object[][] getRows(String sheetName, String[] columnNames)
    {
        HSSFSheet sheet = workbook.getSheet(sheetName);
        if (sheet == null)
        {
            return null;
        }
        HSSFRow header = sheet.getRow(sheet.getFirstRowNum());
        int[] index = new int[columnNames.length];
        // Each wanted name is matched against the header texts and the first matching cell wins;
        // one unknown name makes the whole result null.
        for (int i = 0; i < columnNames.length; i++)
        {
            index[i] = -1;
            for (Iterator it = header.cellIterator(); it.hasNext();)
            {
                HSSFCell cell = (HSSFCell) it.next();
                if (columnNames[i].equals(String.valueOf(getValue(cell))))
                {
                    index[i] = cell.getColumnIndex();
                    break;
                }
            }
            if (index[i] < 0)
            {
                return null;
            }
        }
        List rows = new ArrayList();
        // Data starts on the row after the header; rows absent from the sheet are skipped, not
        // returned as empty rows.
        for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++)
        {
            HSSFRow row = sheet.getRow(r);
            if (row == null)
            {
                continue;
            }
            Object[] values = new Object[index.length];
            for (int i = 0; i < index.length; i++)
            {
                // A missing cell gives "", so every row has one value per requested column.
                values[i] = getValue(row.getCell(index[i]));
            }
            rows.add(values);
        }
        return (Object[][]) rows.toArray(new Object[rows.size()][]);
    }

    private Object getValue(HSSFCell cell)
    {
        if (cell == null)
        {
            return "";
        }
        // A formula cell is read by the type of its cached result, the value last calculated; it
        // is not recalculated here.
        CellType type = cell.getCellTypeEnum();
        if (type == CellType.FORMULA)
        {
            type = cell.getCachedFormulaResultTypeEnum();
        }
        switch (type)
        {
        case NUMERIC:
            // Numbers with a date format come back as Date, so a date column never gives Double.
            if (HSSFDateUtil.isCellDateFormatted(cell))
            {
                return cell.getDateCellValue();
            }
            return new Double(cell.getNumericCellValue());
        case STRING:
            return cell.getStringCellValue();
        case BOOLEAN:
            // Booleans come back as the text "true" or "false".
            return String.valueOf(cell.getBooleanCellValue());
        // Blank, error and any other cell types read as "".
        default:
            return "";
        }
    }
}
