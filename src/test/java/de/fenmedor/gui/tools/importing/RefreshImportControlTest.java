package de.fenmedor.gui.tools.importing;

import static org.junit.Assert.assertArrayEquals;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.importing.wizard.general.ImporterSettings;
import de.fenmedor.methods.importer.FactorValueImporter;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.XLSData;
import de.fenmedor.model.elems.XYSeries;

import java.io.File;
import java.io.FileOutputStream;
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
     * Import type keys for the two mappings; the sheet's "Time" and "Value" columns map onto them
     * in this order.
     */
    private static final String TIME = "FactorValueImporter.importtypes.ExpectedTime";
    private static final String VALUE = "FactorValueImporter.importtypes.ExpectedValue";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes one sheet "Values": a header row, then row r + 1 for each {time, value} pair. Each
     * call rewrites the whole file, so no rows from an earlier call remain.
     */
    private void writeValues(File file, double[][] rows) throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("Values");
        HSSFRow header = sheet.createRow(0);
        header.createCell(0).setCellValue("Time");
        header.createCell(1).setCellValue("Value");
        for (int r = 0; r < rows.length; r++) {
            HSSFRow row = sheet.createRow(r + 1);
            row.createCell(0).setCellValue(rows[r][0]);
            row.createCell(1).setCellValue(rows[r][1]);
        }
        FileOutputStream out = new FileOutputStream(file);
        wb.write(out);
        out.close();
    }

    /**
     * Copies only the first getLength() y values, so entries past the series length play no part
     * in the comparisons.
     */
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
        importer.setTargetFactor(stock);
        // The refresh below expects the series to hold only the new file's values (30, 40, 50),
        // with none of 10 and 20 kept.
        importer.setKeepValues(false);
        xls.setImporterConfiguration(settings);

        // The control gets its own importer, composed on the same fixture, so both runs depend on
        // the configuration stored in xls.
        RefreshImportControl control = new RefreshImportControl((SheetTool) ModelFixture.stub(SheetTool.class),
                new FactorValueImporter() {
                    {
                        compose(fixture.children);
                        parametrize(new Properties());
                        initialize();
                    }
                }, (ScreenState2) ModelFixture.stub(ScreenState2.class));
        control.setAbstraction(scenario);
        control.runImports();
        assertArrayEquals(new double[] { 10, 20 }, expected(stock), 0.0);

        // Three rows where there were two: the second run must read the file again and the series
        // grows to length 3.
        writeValues(file, new double[][] { { 0, 30 }, { 1, 40 }, { 2, 50 } });
        control.runImports();
        assertArrayEquals(new double[] { 30, 40, 50 }, expected(stock), 0.0);
    }
}
