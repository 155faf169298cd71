/*
 * Wraps a SQL database as simulation data: it stores driver, URL, user and password as observable
 * properties, opens one JDBC connection from them, and then reads table names, column names and
 * table rows through that connection. The call order matters: validateConnection or connect must
 * succeed first, because getTables, getColumnNames and getTableContent all read the connection
 * field it sets. Each reader returns null when the query fails. getTableContent fetches the
 * scenario's model time unit to format date columns.
 */
package de.fenmedor.model.elems;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

/**
 * Simulation data in a SQL Database.
 */
public class SQLData extends AbstractData implements IData
{
    /**
     * Stays null until validateConnection succeeds, and is set back to null whenever loading the
     * driver or opening the connection fails.
     */
    private Connection connection = null;

    private String drivername;
    private String urlname;
    private String username;
    private String passwordname;

    /**
     * Entries come in pairs, a property name followed by its flag string; getPropertyNames lays
     * these over the parent's map.
     */
    private static final String[] extraPropertyNames =
    {
        "ref", "BCIX", //
        "drivername", "BCX", //
        "urlname", "BCX", //
        "username", "BCX", //
        "passwordname", "B",
    };

    @Override
    public Map getPropertyNames()
    {
        // Built once and cached in propertyNameMap, so later calls return the same map.
        if (propertyNameMap == null)
            propertyNameMap = new OverlayMap(super.getPropertyNames(), extraPropertyNames);
        return propertyNameMap;
    }

    public String[] getTables()
    {
        // Without a connection the result is null rather than an empty array.
        if (connection != null)
        {
            try
            {
                DatabaseMetaData metaData = connection.getMetaData();
                ResultSet resultSet = metaData.getTables(null, null, "%", new String[]
                { "TABLE" });
                List tables = new ArrayList();

                while (resultSet.next())
                {
                    // Column 3 of the JDBC getTables result is TABLE_NAME.
                    String tableName = resultSet.getString(3);
                    tables.add(tableName);
                }
                String[] result = new String[tables.size()];

                for (int i = 0; i < tables.size(); i++)
                {
                    result[i] = (String) tables.get(i);
                }
                // Only table names are sorted; column names keep the driver's order.
                Arrays.sort(result);
                return result;
            }
            catch (SQLException e)
            {
                return null;
            }
        }

        return null;
    }

    public String[] getColumnNames(String tableName)
    {
        try
        {
            // With no connection this call throws, and the catch below prints the trace and
            // returns null.
            DatabaseMetaData metaData = connection.getMetaData();
            ResultSet resultSet = metaData.getColumns(null, null, tableName, "%");
            List columns = new ArrayList();

            while (resultSet.next())
            {
                // Column 4 of the JDBC getColumns result is COLUMN_NAME.
                columns.add(resultSet.getString(4));
            }
            String[] result = new String[columns.size()];

            for (int i = 0; i < columns.size(); i++)
            {
                result[i] = (String) columns.get(i);
            }

            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
            return null;
        }
    }

    public DefaultTableModel getTableContent(String tableName, String[] columnNames)
    {
        // An empty column list gives null, because no SELECT list could be built.
        if (columnNames.length > 0)
        {
            DefaultTableModel defaultTableModel = new DefaultTableModel(columnNames, 0);
            Scenario scenario = ModelUtilities.getScenario(this);
            Model modell = scenario.getModel();
            String timeUnit = modell.getTimeUnit();
            DateFormat f = null;

            // The time unit "nounit" leaves f null, and so does a unit missing from formatsByName;
            // date columns then come in as plain strings.
            if (!"nounit".equals(timeUnit))
            {
                f = (DateFormat) DateUtilities.formatsByName.get(timeUnit);
            }

            try
            {
                // Names are joined with commas, so {"a","b"} and table "t" give "SELECT a,b FROM
                // t".
                String selectedColumns = columnNames[0];

                for (int i = 1; i < columnNames.length; i++)
                {
                    selectedColumns = selectedColumns + "," + columnNames[i];
                }

                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("SELECT " + selectedColumns + " FROM " + tableName);
                // One array is filled for each row and handed to addRow.
                String[] entries = new String[columnNames.length];

                while (resultSet.next())
                {
                    for (int i = 0; i < entries.length; i++)
                    {
                        Object value = resultSet.getObject(i + 1);
                        // Only an exact java.sql.Date is formatted, and only when the model's time
                        // unit has a format; other values, timestamps included, go in as the driver's
                        // string.
                        if (f != null && value != null && value.getClass() == Date.class)
                        {
                            entries[i] = f.format(new java.util.Date(resultSet.getDate(i + 1).getTime()));
                        }
                        else
                        {
                            entries[i] = resultSet.getString(i + 1);
                        }
                    }
                    defaultTableModel.addRow(entries);
                }
                statement.close();

                return defaultTableModel;
            }
            catch (SQLException e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Unlike getTableContent, this keeps each cell as the driver's object rather than a string,
     * and takes the column names from the result's metadata. Any exception, including one partway
     * through the rows, gives null.
     */
    public static DefaultTableModel createTableModel(ResultSet resultSet)
    {
        try
        {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int spaltenanzahl = metaData.getColumnCount();
            String[] spaltennamen = new String[spaltenanzahl];

            for (int i = 1; i <= spaltenanzahl; i++)
            {
                spaltennamen[i - 1] = metaData.getColumnName(i);
            }
            DefaultTableModel model = new DefaultTableModel(spaltennamen, 0);

            while (resultSet.next())
            {
                Object[] tabellenZeile = new Object[spaltenanzahl];

                for (int i = 1; i <= spaltenanzahl; i++)
                {
                    tabellenZeile[i - 1] = resultSet.getObject(i);
                }
                model.addRow(tabellenZeile);
            }

            return model;
        }
        catch (Exception ex)
        {}
        return null;
    }

    /**
     * Returns null on success and a localized message on failure; connect treats null as success.
     */
    public String validateConnection()
    {
        try
        {
            // Loads the driver class by name; a null name also throws here and takes the
            // driver-not-found branch.
            Class.forName(drivername);
        }
        catch (Exception e)
        {
        	// quoted = literal, does not get translated
        	String quoted;
        	// A null driver name is shown as two quote marks, so the message still reads as a
        	// quoted name.
        	if(drivername == null)
        		quoted = "\"\"";
        	else
        		quoted = "\"" + drivername + "\"";
            

            connection = null;
            return I18N.get("Errors").getString("SQLData.could_not_find_driver_{0}", quoted);
        }

        try
        {
            // An earlier connection is closed first; if that close throws, the catch below also
            // reports a failed connection and clears the field.
            closeConnection();
            connection = DriverManager.getConnection(urlname, username, passwordname);
        }
        catch (SQLException e)
        {
            connection = null;
            return I18N.get("Errors").getString("SQLData.connectionfailed");
        }
        return null;
    }

    public void setDrivername(String aDrivername)
    {
        String old = this.drivername;
        this.drivername = aDrivername;
        handlePropertyChange("drivername", old, this.drivername);
        generateName();
    }

    public void setUrlname(String aUrlname)
    {
        String old = this.urlname;
        this.urlname = aUrlname;
        handlePropertyChange("urlname", old, this.urlname);
        generateName();
    }

    public void setUsername(String aUsername)
    {
        String old = this.username;
        this.username = aUsername;
        handlePropertyChange("username", old, this.username);
        generateName();
    }

    public void setPasswordname(String aPasswordname)
    {
        String old = this.passwordname;
        this.passwordname = aPasswordname;
        // Unlike the other three setters, this does not call generateName, since the password is
        // not part of the generated name.
        handlePropertyChange("passwordname", old, this.passwordname);
    }

    public String getPasswordname()
    {
        return passwordname;
    }

    public String getDrivername()
    {
        return drivername;
    }

    public String getUrlname()
    {
        return urlname;
    }

    public String getUsername()
    {
        return username;
    }

    /**
     * Gives user@url, for example user "sa" and URL "jdbc:x" give "sa@jdbc:x"; a null part appears
     * as the text "null".
     */
    public String generateName()
    {
        return getUsername() + "@" + getUrlname();
    }

    public boolean hasBeenModified()
    {
        // False only while all four connection fields are empty by ModelUtilities.isEmptyString;
        // any one filled field makes it true.
        if (ModelUtilities.isEmptyString(getPasswordname())
            && ModelUtilities.isEmptyString(getUrlname())
            && ModelUtilities.isEmptyString(getDrivername())
            && ModelUtilities.isEmptyString(getUsername()))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public void closeConnection() throws SQLException
    {
        if (connection != null)
        {
            connection.close();
        }
    }

    public boolean connect()
    {
        return (validateConnection() == null);
    }

    public Connection getConnection()
    {
        return connection;
    }

    public boolean isImportPossible()
    {
        return true;
    }

    @Override
    public void accept(ElementVisitor2 visitor)
    {
        visitor.visitSqlData(this);
    }
}
