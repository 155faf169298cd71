package de.fenmedor.model.elems;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

/**
 * An Excel workbook (.xls) as a data source: its sheets are the tables, the first row of
 * a sheet holds the column names. The matrix holds the criteria of a data record import.
 */
public class XLSData extends AbstractData implements IData
{
    /**
     * Adds ref, filename and matrix to the inherited property names; getPropertyNames merges these
     * with the parent's map.
     */
    private final static String[] propertyNameSpecs = {
	"ref", "BCIX",
	"filename", "BCX",
	"matrix", "BCX",
	};

    private String filename;

    private String relativeDir = "";

    private String matrix;

    /** Whether getTables lists the sheets by name rather than in workbook order. */
    private boolean sorted = true;

    private ExcelReader reader;

    public void setRelativeDir(String dir)
    {
	if (dir != null)
	{
	    // It goes straight in front of the file name, with no separator added.
	    relativeDir = dir;
	}
	else
	{
	    relativeDir = "";
	}
    }

    public void setFilename(String value)
    {
	String oldValue = this.filename;
	this.filename = value;
	// The reader is opened at once, so a file that cannot be read shows up as a null reader, which
	// validateConnection reports.
	if (this.filename != null)
	{
	    // relativeDir is put straight in front of the file name, so it must end with a separator
	    // when set.
	    this.openReader(relativeDir + this.filename);
	}
	else
	{
	    this.reader = null;
	}

	// No event when the file name is first set or cleared, so the first load does not make an undo
	// entry.
	if ((oldValue != null) && (this.filename != null))
	{
	    handlePropertyChange("filename", oldValue, this.filename);
	}
    }

    /**
     * Reads the file again, e.g. after it changed.
     */
    public void pushReading()
    {
	// With a null file name this only clears the reader.
	this.setFilename(getFilename());
    }

    public String getFilename()
    {
	return this.filename;
    }

    private void openReader(String name)
    {
	try
	{
	    reader = new ExcelReader(new File(name));
	} catch (IOException e)
	{
	    // A reader that failed to open is dropped, so an earlier workbook is never used for the
	    // new name.
	    reader = null;
	} catch (RuntimeException e)
	{
	    // not a workbook
	    reader = null;
	}
    }

    public void setSorted(boolean sorted)
    {
	this.sorted = sorted;
    }

    public String[] getTables()
    {
	if (reader == null)
	{
	    return null;
	}
	String[] list = reader.getSheetNames();
	if (sorted)
	{
	    // The list is sorted in natural String order, which is case-sensitive: "B" comes before
	    // "a".
	    Arrays.sort(list);
	}
	return list;
    }

    public String[] getColumnNames(String table)
    {
	return (reader != null) ? reader.getColumnNames(table) : null;
    }

    public String validateConnection()
    {
	if (ModelUtilities.isEmptyString(filename))
	{
	    return I18N.get("Errors").getString("XLSData.no_filename");
	}

	if (reader == null)
	{
	    return I18N.get("Errors").getString("XLSData.cannot_open_file");
	}

	return null;
    }

    /**
     * The given columns of the sheet as text, read from the file as it is now; dates are
     * written in the format of the model's time unit. Null if the sheet or a column is unknown.
     */
    public DefaultTableModel getTableContent(String table, String[] columnnames)
    {
	if (filename != null)
	{
	    // The file is opened again on every call so that changes on disk are seen. If it has
	    // become unreadable, the reader stays null for later calls as well.
	    this.openReader(relativeDir + filename);
	}
	if (reader == null)
	{
	    return null;
	}
	Object[][] rows = reader.getRows(table, columnnames);
	if (rows == null)
	{
	    return null;
	}
	DateFormat df = null;
	Scenario s = ModelUtilities.getScenario(this);
	if (s != null)
	{
	    String timebase = s.getModel().getTimeUnit();
	    // With "nounit", or a unit that has no entry in formatsByName, df stays null and dates are
	    // written with toString.
	    if (!"nounit".equals(timebase))
	    {
		df = (DateFormat) DateUtilities.formatsByName.get(timebase);
	    }
	}
	DefaultTableModel output = new DefaultTableModel(columnnames, 0);
	for (int r = 0; r < rows.length; r++)
	{
	    // Each row must hold at least one value per requested column, in the order of columnnames.
	    String[] element = new String[columnnames.length];
	    for (int i = 0; i < element.length; i++)
	    {
		Object value = rows[r][i];
		if ((df != null) && (value instanceof Date))
		{
		    element[i] = df.format((Date) value);
		} else if (value instanceof Double)
		{
		    double d = ((Double) value).doubleValue();
		    // whole numbers without ".0", so ids and years read as typed
		    element[i] = (d == Math.rint(d) && !Double.isInfinite(d))
			? String.valueOf((long) d) : String.valueOf(d);
		} else
		{
		    element[i] = value.toString();
		}
	    }
	    output.addRow(element);
	}
	return output;
    }

    /**
     * The given columns of the sheet as rows of text, as getTableContent gives them.
     */
    public String[][] getContentMatrix(String table, String[] columnnames)
    {
	DefaultTableModel model = getTableContent(table, columnnames);
	if (model == null)
	{
	    // An empty array rather than null, so callers can loop over the result without a check.
	    return new String[][] {};
	}
	String[][] result = new String[model.getRowCount()][model.getColumnCount()];
	for (int r = 0; r < result.length; r++)
	{
	    for (int c = 0; c < result[r].length; c++)
	    {
		result[r][c] = (String) model.getValueAt(r, c);
	    }
	}
	return result;
    }

    public boolean hasBeenModified()
    {
	// True whenever a file name is set, whether or not anything was read.
	return (filename != null);
    }

    public String generateName()
    {
	return this.filename;
    }

    public Map getPropertyNames()
    {
	if (propertyNameMap == null)
	{
	    propertyNameMap = new OverlayMap(super.getPropertyNames(),
		    propertyNameSpecs);
	}
	return propertyNameMap;
    }

    public void accept(ElementVisitor2 v)
    {
	v.visitXlsData(this);
    }

    public void setMatrix(String matrix)
    {
	String oldMatrix = this.matrix;
	this.matrix = matrix;
	handlePropertyChange("matrix", oldMatrix, this.matrix);
    }

    public String getMatrix()
    {
	return matrix;
    }

    public boolean isImportPossible()
    {
	return true;
    }

    public boolean isForRecord()
    {
	String matrix = this.getMatrix();

	// Only a non-empty matrix makes this a record import.
	return (matrix != null) && (matrix.length() > 0);
    }
}
