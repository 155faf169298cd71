/*
 * Builds an H2 database file in the temporary folder, fills a FACTORS table over plain JDBC and
 * closes that connection, then reads the data again through SQLData set up with driver, URL, user
 * and empty password. The SQLData is added to the scenario and its connection is validated twice.
 * Its table content, limited to two chosen columns, goes to FactorImporter, which maps NAME to the
 * factor name and KIND to the factor type. A second test checks the message given for a driver
 * class that cannot be loaded.
 */
package de.fenmedor.methods.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.SQLData;
import de.fenmedor.model.elems.Scenario;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Factors come from a table of an SQL database (H2 in a file), read through SQLData over JDBC.
 */
public class SqlImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Job: SQL import against an H2 database in a file. */
    @Test
    public void importsTheFactorsOfATable() throws Exception {
        // A jdbc:h2:file URL keeps the database in files under the given path, so the rows outlive
        // the first connection; sa with an empty password is H2's default account.
        String url = "jdbc:h2:file:" + new File(tmp.getRoot(), "model").getPath();
        Connection db = DriverManager.getConnection(url, "sa", "");
        db.createStatement().execute("CREATE TABLE FACTORS (NAME VARCHAR(40), KIND VARCHAR(20))");
        PreparedStatement insert = db.prepareStatement("INSERT INTO FACTORS VALUES (?, ?)");
        String[][] rows = { { "Births", "rate" }, { "People", "level" } };
        for (int i = 0; i < rows.length; i++) {
            insert.setString(1, rows[i][0]);
            insert.setString(2, rows[i][1]);
            insert.executeUpdate();
        }
        // With JDBC auto-commit on by default the inserted rows are committed, and closing here
        // leaves no open session on the file when SQLData connects.
        db.close();

        ModelFixture fixture = new ModelFixture();
        Scenario scenario = ((ContextManager2) fixture.children.get("ContextManager")).getScenario();
        Diagram diagram = new Diagram();
        scenario.addElement(diagram);
        diagram.setRef(scenario.getModel());
        SQLData sql = new SQLData();
        scenario.addElement(sql);
        sql.setDrivername("org.h2.Driver");
        sql.setUrlname(url);
        sql.setUsername("sa");
        sql.setPasswordname("");

        assertNull(sql.validateConnection());
        // each check of the wizard connects anew; the connection before is closed, not left open
        Connection first = sql.getConnection();
        assertNull(sql.validateConnection());
        assertTrue(first.isClosed());
        // H2 stores unquoted identifiers in upper case, so the table appears under the name
        // FACTORS.
        assertTrue(Arrays.asList(sql.getTables()).contains("FACTORS"));
        DefaultTableModel table = sql.getTableContent("FACTORS", new String[] { "NAME", "KIND" });
        FactorImporter importer = new FactorImporter();
        importer.compose(fixture.children);
        importer.parametrize(new Properties());
        importer.initialize();
        ImportReport report = importer.importSubsystems(table,
                new String[] { "FactorImporter.importtypes.FactorName", "FactorImporter.importtypes.FactorType" });
        // closeConnection ends the session that the checks and the table read opened.
        sql.closeConnection();

        assertEquals(2, report.getElements().size());
        List factors = scenario.getModel().findElementsByClass(Factor.class);
        assertEquals(2, factors.size());
        // The first factor found is Births, the first row inserted; the assertion relies on the
        // import keeping the row order.
        Factor births = (Factor) factors.get(0);
        assertEquals("Births", births.getName());
        assertEquals("rate", births.getType());
    }

    /** A driver that cannot be loaded is reported with the program's message. */
    @Test
    public void reportsAMissingDriver() {
        SQLData sql = new SQLData();
        sql.setDrivername("no.such.Driver");
        // The expected text is the Errors bundle entry with the quoted driver name filled into its
        // {0}; validateConnection returns it instead of throwing.
        assertEquals(I18N.get("Errors").getString("SQLData.could_not_find_driver_{0}", "\"no.such.Driver\""),
                sql.validateConnection());
    }
}
