/*
 * Starts the application. main parses the command line, loads settings, configures logging from
 * the "main" bundle, checks the licence and then follows exactly one branch by option: import an
 * intermediate file, unregister, help, version, HTML export, or the normal start. startApplication
 * shows the splash, builds the Main container, composes it with an empty map, parametrizes it with
 * the properties from the logging setup and initializes it, which creates and starts all
 * configured children; it then reaches the children "ContextManager", "ProjectFactory" and
 * "ActionRegistry" by role.
 */
package de.fenmedor;

import com.dautelle.JADE;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.commandline.CommandLineArgs;
import de.fenmedor.gui.swing.HelpPanel;
import de.fenmedor.gui.tools.exporting.ExportRobot;
import de.fenmedor.methods.licence.LicenceClient;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.licence.LicenceValidator;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ProjectStorage;
import de.fenmedor.util.LogConfigurator;
import de.fenmedor.util.Startup;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;

public final class Main extends AbstractContainerComponent {

    private Startup startup;
    private static Logger mainLogger =
            Logger.getLogger(Main.class.getPackage().getName());
    private final static String vmVersion = System.getProperty("java.vm.version");
    private static String filename; //zu öffnende Datei

    public static void main(String[] args) throws Exception {
        // Names the class that Sun AWT runtimes call for exceptions thrown on the event dispatch
        // thread; it is set before any Swing work starts.
        System.setProperty("sun.awt.exception.handler",
                "de.fenmedor.gui.FileChooserExceptionHandler");

        CommandLineArgs cmdArgs = new CommandLineArgs(args);
        CommandLine cmdLine = cmdArgs.getCommandLine();
        // Loaded first because the option handling below reads ModelerSettings flags.
        ModelerSettings.loadOrCreateSettings(cmdLine.hasOption("corporate"));
        ResourceBundle mainConfig = ResourceBundle.getBundle("main", new Locale("user"));
        // The returned Properties become the container properties every component is parametrized
        // with.
        Properties containerProps = (new LogConfigurator().configure(mainLogger, mainConfig));
        LicenceValidator.checkLicence();

        if (cmdLine.hasOption("import_intermediate")) {
            // The intermediate import needs the process-modeler feature, so it is switched on for
            // this run.
            if (!ModelerSettings.isShowProcessModelerFeature()) {
                ModelerSettings.setShowProcessModelerFeature(true);
            }
            String filename = null;
            // Only the exact spelling "-import_intermediate" is matched; {"-import_intermediate",
            // "a.xml"} gives "a.xml". If it is the last argument, the index error is logged,
            // filename stays null and the program exits with status 1.
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.equals("-import_intermediate")) {
                    try {
                        filename = args[i + 1];
                        break;
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        mainLogger.log(Level.SEVERE,
                                de.fenmedor.i18n.I18N.get("Errors").getString("Main.main.noFileFoundForIntermediateOption"));
                    }
                }
            }
            if (filename != null) {
                // No file arguments are passed, so a project is opened on start only if
                // setFilename supplied one.
                startApplication(new String[0], containerProps, filename);
            } else {
                System.exit(1);
            }
        } else if (cmdLine.hasOption("unregister")) {
            AppUtils.unregister();
        } else if (cmdLine.hasOption("help")) {
            cmdArgs.printHelpAndExit();

        } else if (cmdLine.hasOption("version")) {
            AppUtils.exitApplication();
        } else if (cmdLine.hasOption("htmlexport")) {
            ExportRobot exportRobot = new ExportRobot(containerProps, cmdArgs.getFileArguments());
            exportRobot.run(cmdLine);
        } else {
            // Count the options which are not passed on
            int numberToRemove = 0;
            // The copy array below is sized by this count; {"-corporate", "p.fenmedor"} gives one
            // slot, holding "p.fenmedor".
            if (cmdLine.hasOption("no_update")) {
                numberToRemove++;
            }
            if (cmdLine.hasOption("corporate")) {
                numberToRemove++;
            }

            // Remove -no_update and -corporate arguments
            String[] argumentForStartApplication = new String[args.length - numberToRemove];
            int j = 0;
            for (int i = 0; i < args.length; i++) {
                // Whole-argument match, so only the "-no_update" and "-corporate" options are
                // dropped.
                if (!args[i].matches("--?no_update")
                        && !args[i].matches("--?corporate")) {
                    argumentForStartApplication[j++] = args[i];
                }
            }
            // The GUI is fully started before the optional update check runs.
            startApplication(argumentForStartApplication, containerProps, null);

            // if switch -no_update was not given on the command line
            if (!cmdLine.hasOption("no_update")) {
                if (ModelerSettings.isCheckForUpdates()) {
                    LicenceClient.checkForUpdates();
                }
            }
        }
    }

    public static void startApplication(String[] args, Properties containerProps, String intermediateFile) {

        String useMenuBar = "true";
        // The screen menu bar is switched off for this one runtime version
        String runtimeVersion = System.getProperty("java.runtime.version");
        if ("1.6.0_15-b03-223".equals(runtimeVersion)) {
            useMenuBar = "false";
        }
        System.setProperty("apple.laf.useScreenMenuBar", useMenuBar);

        Startup.splash();

        // The file from setFilename is used only when no file arguments were given.
        if (filename != null
                && args.length == 0) {
            args = new String[]{filename};
        }
        // Only the first argument is used, as the project to load on open; it goes into the shared
        // properties before parametrize hands them to the children.
        if (args.length > 0) {
            containerProps.put(
                    "ProjectFactory.loadOnOpen",
                    args[0]);
        }
        Main startup = new Main();

        // initialize closes the splash through this field, so it must be set before
        // startup.initialize is called.
        startup.startup = new Startup();

        startup.startup.applyPlatformLookAndFeel();

        startup.startup.applyDismissDelay();

        mainLogger.log(Level.INFO, de.fenmedor.i18n.I18N.get("GUI").getString("Main.VM_version_info_{0}", vmVersion));

        Map components = new HashMap();

        // Main starts from an empty component map; its children are added during initialize.
        startup.compose(components);
        /**
         * parametrisieren
         */
        startup.parametrize(containerProps);

        startup.startup.setStatus(de.fenmedor.i18n.I18N.get("GUI").getString("Main.initializingGUI.label"));

        // Done before initialize so child components can use them while starting.
        JADE.initialize();
        de.fenmedor.methods.unit.PredefinedUnitHandler.load();

        startup.initialize();

        // Children are looked up by role key; these casts assume the roles are configured with
        // matching classes.
        ContextManager2 contextManager = (ContextManager2) startup.children.get("ContextManager");
        contextManager.setTitle(LicenceVersions.getEditionName());
        if (args.length > 0) {
            ProjectStorage storage = (ProjectStorage) startup.children.get("ProjectFactory");
            String projectPath = storage.getDirectory();
            // Projektverzeichnis im Titel anzeigen
            contextManager.setTitle(contextManager.getTitle() + " : " + projectPath);
        }
        // Import the intermediate file given on the command line:
        if (intermediateFile != null) {
            File documentFile = new File(intermediateFile);
            if (documentFile.exists()) {
                IActionRegistry actionRegistry = (IActionRegistry) startup.children.get("ActionRegistry");
                // The registered action receives the file and false as arguments and is fired with
                // Main as the event source.
                actionRegistry.getAction("PMExchangeTool.intermediateImport")
                        .withArguments(new Object[]{documentFile, false})
                        .actionPerformed(new ActionEvent(startup, 1, "importIntermediateData"));
            } else {
                mainLogger.log(Level.WARNING, de.fenmedor.i18n.I18N.get("Errors").getString("PMExchangeTool.OPEN_ACTION_fileNotThere_{0}", intermediateFile));
            }
        }
    }


    @Override
    public void initialize() {
        // Runs the container start first, so all children exist before the splash closes and the
        // intro help page is shown.
        super.initialize();
        startup.closeSplash();
        HelpPanel.getInstance().showPage("Intro_html");
    }

    /**
     * Stored statically and read by startApplication, so it takes effect only if called before
     * that.
     */
    public static void setFilename( String fn) {
        filename = fn;
    }

}
