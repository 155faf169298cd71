/*
 * Entry point that sets up logging and licensing, parses the command line, and then either runs a
 * one-off task (unregister, help, version, HTML export) or starts the GUI. start builds a Main,
 * composes it with an empty map and parametrizes it with the logging properties. It then
 * initializes JADE and units, and finally initializes Main, which creates all configured children.
 * The ContextManager and ProjectFactory children are read afterwards to set the window title.
 */
package de.fenmedor;

import com.dautelle.JADE;

import de.fenmedor.commandline.CommandLineParser;
import de.fenmedor.gui.swing.HelpPanel;
import de.fenmedor.gui.tools.exporting.ExportRobot;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceManager;
import de.fenmedor.methods.licence.LicenceUpdater;
import de.fenmedor.methods.licence.util.licence.LicenceSetup;
import de.fenmedor.methods.unit.UnitInitializer;
import de.fenmedor.model.ContextManager;
import de.fenmedor.model.ProjectFactory;
import de.fenmedor.util.ErrorReporter;
import de.fenmedor.util.Startup;

import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;

/**
 * This class contains the initialization of the application. A base class for
 * all those containers containing multiple Swing objects
 */
public final class Main extends AbstractContainerComponent {

	private Startup startup;
	
	private static Logger mainLogger = Logger.getLogger (Main.class.getPackage().getName());

	private final static String vmVersion = System.getProperty("java.vm.version");

    /**
     * Set through setFilename and used as the file to open only when start receives no arguments.
     */
    private static String filename;
   
    /**
	 * Programm-Einsprungpunkt
	 * 
	 */
	public static void main(String args[]) throws Exception {
		
		ResourceBundle resources = ResourceBundle.getBundle("main", new Locale("user"));

		Properties properties = (new ErrorReporter()).configureLogging(mainLogger, resources);

		LicenceSetup.initialize();
		
		CommandLineParser clp = new CommandLineParser(args);
		CommandLine cLine = clp.parse();

		if (cLine.hasOption("unregister")) {
			LicenceCommands.unregister();

		} else if (cLine.hasOption("help")) {
			clp.printHelp();

		} else if (cLine.hasOption("version")) {
			LicenceCommands.printVersion();

		} else if (cLine.hasOption("htmlexport")) {

			ExportRobot robot = new ExportRobot(properties, clp.getOptions());

			robot.export(cLine);

		} else {

			if (cLine.hasOption("no_update")) {
				// Copies every argument not containing "no_update" into an array one shorter than
				// args; the update check is skipped on this branch.
				String newArgs[] = new String[args.length - 1];
				
				int j = 0;
				for (int i=0; i<args.length; ++i) {
					if (args[i].indexOf("no_update") == -1) {
						newArgs[j] = args[i];
						j++;
					}
				}
				start(newArgs, properties);
			} else {
				start (args, properties);
				//Prüfe Lizenz
				if (LicenceFeatures.isUpdateCheckEnabled()) {
					// Runs only after start returns, that is, after the GUI has been initialized.
					LicenceUpdater.checkForUpdate();
				}
			}
			
		}

	}

    public static void start(String[] args, Properties properties) {

        // Needs to be set before the look and feel is set up below.
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        // Damit das Menu nicht mehr integriert ins Fenster erscheint
        
        Startup.splash();
        
        if (filename != null && args.length == 0) {
        	args = new String[] {filename};
        }
        
        if (args.length > 0) {
        	// The first argument becomes the project to load; for example, "model.fenmedor" is
        	// stored as ProjectFactory.loadOnOpen.
        	properties.put("ProjectFactory.loadOnOpen", args[0]);
        }

		Main main = new Main();		
		
		
    	main.startup = new Startup();

		main.startup.setupLookAndFeel();

		main.startup.setTooltipDelay();

		mainLogger.log(Level.INFO, I18N.get("GUI").getString("Main.VM_version_info_{0}", vmVersion));
		

		HashMap components = new HashMap();

		main.compose(components);
		// Main's role is its class name unless the properties hold "Role", so its children come
		// from "de.fenmedor.Main.CHILDREN_ROLES".
		main.parametrize(properties);
		
		main.startup.updateStatus(I18N.get("GUI").getString("Main.initializingGUI.label"));

		JADE.initialize();

		UnitInitializer.initialize();

		// Must follow JADE and unit initialization; this call creates and initializes every
		// configured child.
		main.initialize();

		
		// ContextManager and ProjectFactory both have to be configured children; a missing one
		// yields null here.
		ContextManager cm = (ContextManager)main.components.get("ContextManager");
		cm.setTitle(LicenceManager.getLicenceName());
		
		if (args.length > 0) {
			ProjectFactory pf = (ProjectFactory)main.components.get("ProjectFactory");
			String filename = pf.getFileName();
			cm.setTitle(cm.getTitle() + " : " + filename);
		}
		
    }

    public  void initialize() {

        super.initialize();

        // The splash is hidden only after all children are initialized, so it stays up while the
        // components start.
        this.startup.hideSplash();

        HelpPanel.getInstance().showPage("Intro_html"); //$NON-NLS-1$

    }
    
    public static void setFilename(String filename) {
    	Main.filename = filename;
    }
}
