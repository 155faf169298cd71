package de.fenmedor.gui.tools.importing.wizard.series;

import static org.junit.Assert.assertArrayEquals;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.importing.wizard.general.ImporterSettings;
import de.fenmedor.methods.importer.FactorValueImporter;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.XYSeries;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The series import wizard reads the time and value columns of a data source into one series of
 * a factor.
 */
public class SeriesImportPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Job: a series import from a CSV file into the expected series of a factor. */
    @Test
    public void importsTheColumnsIntoTheSeries() throws Exception {
        // The header "Day;Amount" supplies the column names mapped to the expected time and value
        // types; the rows become x 0, 1, 2 and y 5, 7, 11.
        XYSeries series = importCsv("nounit", "level", "expected", "Day;Amount\n0;5\n1;7\n2;11\n",
                "ExpectedTime", "ExpectedValue");

        assertArrayEquals(new double[] { 5, 7, 11 }, Arrays.copyOf(series.getYValues(), series.getLength()), 0.0);
        assertArrayEquals(new double[] { 0, 1, 2 }, Arrays.copyOf(series.getXValues(), series.getLength()), 0.0);
    }

    /** Job: dependent values (x is the formula's value, no time) import under a date time unit. */
    @Test
    public void importsDependentValuesAsNumbersUnderADateUnit() throws Exception {
        // The model's unit is "days", yet x here is a plain number; 0 and 10 must come through
        // unchanged.
        XYSeries series = importCsv("days", "rate", "dependent", "In;Out\n0;100\n10;80\n",
                "DependentTime", "DependentValue");

        assertArrayEquals(new double[] { 0, 10 }, Arrays.copyOf(series.getXValues(), series.getLength()), 0.0);
        assertArrayEquals(new double[] { 100, 80 }, Arrays.copyOf(series.getYValues(), series.getLength()), 0.0);
    }

    /**
     * Imports the CSV text (a header of two columns, then rows) into the series of the given type of
     * a new factor "Stock" of the given type, the two columns mapped to the two import types, as the
     * panel does with the columns the user picked the last time.
     */
    private XYSeries importCsv(String timeUnit, String factorType, String seriesType, String text,
            String xType, String yType) throws Exception {
        ModelFixture fixture = new ModelFixture();
        Scenario scenario = ((ContextManager2) fixture.children.get("ContextManager")).getScenario();
        scenario.getModel().setTimeUnit(timeUnit);
        Factor stock = new Factor();
        stock.setName("Stock");
        stock.setType(factorType);
        scenario.getModel().addElement(stock);
        FactorValueImporter importer = new FactorValueImporter();
        importer.compose(fixture.children);
        importer.parametrize(new Properties());
        importer.initialize();

        FileWriter out = new FileWriter(new File(tmp.getRoot(), "stock.csv"));
        out.write(text);
        out.close();
        CSVData csv = new CSVData();
        scenario.addElement(csv);
        // The directory ends in a separator, and the file name below is given without a path;
        // together they locate the file written above.
        csv.setRelativeDir(tmp.getRoot().getPath() + File.separator);
        // Each file name is followed by ';'. The table is named after the file, as setTable uses
        // it.
        csv.setFilenames("stock.csv;");
        ImporterSettings settings = csv.getImporterConfiguration(importer);
        settings.setTable("stock.csv");
        // Splits the header line on ';' into the column names: the first maps to xType, the second
        // to yType. This assumes exactly two header columns.
        settings.setMappings(text.substring(0, text.indexOf('\n')).split(";"), new String[] {
                "FactorValueImporter.importtypes." + xType, "FactorValueImporter.importtypes." + yType });
        csv.setImporterConfiguration(settings);

        // The series is created on the factor before the panel gets it; the import fills this same
        // object, which is returned.
        XYSeries series = stock.generateXYSeriesByType(seriesType);
        SeriesImportPanel panel = new SeriesImportPanel(importer, csv, "Stock", series,
                (ScreenState2) ModelFixture.stub(ScreenState2.class));
        panel.loadTables();
        panel.performImport();
        return series;
    }
}
