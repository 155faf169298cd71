/*
 * Runs the refresh import without the GUI: a scenario from ModelFixture gets an XLS or CSV data
 * source holding the settings of a factor value import, and RefreshImportControl.runImports runs
 * that import again, reading the file as it is at that moment. The control gets stubbed SheetTool
 * and ScreenState2 and its own FactorValueImporter built from the fixture's children, and the
 * tests read the target factor's expected series afterwards.
 */
package de.fenmedor.gui.tools.importing;

import static org.junit.Assert.assertArrayEquals;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.importing.wizard.general.ImporterSettings;
import de.fenmedor.methods.importer.FactorValueImporter;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.XLSData;
import de.fenmedor.model.elems.XYSeries;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Properties;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The refresh import runs the factor value import stored in a data source again, reading the
 * file as it is now.
 */
public class RefreshImportControlTest {

    /**
     * Mapping keys that send a column into the factor's expected series instead of its input.
     */
    private static final String TIME = "FactorValueImporter.importtypes.ExpectedTime";
    private static final String VALUE = "FactorValueImporter.importtypes.ExpectedValue";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a sheet named Values with the header Time, Value and one row per pair, replacing the
     * file each time.
     */
    private void writeValues(File file, double[][] rows) throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("Values");
        HSSFRow header = sheet.createRow(0);
        header.createCell(0).setCellValue("Time");
        header.createCell(1).setCellValue("Value");
        for (int r = 0; r < rows.length; r++) {
            // Row r of the data goes to sheet row r + 1, below the header.
            HSSFRow row = sheet.createRow(r + 1);
            row.createCell(0).setCellValue(rows[r][0]);
            row.createCell(1).setCellValue(rows[r][1]);
        }
        FileOutputStream out = new FileOutputStream(file);
        wb.write(out);
        out.close();
    }

    /** The refresh import control of the scenario, with its own importer as the tool gives it. */
    private static RefreshImportControl control(final ModelFixture fixture, Scenario scenario) {
        RefreshImportControl control = new RefreshImportControl((SheetTool) ModelFixture.stub(SheetTool.class),
                new FactorValueImporter() {
                    {
                        // The instance initializer composes, parametrizes with empty properties
                        // and initializes the importer before the control gets it, the same three
                        // steps the first test takes with its own importer.
                        compose(fixture.children);
                        parametrize(new Properties());
                        initialize();
                    }
                }, (ScreenState2) ModelFixture.stub(ScreenState2.class));
        // The control runs the imports stored in this scenario's data sources.
        control.setAbstraction(scenario);
        return control;
    }

    private static double[] expected(Factor factor) {
        XYSeries series = factor.getXYSeriesWithType("expected");
        return Arrays.copyOf(series.getYValues(), series.getLength());
    }

    /** Job: a refresh import after the file changed. */
    @Test
    public void importsTheChangedFileAgain() throws Exception {
        ModelFixture fixture = new ModelFixture();
        Scenario scenario = ((ContextManager2) fixture.children.get("ContextManager")).getScenario();
        Factor stock = new Factor();
        stock.setName("Stock");
        stock.setType("level");
        scenario.getModel().addElement(stock);
        // This importer only supplies the settings object and takes the target factor; the control
        // runs its own importer.
        FactorValueImporter importer = new FactorValueImporter();
        importer.compose(fixture.children);
        importer.parametrize(new Properties());
        importer.initialize();

        File file = new File(tmp.getRoot(), "values.xls");
        writeValues(file, new double[][] { { 0, 10 }, { 1, 20 } });
        XLSData xls = new XLSData();
        scenario.addElement(xls);
        // without relative data (the default setting) the wizard stores the full path
        xls.setFilename(file.getPath());
        // the settings the series import wizard stores
        ImporterSettings settings = xls.getImporterConfiguration(importer);
        settings.setTable("Values");
        settings.setMappings(new String[] { "Time", "Value" }, new String[] { TIME, VALUE });
        // The target factor and the keep-values choice are set before the settings are stored back
        // in the data source.
        importer.setTargetFactor(stock);
        importer.setKeepValues(false);
        xls.setImporterConfiguration(settings);

        RefreshImportControl control = control(fixture, scenario);
        control.runImports();
        assertArrayEquals(new double[] { 10, 20 }, expected(stock), 0.0);

        // Three rows at times 0 to 2; the second run must give exactly 30, 40, 50, with nothing
        // left of 10 and 20.
        writeValues(file, new double[][] { { 0, 30 }, { 1, 40 }, { 2, 50 } });
        control.runImports();
        assertArrayEquals(new double[] { 30, 40, 50 }, expected(stock), 0.0);
    }

    /** Job: a refresh import of the values of several factors by external id, where a row of the
     *  first factor cannot be converted: the next factor's values come in all the same. */
    @Test
    public void importsTheNextFactorAfterABadRow() throws Exception {
        ModelFixture fixture = new ModelFixture();
        Scenario scenario = ((ContextManager2) fixture.children.get("ContextManager")).getScenario();
        Factor[] factors = new Factor[2];
        for (int i = 0; i < 2; i++) {
            factors[i] = new Factor();
            factors[i].setName("F" + i);
            factors[i].setType("level");
            factors[i].setExternalId("f" + i);
            scenario.getModel().addElement(factors[i]);
        }
        File file = new File(tmp.getRoot(), "values.csv");
        FileWriter out = new FileWriter(file);
        // The f0 row has the value x, which cannot be converted; f1 has 5 and 6 at times 0 and 1.
        out.write("ID;Time;Value\nf0;0;x\nf1;0;5\nf1;1;6\n");
        out.close();
        CSVData csv = new CSVData();
        scenario.addElement(csv);
        csv.addFile(file.getPath());
        FactorValueImporter importer = new FactorValueImporter();
        importer.compose(fixture.children);
        // This importer is only composed, enough to hand out the settings object.
        ImporterSettings settings = csv.getImporterConfiguration(importer);
        // For a CSV data source the table is the file's path.
        settings.setTable(file.getPath());
        settings.setMappings(new String[] { "ID", "Time", "Value" },
                new String[] { "FactorValueImporter.importtypes.ExternalFactorID", TIME, VALUE });
        csv.setImporterConfiguration(settings);

        control(fixture, scenario).runImports();

        // Only F1 is checked: its values arrive even though the row before them failed.
        assertArrayEquals(new double[] { 5, 6 }, expected(factors[1]), 0.0);
    }
}
