/*
 * Test harness that builds the same component tree as Main from configuration but shows no window.
 * A static block configures logging from the "testing" bundle once per class load, and the
 * constructor silences console output and initializes JADE. After the caller runs compose,
 * parametrize and initialize, the public fields expose the configured children by role. A field
 * stays null when its role is not configured.
 */
package de.fenmedor;

import com.dautelle.JADE;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.GuiContext;
import de.fenmedor.methods.ComponentFactory;
import de.fenmedor.model.ContextManager;
import de.fenmedor.model.ProjectFactory;
import de.fenmedor.util.ErrorReporter;

import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Sets up the components like the Main does, but doesn't show them. Configured for testing.
 *
 */

public class SetUp extends AbstractContainerComponent {

	public final static String predatorPreyPath = IFileDialogue.exampleDirectory + "/predatorprey.xml";
	/**
	 * Example models in the example folder under the working directory; predatorPreyPath equals
	 * the third entry.
	 */
	public final static String [] scenarioPaths ={IFileDialogue.exampleDirectory + "/cell_generation.xml",
												  IFileDialogue.exampleDirectory + "/population.xml",
												  IFileDialogue.exampleDirectory + "/predatorprey.xml",
												  IFileDialogue.exampleDirectory + "/RaeuberBeute.xml" };
	public int count = 0;

	public ContextManager contextManager;
    public IActionRegistry actionRegistry;
    public ProjectFactory projectFactory;
    public ProjectFactory[] projectFactories = new ProjectFactory[scenarioPaths.length] ;
    public GuiContext screenState;
    public ComponentFactory componentFactory;
	private final String propertiesFileName = "SetUp.properties";
	private static Logger setUpLogger = Logger.getLogger (SetUp.class.getPackage().getName());

	private boolean ready = false;
	static{
		ErrorReporter errorReporter = new ErrorReporter();
		ResourceBundle resources = ResourceBundle.getBundle("testing");
		errorReporter.configureLogging(setUpLogger, resources);
	}
	
	public SetUp(){
		ErrorReporter.disableConsoleOutput();
		JADE.initialize();
	}
	
	public void initialize(){
		super.initialize();

		componentFactory = (ComponentFactory)components.get("ComponentFactory");
		contextManager = (ContextManager)components.get("ContextManager");
		this.projectFactory = (ProjectFactory)components.get("ProjectFactory");

		// Every slot gets the same ProjectFactory instance from the map, one slot per scenario
		// path.
		for (int i = 0; i < scenarioPaths.length; i++) projectFactories[i] = (ProjectFactory)components.get("ProjectFactory");
		
		actionRegistry = (IActionRegistry)components.get("ActionRegistry");
        // The role key here is "Screenstate", spelled exactly so.
        screenState = (GuiContext)components.get("Screenstate");
	}

}
