/*
 * Writes a one-sheet Excel workbook with Apache POI before each test and reads it back through
 * XLSData, whose table model goes to FactorImporter. The fields are set in setUp, so every test
 * starts with a new scenario, importer and workbook in its own temporary folder. The tests cover a
 * full import of name, type and initial value, a mapping refused for lacking the name column, a
 * column the sheet does not have, and a workbook file that is not there.
 */
package de.fenmedor.methods.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.XLSData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Factors come from an Excel workbook: XLSData reads the sheet, FactorImporter puts the rows
 * into the current scenario as the factor import wizard does.
 */
public class XlsImportTest {

    /**
     * Import type keys; they serve both as the column mapping passed to importSubsystems and as
     * keys into the Model bundle for the expected message.
     */
    private static final String NAME = "FactorImporter.importtypes.FactorName";
    private static final String TYPE = "FactorImporter.importtypes.FactorType";
    private static final String INITIAL = "FactorImporter.importtypes.InitialValue";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Scenario scenario;
    private FactorImporter importer;
    private XLSData xls;

    @Before
    public void setUp() throws Exception {
        ModelFixture fixture = new ModelFixture();
        scenario = ((ContextManager2) fixture.children.get("ContextManager")).getScenario();
        Diagram diagram = new Diagram();
        scenario.addElement(diagram);
        diagram.setRef(scenario.getModel());
        importer = new FactorImporter();
        importer.compose(fixture.children);
        importer.parametrize(new Properties());
        importer.initialize();

        // HSSF writes the binary .xls format, matching the file name XLSData is given.
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("Factors");
        String[][] cells = { { "Name", "Kind", "Start" }, { "Sales", "level", "100" }, { "Costs", "auxiliary", "" } };
        for (int r = 0; r < cells.length; r++) {
            HSSFRow row = sheet.createRow(r);
            for (int c = 0; c < cells[r].length; c++) {
                // In data rows the Start column is written as a numeric cell when it has text, so
                // Sales gets 100.0; the header row and the empty Start of Costs stay string cells,
                // the latter holding an empty string.
                if (r > 0 && c == 2 && cells[r][c].length() > 0) {
                    row.createCell(c).setCellValue(Double.parseDouble(cells[r][c]));
                } else {
                    row.createCell(c).setCellValue(cells[r][c]);
                }
            }
        }
        // The stream is closed right after writing so the workbook is complete on disk before
        // XLSData opens it.
        FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "factors.xls"));
        wb.write(out);
        out.close();

        xls = new XLSData();
        xls.setRelativeDir(tmp.getRoot().getPath() + File.separator);
        xls.setFilename("factors.xls");
    }

    /**
     * Finds a factor in the model by name, returning null when there is none.
     */
    private Factor factor(String name) {
        List factors = scenario.getModel().findElementsByClass(Factor.class);
        for (int i = 0; i < factors.size(); i++) {
            if (name.equals(((Factor) factors.get(i)).getName())) {
                return (Factor) factors.get(i);
            }
        }
        return null;
    }

    /** Job: import factors from an XLS file. */
    @Test
    public void importsTheFactorsOfASheet() {
        assertNull(xls.validateConnection());
        // The sheet name Factors serves as the table name for getTableContent.
        assertEquals("Factors", xls.getTables()[0]);
        DefaultTableModel table = xls.getTableContent("Factors", new String[] { "Name", "Kind", "Start" });

        ImportReport report = importer.importSubsystems(table, new String[] { NAME, TYPE, INITIAL });

        assertEquals(2, report.getElements().size());
        Factor sales = factor("Sales");
        assertNotNull(sales);
        assertEquals("level", sales.getType());
        // The numeric cell 100 becomes the initial value 100.0, compared with zero tolerance.
        assertEquals(100.0, sales.getInitialValue(), 0.0);
        // Costs is imported even though its Start cell is empty.
        assertNotNull(factor("Costs"));
    }

    /** A mapping without the factor name column is refused with the importer's message. */
    @Test
    public void refusesColumnsWithoutAName() {
        // Only Kind is read, so the mapping lacks the FactorName type.
        DefaultTableModel table = xls.getTableContent("Factors", new String[] { "Kind" });

        ImportReport report = importer.importSubsystems(table, new String[] { TYPE });

        assertTrue(report.getElements().isEmpty());
        // The first report line is the Model bundle's haveToAppear text with the translated name
        // of the FactorName type filled into its {0}.
        assertEquals(I18N.get("Model").getString("IImporter.validation.{0}haveToAppear",
                new Object[] { I18N.get("Model").getString(NAME) }), report.getLines()[0]);
    }

    /** A column the sheet does not have gives no table. */
    @Test
    public void unknownColumnGivesNoTable() {
        // Colour is not a header of the sheet, so no table model is built and the result is null.
        assertNull(xls.getTableContent("Factors", new String[] { "Name", "Colour" }));
    }

    /** A missing workbook is reported with the program's message. */
    @Test
    public void reportsAMissingFile() {
        xls.setFilename("missing.xls");
        // With the file missing, validateConnection returns the Errors message and getTables gives
        // null, not an empty array.
        assertEquals(I18N.get("Errors").getString("XLSData.cannot_open_file"), xls.validateConnection());
        assertNull(xls.getTables());
    }
}
