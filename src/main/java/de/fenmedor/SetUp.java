package de.fenmedor;

import com.dautelle.JADE;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.EditorContext;
import de.fenmedor.model.ProjectIO;

import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
* Class for instantiating the components used by tests.
*/
public class SetUp extends AbstractContainerComponent { 
  
  /**
   * String to the path where the test model predatorprey is saved
   */
  public static final String PREDATOR_PREY_PATH = IFileDialogue.exampleDirectory + "/predatorprey.xml";
  
  /**
   * String to the path where a second test model "PMTest" is saved.
   */
  public static final String PMTEST_PATH = IFileDialogue.exampleDirectory + "/PMTest.xml";
  
  /**
   * Constant for the path of certain examples files
   */
  public static final String[] SAMPLE_FILES = {IFileDialogue.exampleDirectory + "/cell_generation.xml",
                                               IFileDialogue.exampleDirectory + "/population.xml",
                                               IFileDialogue.exampleDirectory + "/predatorprey.xml",
                                               IFileDialogue.exampleDirectory + "/RaeuberBeute.xml",
                                               IFileDialogue.exampleDirectory + "/PMTest.xml"};
  
    /**
     * index for files.
     */
    public int counter = 0;
  
    /**
     * Is instance of EditorContext
     */
    public EditorContext contextManager;
  
  
    /**
     * Is instance of IActionRegistry
     */
    public IActionRegistry actionRegistry;
  
    /**
    * Is created to read in an .xml archive
    */
    public ProjectIO projectFactory;
    /**
    * For multiple use of projectFactory
    */
    public ProjectIO[] projectFactories = new ProjectIO[SAMPLE_FILES.length];
    
  
    /**
     * Is instance of ScreenState2
     */
    public ScreenState2 screenState;

    /**
     * Is instance of ComponentFactory
     */
    public ComponentLookup componentFactory;

  
    /**
     * The name of the properties file for Testing.
     */
    private final String propertiesFile = "SetUp.properties";
  
    /**
  * Log description see LogSetup
  */
	private static Logger setUpLogger = Logger.getLogger(SetUp.class.getPackage().getName());
    
	static {
		// Set up logging
		de.fenmedor.util.LogSetup logSetup = new de.fenmedor.util.LogSetup();
		// The static block configures logging once per class load, before any test instance is
		// built.
		logSetup.configure(setUpLogger, ResourceBundle.getBundle("testing"));
	}
	
    /**
    * A simple boolean to indicate whether the component is built up
    */
    private boolean ready = false;
  
    /**
     * Default constructor: clears the log and initializes JADE.
     */
  
    public SetUp(){
        // Each new instance clears the log and initializes JADE before initialize runs.
        de.fenmedor.util.LogSetup.clearLog();
		JADE.initialize();  
    }
    
    /**
     * Initializes the container and looks up the configured components.
     */
  
    @Override
    public void initialize() {
    	// The container creates all configured components first; the fields below are only lookups
    	// into its map.
    	super.initialize();
        componentFactory = (ComponentLookup) children.get("ComponentFactory");
        contextManager = (EditorContext) children.get("ContextManager");
        projectFactory = (ProjectIO) children.get("ProjectFactory");
        // Every slot holds the same ProjectFactory instance that projectFactory refers to.
        for (int i=0; i<SAMPLE_FILES.length; i++)
        	projectFactories[i] = (ProjectIO) children.get("ProjectFactory");
        actionRegistry = (IActionRegistry) children.get("ActionRegistry");
        // The lookup keys must match the roles configured for tests; an unknown key leaves the
        // field null.
        screenState = (ScreenState2) children.get("Screenstate");
    }
}
