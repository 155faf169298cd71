/*
 * Drives the CSV, XLS and SQL import wizards of the running program from the test thread and then
 * reads the factors' input series back from the scenario's model. Each test opens a wizard through
 * its registered action, finds dialogs and components by walking the open windows, clicks buttons
 * on the event thread and waits with RunningProgram.idle before looking again. A wizard run goes
 * open, choose files, Next through the steps, importRows to map columns and press Import, then
 * Finish. The program starts once for the class, so the factors and data sources of one test stay
 * in the scenario for the next, and each test uses its own factor names and external ids.
 */
package de.fenmedor.gui.tools.importing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.gui.tools.importing.wizard.general.ImportPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.XYSeries;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CSV, XLS and SQL import wizards of the running program, run to the end on files a user
 * writes, and the refresh import on what they imported. The import menu is a demo limit; the
 * tries begin just behind it, at the GeneralImportTool actions.
 */
public class ImportWizardTest {

    /**
     * The three factor value import keys, in the order importValues passes its id, time and value
     * columns; importRows looks each one up in the Model bundle to get the text the mapping cell
     * offers.
     */
    private static final String[] VALUES = { "FactorValueImporter.importtypes.ExternalFactorID",
            "FactorValueImporter.importtypes.InputTime", "FactorValueImporter.importtypes.InputValue" };

    /**
     * A new folder for each test, so the same file names can be reused; refreshImport rewrites
     * stock.csv in place inside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the whole class, so every test works in the same scenario.
        RunningProgram.start();
    }

    /**
     * Creates or replaces the file with the text, in the platform's default charset, and returns
     * it for the wizard's file chooser.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }

    /** An input factor with an external id, as the factor import makes it. */
    private static void factor(final String name, final String id) throws Exception {
        // The factor is added on the event thread, and the call waits, so it is in the model
        // before a wizard looks it up by its external id.
        SwingUtilities.invokeAndWait(() -> {
            Factor f = new Factor();
            f.setName(name);
            f.setType("auxiliary");
            f.setExternalId(id);
            RunningProgram.contextManager.getScenario().getModel().addElement(f);
        });
    }

    /**
     * Takes the first factor found with the name; get(0) throws if there is none. Only the first
     * getLength() y values are copied, so the result has exactly the series' length.
     */
    private static double[] inputs(String name) {
        List found = RunningProgram.contextManager.getScenario().getModel()
            .findElementsByClassAndProperty(Factor.class, "name", name, 2);
        XYSeries series = ((Factor) found.get(0)).getXYSeriesWithType("input");
        return Arrays.copyOf(series.getYValues(), series.getLength());
    }

    /**
     * Depth-first search that checks the component itself before its children and returns the
     * first match that is showing and of the type. The cast to AbstractButton happens only when
     * text is given, so a text must only be passed with a button type.
     */
    private static Component showing(Component c, Class type, String text) {
        if (c.isShowing() && type.isInstance(c)
                && (text == null || text.equals(((AbstractButton) c).getText()))) {
            return c;
        }
        if (c instanceof Container) {
            for (Component part : ((Container) c).getComponents()) {
                Component found = showing(part, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The open dialog showing a component of the type (the newest if several). */
    private static JDialog dialogWith(Class type) throws Exception {
        return dialogWith(type, null);
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), and scans the windows from the end
     * of Window.getWindows to its start; after the last try it fails with the type's name.
     */
    private static JDialog dialogWith(Class type, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            Window[] windows = Window.getWindows();
            for (int w = windows.length - 1; w >= 0; w--) {
                if (windows[w] instanceof JDialog && showing(windows[w], type, text) != null) {
                    return (JDialog) windows[w];
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with " + type.getSimpleName());
    }

    private static void press(Container c, String text) throws Exception {
        // The button text doubles as the assertion message, so a missing button shows which one.
        final AbstractButton b = (AbstractButton) showing(c, AbstractButton.class, text);
        assertNotNull(text, b);
        // The click runs later on the event thread, so a click that opens a modal dialog does not
        // block the test thread; idle then lets its effects settle.
        SwingUtilities.invokeLater(() -> b.doClick());
        RunningProgram.idle();
    }

    private static JDialog open(final String action) throws Exception {
        // invokeLater for the same reason as in press: the action may open the modal wizard. The
        // wizard is recognised by a showing component of ImportPanel's superclass.
        SwingUtilities.invokeLater(() -> RunningProgram.actions.getAction(action).actionPerformed(null));
        return dialogWith(ImportPanel.class.getSuperclass());
    }

    /** Adds the file through the wizard's file chooser. */
    private static void choose(JDialog wizard, String button, final File file) throws Exception {
        press(wizard, button);
        // The chooser is a separate dialog opened by the button; it is found as the newest dialog
        // that shows a JFileChooser.
        final JFileChooser chooser = (JFileChooser) showing(dialogWith(JFileChooser.class), JFileChooser.class, null);
        // Setting the file and approving happen on the event thread, as a user's choice would.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        RunningProgram.idle();
    }

    /**
     * On the import step shown: picks the table, maps each key to a column as a user does in the
     * cells, presses Import and gives back the report.
     */
    private static String importRows(JDialog wizard, final String table, final String[] keys, final String[] columns)
            throws Exception {
        // The first showing ImportPanel, its first JTable (the key-to-column mapping) and its
        // first JComboBox (the table: the file path for CSV, the sheet for XLS, the table name for
        // SQL) are the parts used.
        final ImportPanel panel = (ImportPanel) showing(wizard, ImportPanel.class, null);
        final JTable mapping = (JTable) showing(panel, JTable.class, null);
        SwingUtilities.invokeAndWait(() -> ((JComboBox) showing(panel, JComboBox.class, null)).setSelectedItem(table));
        // Adds mapping rows until there is one for each key; rows already there are reused.
        while (mapping.getRowCount() < keys.length) {
            press(panel, I18N.get("GUI").getString("ImportPanel.button.addAttributes"));
        }
        // Column 0 takes the key, column 1 the source column. Each editCellAt ends the edit in
        // progress, so the selection made in the previous cell is committed to the table.
        SwingUtilities.invokeAndWait(() -> {
            for (int r = 0; r < keys.length; r++) {
                mapping.editCellAt(r, 0);
                ((JComboBox) mapping.getEditorComponent()).setSelectedItem(I18N.get("Model").getString(keys[r]));
                mapping.editCellAt(r, 1);
                ((JComboBox) mapping.getEditorComponent()).setSelectedItem(columns[r]);
            }
        });
        press(panel, I18N.get("GUI").getString("ImportPanel.button.doImport"));
        // The import reports its result in a dialog with a text area; its text is read before OK
        // closes it.
        JDialog report = dialogWith(JTextArea.class);
        String text = ((JTextArea) showing(report, JTextArea.class, null)).getText();
        press(report, "OK");
        return text;
    }

    /** Goes on to the factor value step (the last) and imports the values of the table. */
    private static String importValues(JDialog wizard, String table, String id, String time, String value,
            boolean overwrite) throws Exception {
        // Four Next presses lead from the page shown to the factor value step.
        for (int i = 0; i < 4; i++) {
            press(wizard, I18N.get("GUI").getString("Wizard.next"));
        }
        if (overwrite) {
            // Pressing the add-or-overwrite option selects overwrite for this import.
            press(wizard, I18N.get("GUI").getString("FactorValueImportPanel.label.addOrOverWrite"));
        }
        return importRows(wizard, table, VALUES, new String[] { id, time, value });
    }

    /** Job: the CSV wizard imports factors from one file and their values from another. */
    @Test
    public void csvWizard() throws Exception {
        // Semicolon-separated files: s1 (Sales) has the values 10, 12, 15, 19, 24 at times 0 to 4,
        // and s2 (Costs) 5 to 9.
        File factors = write("factors.csv", "Name;ID;Type\nSales;s1;auxiliary\nCosts;s2;auxiliary\n");
        File values = write("values.csv", "ID;Time;Value\ns1;0;10\ns1;1;12\ns1;2;15\ns1;3;19\ns1;4;24\n"
                + "s2;0;5\ns2;1;6\ns2;2;7\ns2;3;8\ns2;4;9\n");
        JDialog wizard = open("GeneralImportTool.openNewCSV");
        choose(wizard, I18N.get("GUI").getString("CSVStartPanel.button.add"), factors);
        choose(wizard, I18N.get("GUI").getString("CSVStartPanel.button.add"), values);
        // Two Next presses lead from the start page to the import step, where the factors are
        // imported first.
        press(wizard, I18N.get("GUI").getString("Wizard.next"));
        press(wizard, I18N.get("GUI").getString("Wizard.next"));
        importRows(wizard, factors.getPath(), new String[] { "FactorImporter.importtypes.FactorName",
            "FactorImporter.importtypes.ExternalID", "FactorImporter.importtypes.FactorType" },
            new String[] { "Name", "ID", "Type" });
        // Two more Next presses lead on to the factor value step for the second file.
        press(wizard, I18N.get("GUI").getString("Wizard.next"));
        press(wizard, I18N.get("GUI").getString("Wizard.next"));
        importRows(wizard, values.getPath(), VALUES, new String[] { "ID", "Time", "Value" });
        press(wizard, I18N.get("GUI").getString("Wizard.finish"));

        assertArrayEquals(new double[] { 10, 12, 15, 19, 24 }, inputs("Sales"), 0.0);
        assertArrayEquals(new double[] { 5, 6, 7, 8, 9 }, inputs("Costs"), 0.0);
    }

    /** Job: Imports > an earlier CSV import, whose file has other delimiters than the first ones
     *  offered: the wizard shows the delimiters the import reads with. */
    @Test
    public void csvWizardShowsTheDelimitersOfAnEarlierImport() throws Exception {
        // A CSV data source stored in the scenario's exchange with comma and quote, which is not
        // what a new wizard offers first.
        final File values = write("comma.csv", "ID,Time,Value\n");
        final CSVData data = new CSVData();
        SwingUtilities.invokeAndWait(() -> {
            RunningProgram.contextManager.getScenario().getExchange().addElement(data);
            data.addFile(values.getPath());
            data.setSeparatorname(",");
            data.setDeliminatorname("\"");
        });
        // The open action gets the stored data source as its argument, so the wizard starts from
        // that earlier import.
        SwingUtilities.invokeLater(() -> RunningProgram.actions.getAction("GeneralImportTool.open")
            .withArguments(new Object[] { data }).actionPerformed(null));
        JDialog wizard = dialogWith(ImportPanel.class.getSuperclass());
        List<Component> boxes = new ArrayList<>();
        collect(wizard, JComboBox.class, boxes);
        // The first two combo boxes in the order collect finds them hold the separator and the
        // delimiter.
        Object[] shown = { ((JComboBox) boxes.get(0)).getSelectedItem(), ((JComboBox) boxes.get(1)).getSelectedItem() };
        // Cancel comes before the assertion, so the wizard is closed even when the assertion
        // fails.
        press(wizard, I18N.get("GUI").getString("Wizard.cancel"));

        assertArrayEquals(new Object[] { ",", "\"" }, shown);
    }

    /** Job: the XLS wizard imports the values of a sheet. */
    @Test
    public void xlsWizard() throws Exception {
        factor("Rain", "x1");
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("Weather");
        String[] head = { "ID", "Time", "Value" };
        // The header row is created for column 0 and fetched again for columns 1 and 2.
        for (int c = 0; c < 3; c++) {
            (c == 0 ? sheet.createRow(0) : sheet.getRow(0)).createCell(c).setCellValue(head[c]);
        }
        // Rows 1 to 5: id x1, time r - 1 (0 to 4), value r * 3 (3 to 15).
        for (int r = 1; r <= 5; r++) {
            sheet.createRow(r).createCell(0).setCellValue("x1");
            sheet.getRow(r).createCell(1).setCellValue(r - 1);
            sheet.getRow(r).createCell(2).setCellValue(r * 3);
        }
        File file = new File(tmp.getRoot(), "weather.xls");
        FileOutputStream out = new FileOutputStream(file);
        wb.write(out);
        out.close();
        JDialog wizard = open("GeneralImportTool.openNewXLS");
        choose(wizard, I18N.get("GUI").getString("XLSStartPanel.button.open"), file);
        importValues(wizard, "Weather", "ID", "Time", "Value", false);
        press(wizard, I18N.get("GUI").getString("Wizard.finish"));

        assertArrayEquals(new double[] { 3, 6, 9, 12, 15 }, inputs("Rain"), 0.0);
    }

    /** Job: the SQL wizard imports the values of a table of an H2 database; a value that is no
     * number is reported with the importer's message; Overwrite drops the values the factor had,
     * whatever wizards ran before. */
    @Test
    public void sqlWizard() throws Exception {
        factor("Visitors", "v1");
        // Visitors already holds 99 at time 9 before the import, the value Overwrite must drop.
        SwingUtilities.invokeAndWait(() -> ((Factor) RunningProgram.contextManager.getScenario().getModel()
            .findElementsByClassAndProperty(Factor.class, "name", "Visitors", 2).get(0))
            .generateXYSeriesByType("input").addValues(new double[] { 9 }, new double[] { 99 }));
        String url = "jdbc:h2:file:" + new File(tmp.getRoot(), "shop").getPath();
        Connection db = DriverManager.getConnection(url, "sa", "");
        // All columns are text; the first row's value x cannot be converted, and only 40 and 42
        // are numbers.
        db.createStatement().execute("CREATE TABLE COUNTS (ID VARCHAR(9), T VARCHAR(9), N VARCHAR(9))");
        db.createStatement().execute("INSERT INTO COUNTS VALUES ('v1','0','x'), ('v1','1','40'), ('v1','2','42')");
        db.close();
        JDialog wizard = open("GeneralImportTool.openNewSQL");
        // Driver, URL, user and password, in the order of the wizard's first four text fields;
        // postActionEvent fires each field's action listeners as Enter does.
        final String[] fields = { "org.h2.Driver", url, "sa", "" };
        final List<Component> found = new ArrayList<>();
        collect(wizard, JTextField.class, found);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < fields.length; i++) {
                ((JTextField) found.get(i)).setText(fields[i]);
                ((JTextField) found.get(i)).postActionEvent();
            }
        });
        String report = importValues(wizard, "COUNTS", "ID", "T", "N", true);
        press(wizard, I18N.get("GUI").getString("Wizard.finish"));

        // The report must carry the importer's message for the row at time 0 with the value x.
        assertTrue(report, report.contains(I18N.get("Model").getString(
            "FactorValueImporter.conclusion.unable_to_convert_the_values_{0}_or_{1}", "0", "x")));
        double[] visitors = inputs("Visitors");
        Arrays.sort(visitors);
        // Sorted, the values end with 40 and 42 only if 99 is gone: had it stayed, the last two
        // would be 42 and 99.
        assertArrayEquals(new double[] { 40, 42 }, Arrays.copyOfRange(visitors, visitors.length - 2, visitors.length), 0.0);

        // the wizard closed the database; the refresh import reads the table again
        db = DriverManager.getConnection(url, "sa", "");
        // The row at time 2 becomes 50, which the refresh import must read as the last value.
        db.createStatement().execute("UPDATE COUNTS SET N = '50' WHERE T = '2'");
        db.close();
        refresh();
        visitors = inputs("Visitors");
        assertEquals(50, visitors[visitors.length - 1], 0.0);
    }

    /**
     * Parent before children, appending every showing instance, so callers can rely on the index
     * of a component in this order.
     */
    private static void collect(Component c, Class type, List<Component> found) {
        if (c.isShowing() && type.isInstance(c)) {
            found.add(c);
        }
        for (Component part : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            collect(part, type, found);
        }
    }

    /** Job: after the CSV file changed, File > Refresh import reads it again into the factor. */
    @Test
    public void refreshImport() throws Exception {
        factor("Stock", "k1");
        // k1 has 1 at time 0 and 2 at time 1.
        File values = write("stock.csv", "ID;Time;Value\nk1;0;1\nk1;1;2\n");
        JDialog wizard = open("GeneralImportTool.openNewCSV");
        choose(wizard, I18N.get("GUI").getString("CSVStartPanel.button.add"), values);
        // For a CSV import the table to pick is the file's path.
        importValues(wizard, values.getPath(), "ID", "Time", "Value", false);
        press(wizard, I18N.get("GUI").getString("Wizard.finish"));
        assertArrayEquals(new double[] { 1, 2 }, inputs("Stock"), 0.0);

        // The file now has three rows at the same times and one more; the refresh must give
        // exactly 7, 8, 9.
        write("stock.csv", "ID;Time;Value\nk1;0;7\nk1;1;8\nk1;2;9\n");
        refresh();

        assertArrayEquals(new double[] { 7, 8, 9 }, inputs("Stock"), 0.0);
    }

    /** File > Refresh import, Refresh imports, Yes. */
    private static void refresh() throws Exception {
        // The search starts at the newest window and goes down to the first that shows the refresh
        // button.
        RunningProgram.click("RefreshImportTool.open");
        String refresh = I18N.get("GUI").getString("RefreshImportControl.button.invoke_refresh");
        Window[] windows = Window.getWindows();
        int w = windows.length - 1;
        while (showing(windows[w], AbstractButton.class, refresh) == null) {
            w--;
        }
        press(windows[w], refresh);
        // The refresh asks for confirmation in its own dialog; after Yes, OK closes the refresh
        // window.
        press(dialogWith(AbstractButton.class, "Yes"), "Yes");
        press(windows[w], "OK");
    }
}
