/*
 * Checks the HTML export in three ways. The GUI bundle's XSLT templates run directly over a SAX
 * source that ModelElementWriter builds from a fixture project. The program runs in a separate JVM
 * with -htmlexport, and the written files are read back. The running program's Export dialog is
 * driven with its whole chooser tree ticked. The assertions look for fragments of the written HTML
 * and check that linked files exist.
 */
package de.fenmedor.gui.tools.exporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.trees.ChooserTree;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.HTMLExport;
import de.fenmedor.model.elems.Problem;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Subsystem;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * The HTML export writes the project through ModelElementWriter into the templates the GUI
 * bundle names, as ExportTool does.
 */
public class HtmlExportTemplateTest {

    /**
     * A new temporary folder for each test, deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The template path is a fixed prefix plus the bundle value for the key. parameters holds two
     * parallel rows, names in [0] and values in [1], paired by index, so the value row must be at
     * least as long as the name row. ModelElementWriter serves as the SAXSource's XMLReader, which
     * supplies the document itself, so the InputSource stays empty.
     */
    private static String transform(Project project, String templateKey, String[][] parameters) throws Exception {
        InputStream template = ResourceLoader.getResourceStream("de/fenmedor/resources"
                + I18N.get("GUI").getString(templateKey));
        // A template missing from the resources fails here, with the key as the message.
        assertNotNull(templateKey, template);
        Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(template));
        for (int i = 0; i < parameters[0].length; i++) {
            transformer.setParameter(parameters[0][i], parameters[1][i]);
        }
        StringWriter html = new StringWriter();
        transformer.transform(new SAXSource(new ModelElementWriter(project, true), new InputSource()),
                new StreamResult(html));
        return html.toString();
    }

    /**
     * Job: HTML export of a project (main page, subsystem page, simulation results page) shows the
     * elements chosen: the problem description, and the images the export names after each
     * element's place in the refs of the HTML export (system overview 1, matrix 4, chart 5).
     */
    @Test
    public void writesTheProjectAndSubsystemPages() throws Exception {
        ModelFixture fixture = new ModelFixture();
        // The fixture's context manager is taken from its children map under the key
        // ContextManager.
        ContextManager2 context = (ContextManager2) fixture.children.get("ContextManager");
        Project project = context.getProject();
        project.setName("Town");
        ((Problem) project.getDescription().getElementsByClass(Problem.class).get(0)).setName("Too few houses");
        Scenario scenario = context.getScenario();
        Subsystem model = scenario.getModel();
        model.setExternalId("m1");
        Factor people = new Factor();
        model.addElement(people);
        people.setName("People");
        people.setType("level");
        Chart chart = new Chart();
        ((SimCockpit) scenario.getSimcockpits().get(0)).addElement(chart);
        HTMLExport export = new HTMLExport();
        project.getExchange().addElement(export);
        // The expected images 1.jpg, 4.jpg and 5.jpg match the zero-based positions of the
        // scenario, the model and the chart in this list, so reordering the refs changes the image
        // names.
        export.setRefs(new ArrayList(Arrays.asList(project.getDescription(), scenario,
                EditingUtilities.findDiagram(model), export, model, chart)));
        // Names and values pair by position: filename town, dirName town_images, and so on. The
        // simulationOverview value must come out as the list item asserted on the results page.
        String[][] parameters = { { "filename", "dirName", "linklist", "externalId", "simulationOverview" },
                { "town", "town_images", "m1#true", "m1", "People (Level)]20.0[" } };

        String page = transform(project, "ExportTool.HTMLTemplate", parameters);
        assertTrue(page, page.contains("<h1>Town</h1>"));
        assertTrue(page, page.contains("<p>Too few houses</p>"));
        assertTrue(page, page.contains("src=\"town_images/1.jpg\""));
        assertTrue(page, page.contains("href=\"town_images/town_m1.htm\""));
        assertTrue(page, page.contains("People"));

        // The same project and parameters go through the subsystem template and then the
        // simulation results template.
        String subsystemPage = transform(project, "ExportTool.HTMLSubsystemTemplate", parameters);
        assertTrue(subsystemPage, subsystemPage.contains("src=\"m1.jpg\""));
        assertTrue(subsystemPage, subsystemPage.contains("src=\"4.jpg\""));
        assertTrue(subsystemPage, subsystemPage.contains("People"));

        String resultsPage = transform(project, "ExportTool.HTMLSimresultTemplate", parameters);
        assertTrue(resultsPage, resultsPage.contains("<li>People (Level): 20.0</li>"));
        assertTrue(resultsPage, resultsPage.contains("src=\"5.jpg\""));
    }

    /**
     * Job: the -htmlexport run of a project whose cockpit holds an ordinary table writes that table with its values,
     * and the subsystem page (of a subsystem with two diagrams) links a matrix image and a stylesheet that exist.
     */
    @Test(timeout = 240000)
    public void exportsTheOrdinaryTableOfTheCockpit() throws Exception {
        File dir = folder.getRoot();
        File model = new File(dir, "town_table.xml");
        try (InputStream in = getClass().getResourceAsStream("town_table.xml")) {
            Files.copy(in, model.toPath());
        }
        // The child JVM uses the same java.home and classpath, and its user.home points at the
        // temporary folder. Its combined output goes to log.txt in that folder.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), "de.fenmedor.Main",
                model.getPath(), "-htmlexport", "simulation_table", "subsystem_table", "subsystem_matrix", "-outputdir", dir.getPath())
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "log.txt")).start();
        // Blocks until the child exits, bounded only by the test's 240 s timeout. The child must
        // exit with 0.
        assertEquals(0, p.waitFor());
        String page = new String(Files.readAllBytes(new File(dir, "town_table_images/town_table_simtable.htm").toPath()), "UTF-8");
        assertTrue(page, page.contains(I18N.get("GUI").getString("ExportTool.simtable") + " \"Population\""));
        assertTrue(page, page.contains("<span class=\"style1\">100</span>"));
        File subsystemPage = new File(dir, "town_table_images/town_table_e1.htm");
        String links = new String(Files.readAllBytes(subsystemPage.toPath()), "UTF-8");
        assertTrue(links, links.contains(".jpg\"") && links.contains("stylesheet"));
        // Every src or href on the subsystem page is resolved against that page's own location and
        // must exist as a file.
        for (Matcher m = Pattern.compile("(?:src|href)=\"([^\"]+)\"").matcher(links); m.find();)
            assertTrue(m.group(1), new File(subsystemPage.toURI().resolve(m.group(1))).exists());
    }

    /**
     * Job: Export... with the whole tree ticked, in a project whose simulation folders are empty,
     * writes the project page and the diagram page (an empty folder is no element to export).
     */
    @Test(timeout = 240000)
    public void theWholeTreeTickedExportsWhatTheProjectHolds() throws Exception {
        RunningProgram.start();
        // Queued with invokeLater because the export dialog may block the thread that opens it.
        // waitForDialog then finds it.
        SwingUtilities.invokeLater(() -> RunningProgram.actions.getAction("ExportTool.open").actionPerformed(null));
        JDialog dialog = RunningProgram.waitForDialog();
        File page = new File(folder.getRoot(), "whole.htm");
        SwingUtilities.invokeAndWait(() -> {
            ((ChooserTree) RunningProgram.findOf(dialog, ChooserTree.class)).setAllSelected(true);
            // as the file chooser of Browse... leaves it
            JComboBox file = (JComboBox) RunningProgram.findOf(dialog, JComboBox.class);
            // The combo box is made editable only long enough to set a path that is not among its
            // items, then made read-only again.
            file.setEditable(true);
            file.setSelectedItem(page.getPath());
            file.setEditable(false);
        });
        RunningProgram.pressButton(dialog, "OK");
        // The subsystem page is named after the model's external id, so the expected file name is
        // built from it.
        String id = RunningProgram.contextManager.getScenario().getModel().getExternalId();
        File subsystemPage = new File(folder.getRoot(), "whole_images/whole_" + id + ".htm");
        // Polls for at most 100 × 100 ms = 10 s, since the pages can be written after OK has been
        // pressed.
        for (int i = 0; i < 100 && !subsystemPage.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(subsystemPage.exists());
        String main = new String(Files.readAllBytes(page.toPath()), "UTF-8");
        assertTrue(main, main.contains("href=\"whole_images/whole_" + id + ".htm\""));
    }
}
