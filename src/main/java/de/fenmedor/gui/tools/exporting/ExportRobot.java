/*
 * Runs a command-line batch export of models to HTML. run parses the arguments, an optional
 * configuration file, a model directory to scan and an output directory into fields. It then
 * queues the actual work on the Swing event thread. There, startUp builds the component container,
 * and exportModels opens each input file, makes sure the project has an HTML export element and
 * calls the export tool with this object as its ExportSettings. The tool then calls back
 * getParameters, getExportElements and getFileName, which read the contextManager and
 * projectFactory fields that exportModels sets before the first export.
 */
package de.fenmedor.gui.tools.exporting;

import com.dautelle.JADE;

import de.fenmedor.AbstractContainerComponent;
import de.fenmedor.AppUtils;
import de.fenmedor.IFileDialogue;
import de.fenmedor.Lifecycle;
import de.fenmedor.commandline.ArgsSource;
import de.fenmedor.commandline.CommandLineArgs;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.licence.LicenceChecker;
import de.fenmedor.methods.unit.PredefinedUnitHandler;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.InvalidXmlException;
import de.fenmedor.model.ProjectFactory;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Exchange;
import de.fenmedor.model.elems.HTMLExport;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Path;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Table;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.FileUtils2;
import de.fenmedor.util.Startup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;

/**
 * Batch exporter driven from the command line: opens each input model, ensures it has an HTML
 * export element and hands it to the export tool, supplying the output names and parameters the
 * tool asks for through ExportSettings.
 */
public class ExportRobot extends AbstractContainerComponent implements Lifecycle, ExportSettings {
    String stylesheetName;
    String modelDirectory;
    String outputDirectory;
    /**
     * Keys are export option words mapped to true; the getters only test whether a key is present,
     * so the value itself is never read.
     */
    Map exportOptions = new HashMap();
    /**
     * Collects paths from the constructor, the positional arguments, a configuration file and a
     * model directory scan, in that order; nothing removes duplicates.
     */
    List inputFiles = new ArrayList();
    Properties configProperties;
    /**
     * Null until exportModels looks it up, so the ExportSettings callbacks must not run before
     * that.
     */
    ContextManager2 contextManager;
	ProjectFactory projectFactory;
    /**
     * Set by the export tool through setSubsystem; while it is null, getParameters reports the
     * external id "default".
     */
    Subsystem subsystem;
    /**
     * When false, each model is exported next to its own input file, and outputDirectory is
     * overwritten for every model.
     */
    boolean outputDirectorySet;
    private Logger logger4 = Logger.getLogger(this.getClass().getPackage().getName());

    /**
     * Copies the entries into this object's own list, so later additions do not touch the caller's
     * list.
     */
    public ExportRobot(Properties properties, List inputFiles) {
        configProperties = properties;
        for (String path : (List<String>) inputFiles)
            this.inputFiles.add(path);
    }
    
    /**
     * A bad directory or configuration file ends the process with status 2 before any model is
     * opened. Otherwise this method returns at once, and the queued task ends the process with
     * status 0 even when single models failed.
     */
    public void run(CommandLine cmd) {
        try {
            parseCommandLine(cmd);
        } catch (IOException iOEx) {
            logger4.warning(iOEx.getMessage());
            LicenceChecker.removeInstance();
            System.exit(2);
        }
        // Startup and export run on the Swing event thread, which the look-and-feel setup, the
        // splash screen and the GUI components require.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                startUp();
                exportModels();
                LicenceChecker.removeInstance();
                System.exit(0);
            }
        });
    }
    
    /**
     * Order matters: components are composed before they are parametrized, and units and JADE are
     * loaded before initialize lets children look things up.
     */
    void startUp() {
        Startup startup = new Startup();
        startup.applyPlatformLookAndFeel();
        Startup.splash();
        compose(new HashMap());
        parametrize(configProperties);
        JADE.initialize();
        PredefinedUnitHandler.load();
        initialize();
    }
    
    /**
     * Failures are handled per file: an unreadable file, invalid XML or an I/O error logs a
     * warning and the loop goes on with the next path.
     */
    void exportModels() {
        ComponentLookup componentLookup = (ComponentLookup)
                children.get("ComponentFactory");
		projectFactory = (ProjectFactory) children.get("ProjectFactory");
        ExportTool2 exportTool = (ExportTool2) componentLookup.findTool("ExportTool");
        contextManager = (ContextManager2) children.get("ContextManager");
        for (int i=0; i<inputFiles.size(); i++) {
            String filename = (String) inputFiles.get(i);
            File file = new File(filename);
            // checkReadable receives the logger and does its own reporting; a file that fails the
            // check is skipped without a message here.
            if (FileUtils2.checkReadable(file, logger4)) {
                try {
					projectFactory.openFile(filename);
                    // A null result means creating the export element failed and was rolled back,
                    // so this model is skipped without output.
                    HTMLExport htmlExport = getOrCreateHtmlExport();
                    if (htmlExport != null) {
                        if (!outputDirectorySet)
                            outputDirectory = file.getAbsoluteFile().getParent();
                        htmlExport.setStylesheetName(stylesheetName);
                        // This object is passed as the settings, so the tool reads names and
                        // parameters from the callbacks below. A false result only means no
                        // simulation output; the remaining pages are still written and "exported"
                        // is still printed.
                        boolean b = exportTool.runSimulationExport(contextManager.getProject(),
                                htmlExport, this);
                        if (!b) {
                            logger4.warning("Model " + filename + " can not be simulated, " +
                                    "so no simulation result exported.");
                        }
                        System.out.println(filename + " exported");
                    }
                } catch (InvalidXmlException invExcEx) {
                    logger4.warning("File " + filename + " is not valid FENMEDOR model." +
                            "\nNo HTML for this model exported.");
                } catch (IOException iOEx) {
                    logger4.warning(iOEx.getMessage() + "\nNo HTML for this model exported.");
                }
            }
        }
    }

    /**
     * Both creations run inside one undo transaction. An existing Exchange or HTMLExport is
     * reused, so repeated calls add nothing. Any exception is rolled back and turned into null,
     * and the finally block ends the transaction on both paths.
     */
    HTMLExport getOrCreateHtmlExport() {
        Project project = contextManager.getProject();
        Exchange exchange = project.getExchange();
        UndoStorage undoStorage = project.getStorage();
        String opName = "newHTMLExport";
        UndoTransaction trans = undoStorage.createEdit(opName, true);
        try {
            if (exchange == null) {
                exchange = new Exchange();
                project.addElement(exchange);
            }
            HTMLExport htmlExport = exchange.getHTMLExport();
            if (htmlExport == null) {
                htmlExport = new HTMLExport();
                exchange.addElement(htmlExport);
            }
            return htmlExport;
        } catch (Exception e) {
            trans.rollback(e, opName);
            return null;
        } finally {
            trans.end();
        }
    }

    /**
     * Positional arguments of the real command line are added first; a config option then replaces
     * cmd, so every later option is read from the configuration file instead.
     */
    void parseCommandLine(CommandLine cmd) throws IOException {
        inputFiles.addAll(Arrays.asList(cmd.getArgs()));
        if (cmd.hasOption("config")) {
            String configFilename = cmd.getOptionValue("config");
            cmd = loadConfiguration(configFilename);
        }
        // Export options come from the htmlexport values, or, when that option is absent, from the
        // positional arguments; if both are empty, the default option list is used.
        String[] values = new String[0];
        if (cmd.hasOption("htmlexport")) {
            values = cmd.getOptionValues("htmlexport");
        } else
            values = cmd.getArgs();
        if (values == null || values.length == 0)
            values = ArgsSource.defaultOptions;
        // Empty strings can come from a configuration file split on single whitespace characters
        // and are dropped here.
        for (String value : values)
            if (value.length() > 0)
                exportOptions.put(value, true);
        if (cmd.hasOption("css"))
            stylesheetName = cmd.getOptionValue("css");
        // A stylesheet that was not given, or that does not exist as a file, falls back to the
        // export tool's default, so stylesheetName is never null afterwards.
        if (!fileExists(stylesheetName))
            stylesheetName = ExportTool2.defaultStylesheet;
        if (cmd.hasOption("modeldir")) {
            modelDirectory = cmd.getOptionValue("modeldir");
            File dir = new File(modelDirectory);
            if (!dir.isDirectory())
                throw new IOException(modelDirectory  + "must be a directory");
            // Only direct entries of the directory are listed, with no recursion; names ending in
            // ".xml" or one of the application's model extensions are accepted.
            for (File file : dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String file) {
                    if (file.endsWith(".xml"))
                        return true;
                    for (String ending : IFileDialogue.fenmedorExtensions) {
                        if (file.endsWith(ending))
                            return true;
                    }
                    return false;
                }
            }))
                inputFiles.add(file.getAbsolutePath());
        }
        if (cmd.hasOption("outputdir")) {
            outputDirectory = cmd.getOptionValue("outputdir");
            File dir = new File(outputDirectory);
            // mkdir creates only the last level; if it fails, the isDirectory check below throws.
            if (!dir.exists())
                dir.mkdir();
            if (!dir.isDirectory())
                throw new IOException(outputDirectory + "must be a directory.");
            if (!dir.canWrite())
                throw new IOException(outputDirectory + "can not write.");
            // Stored as an absolute path so that getOutputBasePath produces absolute output names.
            outputDirectory = dir.getAbsolutePath();
            outputDirectorySet = true;
        }
    }

    /**
     * Tokens are split on single whitespace characters, so runs of whitespace give empty tokens.
     * For example, "-css a.css  m.xml" gives "-css", "a.css", "", "m.xml". File arguments of the
     * configuration are appended to inputFiles; the parsed options are returned to replace the
     * caller's command line.
     */
    CommandLine loadConfiguration(String configFilename) throws IOException {
        File configFile = new File(configFilename);
        if (!configFile.exists())
            throw new FileNotFoundException("Wrong configuration file " + configFilename);
        if (!configFile.canRead())
            throw new IOException("Configuration file " + configFilename + "can not read");
        String content = FileUtils2.readFile(configFile, true);
        String[] items = content.split("[ \r\n\t]");
        CommandLineArgs args = new CommandLineArgs(items);
        for (String path : (List<String>) args.getFileArguments())
            inputFiles.add(path);
        return args.getCommandLine();
    }

    /**
     * Null or empty names count as missing, which makes an absent css option fall back to the
     * default stylesheet.
     */
    boolean fileExists(String filename) {
        if (filename == null || filename.length() == 0)
            return false;
        File file = new File(filename);
        if (file.exists())
            return true;
        else
            return false;
    }

    /**
     * Returns a 2 by 10 table: row 0 holds parameter names and row 1 the matching values by
     * column. For example, if getFileName(null) returns "/out/model", then filename is "model",
     * dirName is "model" plus the localized images ending, and absDirName is "/out/model" plus
     * that ending.
     */
    public String[][] getParameters(boolean createDirName) {
        // Depends on exportModels having created the Exchange and HTMLExport for the current
        // project.
        HTMLExport htmlExport = contextManager.getProject().getExchange().getHTMLExport();
        StringBuffer title = new StringBuffer();
        String[][] params = new String[2][10];
        params[0][0] = "fontType";
        params[1][0] = "Verdana";
        params[0][1] = "fontSize";
        params[1][1] = "9";
        String imagesDirEnding = I18N.get("GUI").getString("ExportControl.imagesDirEnding");
        String exportDir = getFileName(null);
        String filename = exportDir.substring(exportDir.lastIndexOf(File.separator) + 1, exportDir.length());
        params[0][2] = "dirName";
        params[1][2] = filename + imagesDirEnding;
        params[0][3] = "absDirName";
        params[1][3] = exportDir + imagesDirEnding;
        params[0][4] = "titleBackgroundColor";
        params[1][4] = "#9acd32";
        params[0][5] = "stylesheetName";
        params[1][5] = stylesheetName;
        params[0][6] = "externalId";
        if (subsystem == null)
            params[1][6] = "default";
        else
            params[1][6] = subsystem.getExternalId();
        params[0][7] = "filename";
        params[1][7] = filename;
        params[0][8] = "linklist";
        // buildLinkList also fills title as a side effect, so the link list must be computed
        // before the overview in column 9 reads it.
        params[1][8] = buildLinkList(htmlExport, title);
        params[0][9] = "simulationOverview";
        params[1][9] = title.toString().trim();
        return params;
    }

    /**
     * Collects the distinct external ids of referenced subsystems and of diagram targets in
     * reference order, then appends "true" or "false" for whether any chart is referenced, joined
     * by "#". For example, refs [Subsystem A, Diagram of A, Chart] give "A#true", and no refs give
     * "false". Each referenced input manipulator appends its overview text to title.
     */
    static String buildLinkList(HTMLExport htmlExport, StringBuffer title) {
        List gList = new ArrayList();
        Element2 chartElement = null;
        Element2 element;
        for (int i = 0; i < htmlExport.getRefs().size(); i++) {
            element = (Element2) htmlExport.getRefs().get(i);
            if (element instanceof Chart) {
                chartElement = element;
            } else if (element instanceof InputManip) {
                title.append(ExportControl.generateSimulationOverviewString(
                        (InputManip) element));
            } else if (element instanceof Subsystem) {
                String externalId = (String) element.getProperty("externalId");
                if (!gList.contains(externalId))
                    gList.add(externalId);
            } else if (element instanceof Diagram) {
                String externalId = (String) ((Diagram) element).getRef().getProperty("externalId");
                if (!gList.contains(externalId))
                    gList.add(externalId);
            }
        }
        if (chartElement != null) {
            gList.add("true");
        } else
            gList.add("false");
        StringBuffer linklist = new StringBuffer();
        for (int i = 0; i < gList.size(); i++) {
            linklist.append((String) gList.get(i));
            if (i < gList.size() - 1)
                linklist.append("#");
        }
        return linklist.toString();
    }

    /**
     * Builds the ordered list of elements to export, one group per option present in
     * exportOptions.
     */
    public List getExportElements() {
        Project project = contextManager.getProject();
        List elements = new ArrayList();
        if (exportOptions.containsKey("description"))
            elements.add(project.getDescription());
        if (exportOptions.containsKey("system_overview"))
            elements.add(project.getScenarios().getDefaultScenario());
        HTMLExport htmlExport = project.getExchange().getHTMLExport();
        List diagrams = project.findElementsByClass(Diagram.class);
        for (int i = 0; i < diagrams.size(); i++) {
            Diagram diagram = (Diagram) diagrams.get(i);
            Element2 e = diagram.getRef();
            if (e instanceof Subsystem) {
                Subsystem s = (Subsystem) e;
                if (exportOptions.containsKey("subsystem_diagram"))
                    elements.add(diagram);
                // a subsystem's table and matrix once, as the export dialog offers them
                if (elements.contains(s))
                    continue;
                if (exportOptions.containsKey("subsystem_table"))
                    elements.add(s);
                if (exportOptions.containsKey("subsystem_matrix")) {
                    // A matrix is requested as the HTML export element followed by its subsystem,
                    // so these two entries stay adjacent and in this order.
                    elements.add(htmlExport);
                    elements.add(s);
                }
            }
        }
        List cockpits = project.findElementsByClass(SimCockpit.class);
        for (int i = 0; i < cockpits.size(); i++) {
            SimCockpit cockpit = (SimCockpit) cockpits.get(i);
            if (exportOptions.containsKey("simulation_diagram")) {
                List charts = cockpit.findElementsByClass(Chart.class);
                for (int j = 0; j < charts.size(); j++) {
                    elements.add((Chart) charts.get(j));
                }
            }
            if (exportOptions.containsKey("simulation_overview")) {
                List sliders = cockpit.findElementsByClassAndProperty(InputManip.class,
                        "type", "sliderType", 2);
                for (int j = 0; j < sliders.size(); j++) {
                    elements.add((InputManip) sliders.get(j));
                }
            }
            if (exportOptions.containsKey("simulation_table")) {
                List tables = cockpit.findElementsByClass(Table.class);
                for (int j = 0; j < tables.size(); j++) {
                    elements.add((Table) tables.get(j));
                }
            }
        }
        // Paths are collected from the whole project, not from cockpits.
        if (exportOptions.containsKey("loop")) {
            List pathes = project.findElementsByClass(Path.class);
            for (int j = 0; j < pathes.size(); j++) {
                elements.add((Path) pathes.get(j));
            }
        }
        return elements;
    }

    /**
     * Fixed answers: the robot only ever asks for HTML, never PDF, CSV or PostScript.
     */
    public boolean isPDFChecked() {
        return false;
    }

    public boolean isHTMLChecked() {
        return true;
    }

    public boolean isCsvChecked() {
        return false;
    }

    public boolean isPSChecked() {
        return false;
    }

    /**
     * The robot has no stored dialog setting to offer, so it returns null.
     */
    public String[] getSetting() {
        return null;
    }

    public void setSubsystem(Subsystem subsystem) {
        this.subsystem = subsystem;
    }

    /**
     * Cuts the value at its last dot and puts it in the output directory. For example, "model.xml"
     * with output directory "/out" gives "/out/model", and "m.v2.xml" gives "/out/m.v2".
     */
    private String getOutputBasePath() {
        String file = projectFactory.getDirectory();
        int i = file.lastIndexOf('.');
        if (i >= 0)
            file = file.substring(0, i);
        return outputDirectory + File.separator + file;
    }

    /**
     * Transliterates umlauts in the suffix and in the last path segment only, so directory names
     * stay as they are. A trailing ".htm" or ".html" is replaced by the suffix, ".pdf" and ".ps"
     * are removed without adding it, and any other name gets the suffix appended. For example,
     * "/out/model" with ".html" gives "/out/model.html", and "/out/page.htm" with null gives
     * "/out/page".
     */
    public String getFileName(String suffix) {
        if (suffix != null)
            suffix = AppUtils.transliterateUmlauts(suffix);
        String basePath = getOutputBasePath();
        int i = basePath.lastIndexOf(File.separator);
        if (i >= 0) {
            String umlautSubstitute = AppUtils.transliterateUmlauts(basePath.substring(i, basePath.length()));
            basePath = basePath.substring(0, i) + umlautSubstitute;
        }
        String lower = basePath.toLowerCase();
        if (lower.endsWith(".htm")) {
            if (suffix == null)
                basePath = basePath.substring(0, basePath.length() - 4);
            else
                basePath = basePath.substring(0, basePath.length() - 4) + suffix;
        } else if (lower.endsWith(".html")) {
            if (suffix == null)
                basePath = basePath.substring(0, basePath.length() - 5);
            else
                basePath = basePath.substring(0, basePath.length() - 5) + suffix;
        } else if (lower.endsWith(".pdf")) {
            basePath = basePath.substring(0, basePath.length() - 4);
        } else if (lower.endsWith(".ps")) {
            basePath = basePath.substring(0, basePath.length() - 3);
        } else
            if (suffix != null) {
                basePath = basePath + suffix;
            }
        return basePath;
    }


    /**
     * Always reports quiet mode for this unattended batch run.
     */
    public boolean isQuiet() {
        return true;
    }
}
