/*
 * Reads tables from a Microsoft Access file through the JDBC-ODBC bridge with a read-only
 * connection. Setting the file name opens the connection at once from relativeDir plus the name,
 * so setRelativeDir must come first; pushReading reconnects with the current name. getTables and
 * getColumnNames read database metadata, and validateConnection turns the connection state into a
 * message. getTableContent checks the requested names against that metadata before selecting rows
 * into a Swing table model, with dates formatted by the model's time unit.
 */
package de.fenmedor.model.elems;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.util.LogConfigurator;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

public class AccessData extends AbstractData implements IData
{
    /**
     * getPropertyNames lays these over the inherited pairs.
     */
    private final static String[] propertyNameSpecs = { 
	"ref", "BCIX", 
	"filename", "BCX",
        "matrix", "BCX",
	};


    private String filename;

    private String relativeDir = "";
    
    private String matrix;
    
    private boolean importPossible = true;

    private Connection connection;

    public void setRelativeDir(String dir)
    {
	if (dir != null)
	{
	    relativeDir = dir;
	}
	else
	{
	    relativeDir = "";
	}
    }

    /**
     * An event fires only when both the old and new names are non-null, so the first assignment
     * and clearing to null go unreported.
     */
    public void setFilename(String value)
    {
	String oldValue = this.filename;
	this.filename = value;
	if (this.filename != null)
	{
	    this.createConnection(relativeDir + this.filename);
	}
	else
	{
	    this.connection = null;
	}

	if ((oldValue != null) && (this.filename != null))
	{
	    handlePropertyChange("filename", oldValue, this.filename);
	}
    }

    public void pushReading()
    {
	this.setFilename(getFilename());
    }

    public String getFilename()
    {
	return this.filename;
    }

    /**
     * If the driver class cannot be loaded, the method returns with the connection unchanged. A
     * failed connect reports a user error and leaves the connection null, which validateConnection
     * then reports.
     */
    private void createConnection(String name)
    {
	try
	{
	    Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
	} catch (ClassNotFoundException e)
	{
	    return;

	}
	String url = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};"
	    + "DBQ=" + name
	    + ";DriverID=22;READONLY=true}";
	try
	{
	    connection = DriverManager.getConnection(url, "", "");

	} catch (SQLException e)
	{
	    LogConfigurator.getErrorHandler().userError("AccessData.fails_to_create_connection", (Object) null);
	    connection = null;
	}
    }

    /**
     * Lists tables and views by the third metadata column, the name column in JDBC, sorted. Null
     * means no connection or a metadata error, as opposed to an empty array.
     */
    public String[] getTables()
    {
	if (connection != null)
	{
	    try
	    {
		ResultSet rs = connection.getMetaData().getTables(null, null,
			"%", new String[] { "TABLE", "VIEW" });
		List output = new ArrayList();
		String table;
		while (rs.next())
		{
		    table = rs.getString(3);
		    output.add(table);
		}
		String list[] = new String[output.size()];
		for (int i = 0; i < output.size(); i++)
		{
		    list[i] = (String) output.get(i);
		}
		Arrays.sort(list);
		return list;
	    } catch (SQLException e)
	    {
		return null;
	    }
	} else
	{
	    return null;
	}
    }

    /**
     * Names come from the fourth metadata column in driver order. Any failure, a null connection
     * included, prints the trace and returns null, which putMapping treats as a failed lookup.
     */
    public String[] getColumnNames(String table)
    {
	try
	{
	    ResultSet rs = connection.getMetaData().getColumns(null,
		    null, table, "%");
	    List output = new ArrayList();
	    String column;
	    while (rs.next())
	    {
		column = rs.getString(4);
		output.add(column);
	    }
	    String list[] = new String[output.size()];
	    for (int i = 0; i < output.size(); i++)
	    {
		list[i] = (String) output.get(i);
	    }
	    return list;
	} catch (Exception e)
	{
	    e.printStackTrace(System.out);
	    return null;
	}
    }

    /**
     * Null means usable; otherwise the text says whether the file name is missing or the file
     * could not be opened.
     */
    public String validateConnection()
    {
	if (ModelUtilities.isEmptyString(filename))
	{
	    return I18N.get("Errors").getString("XLSData.no_filename");
	}

	if (connection == null)
	{
	    return I18N.get("Errors").getString("XLSData.cannot_open_file");
	}

	return null;
    }

    public DefaultTableModel getTableContent(String table, String columnnames[])
    {
	return this.getTableContent(table, columnnames, null, null);
    }

    /**
     * Returns null for an empty column list, an unknown table or column, or an SQL error. Names
     * are checked case-insensitively against the metadata before being joined into the SQL text,
     * and the filter value is bound as a parameter. The filter applies only when both columnName
     * and value are non-empty, and a failing filtered query gives an empty table.
     */
    public DefaultTableModel getTableContent(String table,
	    String[] columnnames, String columnName, String value)
    {
	DefaultTableModel output = null;
	if (columnnames.length > 0)
	{

	    output = new DefaultTableModel(columnnames, 0);

	    // Needs an enclosing scenario with a model. "nounit", or a unit with no entry in
	    // formatsByName, leaves dates to toString.
	    Scenario s = ModelUtilities.getScenario(this);
	    Model m = s.getModel();
	    String timebase = m.getTimeUnit();

	    DateFormat df = null;

	    if (!"nounit".equals(timebase))
	    {
		df = (DateFormat) DateUtilities.formatsByName.get(timebase);
	    }

	    try
	    {
		if (!containsName(getTables(), table))
		{
		    return null;
		}
		String[] knownColumns = getColumnNames(table);
		for (int i = 0; i < columnnames.length; i++)
		{
		    if (!containsName(knownColumns, columnnames[i]))
		    {
			return null;
		    }
		}
		String columns = columnnames[0];
		for (int i = 1; i < columnnames.length; i++)
		{
		    columns = columns + "," + columnnames[i];
		}
		PreparedStatement ps = null;
		Statement st = null;
		ResultSet rs = null;
		if ((columnName != null) && (!columnName.equals(""))
			&& (value != null) && !value.equals(""))
		{
		    if (!containsName(knownColumns, columnName))
		    {
			return null;
		    }
		    String sql = "SELECT " + columns + " FROM " + table
			+ " WHERE " + columnName + "=?";
		    ps = connection.prepareStatement(sql);
		    try
		    {
			ps.setObject(1, value);
			rs = ps.executeQuery();
		    } catch (SQLException e)
		    {
			rs = null;
		    }
		    st = ps;

		} else
		{
		    st = connection.createStatement();
		    rs = st.executeQuery("SELECT " + columns + " FROM " + table);
		}
		// One array serves every row; DefaultTableModel.addRow copies it into a new row vector, so
		// earlier rows are not overwritten.
		String[] element = new String[columnnames.length];
		while ((rs != null) && (rs.next()))
		{
		    for (int i = 0; i < element.length; i++)
		    {
			Object value1 = rs.getObject(i + 1);
			if ((df != null) && (value1 instanceof Date))
			{
			    element[i] = df.format(new java.util.Date(rs
				    .getDate(i + 1).getTime()));
			} else if ((df != null)
				&& (value1 instanceof Timestamp))
			{
			    Timestamp date = (Timestamp) value1;
			    element[i] = df.format(new java.util.Date(date
				    .getTime()));
			} else
			{
			    element[i] = (value1 != null) ? value1.toString()
				    : "";
			}
		    }
		    output.addRow(element);
		}
		if (st != null)
		{
		    st.close();
		}
	    } catch (SQLException e)
	    {
		e.printStackTrace();
		output = null;
	    }
	}
	return output;
    }

    private static boolean containsName(String[] names, String name)
    {
	if ((names == null) || (name == null))
	{
	    return false;
	}
	for (int i = 0; i < names.length; i++)
	{
	    if (name.equalsIgnoreCase(names[i]))
	    {
		return true;
	    }
	}
	return false;
    }

    /**
     * True whenever a file name is set, whether or not it changed.
     */
    public boolean hasBeenModified()
    {
	return (filename != null);
    }

    public void closeConnection()
    {
	if (connection != null)
	{
	    try
	    {
		connection.close();
	    } catch (SQLException ignore)
	    {
	    }
	}
    }

    public String generateName()
    {
	return this.filename;
    }

    /**
     * The inherited call first fills propertyNameMap with the base map, which is then replaced by
     * the overlay built on top of it; later calls return that cached overlay.
     */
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
	v.visitAccessData(this);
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
	return importPossible;
    }

    public boolean isForRecord()
    {
	String matrix = this.getMatrix();

	// A matrix name of at least one character makes this a record source; null or empty gives
	// false.
	return (matrix != null) && (matrix.length() > 0);
    }
}
