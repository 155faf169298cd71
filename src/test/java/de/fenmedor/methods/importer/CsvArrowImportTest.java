/*
 * Imports factors and then arrows from semicolon-separated files written into a temporary folder,
 * and checks how CSVData reads rows. The factor import must run first, because the arrow rows name
 * their ends by the external ids f1, f2 and f3 that the factor rows set. The arrows are then
 * looked up by the names of their end factors through between. Each importer is set up by compose,
 * parametrize and initialize on the fixture's components before importSubsystems gets a table
 * model and a list that maps each column to an import type.
 */
package de.fenmedor.methods.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Scenario;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Factors and then arrows come from CSV files: CSVData reads them, FactorImporter and
 * ArrowImporter put the rows into the current scenario as the import wizard's steps do.
 */
public class CsvArrowImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void write(String name, String text) throws Exception {
        // The file goes into the rule's temporary folder, which JUnit deletes after each test;
        // FileWriter writes in the platform's default charset.
        FileWriter out = new FileWriter(new File(tmp.getRoot(), name));
        out.write(text);
        out.close();
    }

    private CSVData csv(String name) {
        CSVData csv = new CSVData();
        // The directory is given with a trailing separator and the file list as a name followed by
        // a semicolon, the form all importer tests here use for CSVData.
        csv.setRelativeDir(tmp.getRoot().getPath() + File.separator);
        csv.setFilenames(name + ";");
        return csv;
    }

    /**
     * Linear search for the first interaction whose ends carry the given factor names; it returns
     * null when none matches, so a missing arrow fails at the getPolarity call with a
     * NullPointerException.
     */
    private static Interaction between(List interactions, String from, String to) {
        for (int i = 0; i < interactions.size(); i++) {
            Interaction in = (Interaction) interactions.get(i);
            if (from.equals(in.getFrom().getName()) && to.equals(in.getTo().getName())) {
                return in;
            }
        }
        return null;
    }

    /** Job: import factors, then arrows between them, from CSV files. A polarity other than
     * -1 or 1 is not taken: the arrow keeps the default polarity. */
    @Test
    public void importsFactorsAndArrowsFromCsv() throws Exception {
        ModelFixture fixture = new ModelFixture();
        // New elements go into the scenario of the fixture's context manager; a diagram that
        // refers to the scenario's model is added before anything is imported.
        Scenario scenario = ((ContextManager2) fixture.children.get("ContextManager")).getScenario();
        Diagram diagram = new Diagram();
        scenario.addElement(diagram);
        diagram.setRef(scenario.getModel());
        FactorImporter factors = new FactorImporter();
        ArrowImporter arrows = new ArrowImporter();
        factors.compose(fixture.children);
        factors.parametrize(new Properties());
        factors.initialize();
        arrows.compose(fixture.children);
        arrows.parametrize(new Properties());
        arrows.initialize();

        write("factors.csv", "Name;ID\nSales;f1\nCosts;f2\nPrice;f3\n");
        // The second arrow's polarity 5 lies outside -1 and 1, so Costs to Price keeps the default
        // 1, while Sales to Costs (f1 to f2) takes -1.
        write("arrows.csv", "From;To;Polarity\nf1;f2;-1\nf2;f3;5\n");
        CSVData factorFile = csv("factors.csv");
        // A null result is the success the test expects; any other value would be a message.
        assertNull(factorFile.validateConnection());
        factors.importSubsystems(factorFile.getTableContent("factors.csv", new String[] { "Name", "ID" }),
                new String[] { "FactorImporter.importtypes.FactorName", "FactorImporter.importtypes.ExternalID" });

        ImportReport report = arrows.importSubsystems(
                csv("arrows.csv").getTableContent("arrows.csv", new String[] { "From", "To", "Polarity" }),
                new String[] { "ArrowImporter.importtypes.FromExternalID", "ArrowImporter.importtypes.ToExternalID",
                        "ArrowImporter.importtypes.Polarity" });

        // Both arrow rows are reported, the one with the polarity that is not taken included.
        assertEquals(2, report.getElements().size());
        List interactions = scenario.getModel().findElementsByClass(Interaction.class);
        assertEquals(-1, between(interactions, "Sales", "Costs").getPolarity());
        assertEquals(1, between(interactions, "Costs", "Price").getPolarity());
    }

    /** Job: read a CSV file - repeated rows are kept once, and a short row gets no cells of the
     * row before it. */
    @Test
    public void readsEachDistinctRowWithItsOwnCells() throws Exception {
        // Five data rows: the three copies of a;x collapse into one, and the last row c has only a
        // Name cell, so the table holds a, b and c, with c's Kind null rather than y carried over
        // from b.
        write("rows.csv", "Name;Kind\na;x\na;x\na;x\nb;y\nc\n");
        DefaultTableModel rows = csv("rows.csv").getTableContent("rows.csv", new String[] { "Name", "Kind" });
        assertEquals(3, rows.getRowCount());
        assertEquals("b", rows.getValueAt(1, 0));
        assertEquals("y", rows.getValueAt(1, 1));
        assertEquals("c", rows.getValueAt(2, 0));
        assertNull(rows.getValueAt(2, 1));
    }
}
