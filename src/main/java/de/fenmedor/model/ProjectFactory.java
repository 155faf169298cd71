/*
 * Loads, validates, saves and tracks the state of the project model shown by the application.
 * Loading goes through loadProject: a bundled resource, a file or a stream is parsed into a
 * Project by a validating SAX parser. The project's signature then applies its password and
 * workstep limits, and the project is handed to the context manager before the workstep actions
 * are updated. Saving goes through writeProject, which prunes broken or foreign elements, asks
 * before overwriting a file changed on disk since it was last recorded, and serializes the model
 * through an identity transform, with optional encryption in save. The fields dirty, hasFile,
 * projectFile and projectName are shared by both paths, and ProjectChangeListener sets dirty on
 * tracked model changes.
 */
package de.fenmedor.model;

import de.fenmedor.util.LogConfigurator;

import de.fenmedor.AbstractComponent;
import de.fenmedor.IFileDialogue;
import de.fenmedor.ModelerSettings;
import de.fenmedor.ResourceLoader;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.DialogFactory;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.swing.ActionMenuItem2;
import de.fenmedor.gui.thread.RunnableQueue;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.workflow.WorkstepAction;
import de.fenmedor.gui.util.ApplicationFrameUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.LicenceCrypto;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.methods.term.FormulaGrammar;
import de.fenmedor.methods.unit.UnitCollection;
import de.fenmedor.methods.unit.UnitException;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.HTMLExport;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.MultipleManip;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Signature;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Workstep;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.model.xml.ModelElementHandler;
import de.fenmedor.model.xml.ModelElementWriter;
import de.fenmedor.model.xml.VersionFinderHandler;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.util.PropertyChanges;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ProjectFactory extends AbstractComponent implements ProjectStorage {

    /**
     * Logger named after the package, so its level is configured together with the other classes
     * of this package.
     */
    Logger logger = Logger.getLogger(getClass().getPackage().getName());
    /**
     * Built once by initParser during initialize; every createParser call takes a fresh SAXParser
     * from it, so parsers are never shared between loads.
     */
    private SAXParserFactory saxParserFactory;
    /**
     * Title returned by getTitle: the empty project's own name after getProject, or the file name
     * after loading a real file.
     */
    private String projectName = "";
    protected XMLReader xmlReader = null;
    ContextManager2 contextManager;
    private IActionRegistry actionRegistry;
    private FormulaGrammar formulaParser;
    private ScreenState2 screenState;
    /**
     * Starts as the bundled empty project's resource path; it is replaced by the loaded or saved
     * file, but getPath and getDirectory only report it once hasFile is true.
     */
    private File projectFile;
    /**
     * Set by ProjectChangeListener on the first tracked change, cleared by a load or by a
     * successful save of the current project.
     */
    private boolean dirty = false;
    /**
     * True only after a load with withFilename set or a successful save of the current project;
     * the bundled empty project and loads through getProject leave it false.
     */
    private boolean hasFile = false;
    private RunnableQueue threadManager;
    /**
     * Lazily filled by getWorkstepDefaults; stays null while the workflow resource cannot be
     * parsed.
     */
    private Workstep workflow = null;

    public ProjectFactory() {
         projectFile = new File("de/fenmedor/resources/emptyproject.xml");
    }


    /**
     * A project that has no file yet is shown with the localized "Untitled" text instead of a
     * path.
     */
    public String getPath() {
        if (hasFile) {
            return projectFile.getPath();
        }
         else  {
            return I18N.get("GUI").getString("ProjectFactory.Untitled");
        }
    }

    /**
     * Yields only the file name of projectFile, not its parent path, and an empty string while no
     * file is attached; loadProject uses this as the title.
     */
    public String getDirectory() {
        String result = "";
        if (hasFile) {
            result = projectFile.getName();
        }
        return result;
    }


	/**
	 * Parse errors are not thrown here but logged, so a misconfigured factory still leaves
	 * saxParserFactory set and later parsers simply lack the failed feature.
	 */
	private void initParser() {
		saxParserFactory = SAXParserFactory.newInstance();
		// Validation is switched on twice, once on the factory and once as a SAX feature, together
		// with XML Schema checking; the schema itself is supplied per parser in createParser.
		saxParserFactory.setValidating(true);
		try {
			saxParserFactory.setFeature("http://xml.org/sax/features/validation", true);
			// Namespaces are turned off, so the schema is bound by the no-namespace location
			// property set in createParser.
			saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", false);
			saxParserFactory.setFeature("http://apache.org/xml/features/validation/schema", true );
			saxParserFactory.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true );
			saxParserFactory.setFeature("http://apache.org/xml/features/validation/schema/normalized-value", false );
			// project files must not pull in external entities
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		} catch (ParserConfigurationException e) {
			logger.log(Level.SEVERE, I18N.get("Errors").getString("Projectfactory.couldnt.init.parser.{0}", new Object[] { saxParserFactory.getClass().getName() }), e);
		} catch (SAXNotRecognizedException e) {
			logger.log(Level.SEVERE, I18N.get("Errors").getString("Projectfactory.couldnt.init.parser.{0}", new Object[] { saxParserFactory.getClass().getName() }), e);
		} catch (SAXNotSupportedException e) {
			logger.log(Level.SEVERE, I18N.get("Errors").getString("Projectfactory.couldnt.init.parser.{0}", new Object[] { saxParserFactory.getClass().getName() }), e);
		}

	}

    @Override
    public void initialize() {
        super.initialize();
        initParser();
        final ComponentLookup factory = (ComponentLookup)children.get("ComponentFactory");
        formulaParser = (FormulaGrammar)factory.findComponent("FormulaParsing");
        contextManager = (ContextManager2)children.get("ContextManager");
        contextManager.addContextListener(new ProjectChangeListener());
        screenState = (ScreenState2)children.get("Screenstate");
        threadManager = (RunnableQueue)factory.findComponent("DecisiveThread");
        registerActions();
	    getProject();
        final String property = properties.getProperty(getRole() + '.' + "loadOnOpen" );
        if (property != null) {
            final IFileDialogue dialogue = (IFileDialogue) ((ComponentLookup)children.get("ComponentFactory")).findComponent("FileDialogue");
            // short pause before loading the start-up project
            try {
                // The sleep runs on the thread that calls initialize, so it delays the rest of
                // start-up by three seconds before the loader is queued.
                Thread.sleep(3000);
            } catch (InterruptedException ie) {
                logger.log(Level.FINE, "ProjectFactory.InterruptedException_{0}", new Object[] { ie.getMessage() });
            }
            // The anonymous thread copies the dialogue and path into its own fields in an instance
            // initializer. It switches the screen to the description tool, loads through the file
            // dialogue and then resets the dialogue.
            Thread loader = new Thread() {
                private IFileDialogue fileDialogue;
                private String loadPath;
                { fileDialogue = dialogue; loadPath = property; }
                @Override
                public void run() {
                    logger.config(I18N.get("Errors").getString("ProjectFactory.loading_{0}", loadPath));
                    screenState.selectTool("DescriptionTool");
                    fileDialogue.loadAction(loadPath);
                    fileDialogue.reset();
                }
                @Override
                public String toString() {
                    return "load(projectFile) in " + super.toString();
                }

            };
            // The thread is not started here but handed to the RunnableQueue; only the priority it
            // will run with is set now.
            loader.setPriority(Thread.MAX_PRIORITY);
            threadManager.enqueue(loader);
        }
    }

    /**
     * Reports whether the current project is bound to a file, not whether unsaved changes exist;
     * for that use isModified.
     */
    public boolean isSaved() {
        return hasFile;
    }

    public boolean isModified() {
        return dirty;
    }


    /**
     * Must run before any load, because updateActionStates and deleteNonOrdinaryCurves read
     * actionRegistry.
     */
    public void registerActions() {
        actionRegistry = (IActionRegistry) children.get("ActionRegistry");
        actionRegistry.registerAction(showScenariosAction);
    }

    /**
     * Resets to a fresh empty project and also returns it; loadProject installs it into the
     * context manager as a side effect. Its project name is stored only after loadProject returns,
     * which overrides the empty title loadProject sets while hasFile is false. Parse and I/O
     * failures are rethrown unchecked.
     */
    public Project getProject() {
	    Project project = null;
	    try {
		    project = loadProject("de/fenmedor/resources/emptyproject.xml", null, false);
		    projectName = project.getName();

		    //find free name for files directory
		    int i = 0;
		    // Looks for the first free "files_dat<n>" name in the temporary directory; for
		    // example, if files_dat0 and files_dat1 exist, the project uses files_dat2. The folder
		    // is not created here.
		    File newDir = new File(System.getProperty("java.io.tmpdir") + File.separator + "files_dat" + i);
		    while (newDir.exists()) {
			    i++;
			    newDir = new File(System.getProperty("java.io.tmpdir") + File.separator + "files_dat" + i);
		    }
		    logger.log(Level.FINE, "TempDIR: " + System.getProperty("java.io.tmpdir") + "files_dat" + i);
		    project.setRelativeDirectory(System.getProperty("java.io.tmpdir")+ File.separator +"files_dat" + i, false);

	    } catch (InvalidXmlException e) {
		    throw new RuntimeException("Invalid XML: " + e.getMessage());
	    } catch (IOException e) {
		    throw new RuntimeException("I/O Error: " + e.getMessage());
	    }
	    return project;

    }



    public String getTitle() {
	    return projectName;
    }

	/**
	 * Loads from an already opened stream; name still sets the file path, the "_dat" directory and
	 * the duplicate-frame check.
	 */
	public void load(String name, InputStream stream) throws InvalidXmlException, IOException {
		loadProject(name, stream, true);
	}

    public void openFile(String name) throws InvalidXmlException, IOException {
	    loadProject(name, null, true);
    }

	/**
	 * Central load path shared by getProject, load and openFile. Only names other than the bundled
	 * empty project get the wait dialog, the other-frame check, password and workstep handling and
	 * timestamp recording. After parsing, the project becomes current: flags and title are reset,
	 * units are checked, the chart curve cache is cleared and the context manager receives the
	 * project. withFilename decides whether the result counts as bound to a file.
	 */
	private Project loadProject(String name, InputStream stream, boolean withFilename) throws InvalidXmlException, IOException {
        // Global flag that is raised for the whole load and lowered again only at the normal end
        // of this method.
        de.fenmedor.AppUtils.loadingProject = true;
		WaitDialogThread waitDlg = null;
		if (!"de/fenmedor/resources/emptyproject.xml".equals(name)) {
			waitDlg = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
			waitDlg.start();
		}
		Project result = null;
		long startTime = System.currentTimeMillis();

	    try {

		    // getPath still reports the project being replaced. Its "_dat" side directory is
		    // removed if it holds no files, so untouched directories of the previous file do not
		    // pile up.
		    final String dirPath = getPath();
		    final File  dir = new File(dirPath + "_dat");
		    if (dir.exists()) {
			    final String[] files = dir.list();
			    if ((files == null) || (files.length == 0)) {
				    dir.delete();
			    }
		    }
		    ModelerSettings.setRelativeDirectory(name+"_dat" + File.separator);
		    // Without a stream the name is resolved by open, which tries a bundled resource before
		    // reading the file from disk.
		    if (stream == null) {
			    result = (Project) open(name);
		    } else {
			    result = (Project) parseStream(stream);
		    }
		    IApplicationFrame currentFrame = (IApplicationFrame)children.get("AppFrame");
		    if (!"de/fenmedor/resources/emptyproject.xml".equals(name)) {
				// If another window already shows this file, the load is abandoned after parsing
				// and the project already in the context manager is returned unchanged.
				if (ApplicationFrameUtilities.isFileOpenInOtherFrame(name, currentFrame)) {
					waitDlg.destroy();
					LogConfigurator.getErrorHandler().printMessage("ProjectFactory.fileAlreadyContained", (Object) null);
					return contextManager.getProject();
				}
			    Signature signature = ((Project)result).getSignature();
		    	// When passwordCheck(null) is true a password is requested and must itself pass
		    	// passwordCheck. A wrong entry reports a user error and loads the empty project
		    	// instead, whose result is returned.
		    	if (signature.passwordCheck(null)) {
				    String title = I18N.get("GUI").getString("TemplatesTool.enterPasswordDialog_title");
				    String text = I18N.get("GUI").getString("TemplatesTool.enterPasswordDialog_message_{0}", signature.getCopyrightMessage());
				    String pw = new DialogFactory(null).askPassword(title, text);
				    if (!signature.passwordCheck(pw)) {
					    LogConfigurator.getErrorHandler().userError("Signature.wrong_password", (Object) null);
					    waitDlg.destroy();
					    return getProject();
				    }
			    }
			    // disable worksteps according to the template
			    IActionRegistry reg = screenState.getActionRegistry();
			    // Each workstep named in the signature has its workstep action disabled;
			    // updateActionStates later re-enables the four main worksteps only when they are
			    // not listed.
			    String[] worksteps = signature.getWorksteps();
				for (int i = 0; i < worksteps.length; i++) {
					String worksteptitle = worksteps[i];
					reg.getAction(WorkstepAction.actionKey(worksteptitle)).setEnabled(false);
				}
			    // The project's file directory is the loaded file's name with "_dat" appended, for
			    // example model.xml becomes model.xml_dat.
			    result.setRelativeDirectory(name + "_dat", false);
				// Remembers the file's modification time for this frame, which confirmOverwrite
				// compares against before the next save.
				ApplicationFrameUtilities.recordFileTimestamp(currentFrame, name);
			}
	    } catch (InvalidXmlException e) {
		    // The wait dialog is closed before rethrowing, so a failed parse does not leave it
		    // open; in that case projectFile and the flags keep their previous values.
		    if (waitDlg != null) {
			    waitDlg.destroy();
		    }
		    throw e;
	    } catch (IOException e) {
		    if (waitDlg != null) {
			    waitDlg.destroy();
		    }
		    throw e;
	    }
		projectFile = new File(name);
        dirty = false;
        hasFile = withFilename;
        // a loaded file is titled by its name, as on the command line (the empty project by its
        // project name, set by getProject)
        projectName = getDirectory();
        checkUnits(result);
		ChartUtilities.clearCurveCache();
        // Setting the project on the context manager comes after the flags and title are updated
        // and the curve cache is cleared, so anything reacting to the new project sees the new
        // state.
        contextManager.setProject(result);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Loading of " + name + " took " + (System.currentTimeMillis() - startTime) + " ms.");
        }
	    updateActionStates(result);
	    if (waitDlg != null) {
		    waitDlg.destroy();
	    }
	    // When the lookup of Arrow elements by the "navcoords" property finds any, the application
	    // is marked as registered.
	    if (((Project) result).findElementsByClassAndProperty(Arrow.class, "navcoords", "", 2).size() > 0) {
			de.fenmedor.AppUtils.setRegistered(true);
	    }
        de.fenmedor.AppUtils.loadingProject = false;
		return result;
    }

	/**
	 * Rechecks the four main workstep actions. Any that is disabled is re-enabled unless the
	 * signature lists its name. For example, with worksteps {"Simulation"}, a disabled
	 * Quantification action becomes enabled while a disabled Simulation action stays disabled. The
	 * run-simulation action is always re-enabled. After that, the demo licence may disable all
	 * five actions, and the current context is returned to project definition.
	 */
	private void updateActionStates(Project project) {
		Signature signature = project.getSignature();
		String[] worksteps = signature.getWorksteps();
		IDecisiveAction quantAction = actionRegistry.getAction(WorkstepAction.actionKey("Quantification"));
		if (!quantAction.isEnabled()) {
			// found ends up true only when the name is absent from the signature's list, which is
			// exactly when the action may be enabled again.
			boolean found = true;
			for (int i = 0; i < worksteps.length; i++) {
				if (worksteps[i].equals("Quantification")) {
					found = false;
					break;
				}
			}
			quantAction.setEnabled(found);
		}

		IDecisiveAction simAction = actionRegistry.getAction(WorkstepAction.actionKey("Simulation"));
		if (!simAction.isEnabled()) {

			boolean found = true;
			for (int i = 0; i < worksteps.length; i++) {
				if (worksteps[i].equals("Simulation")) {
					found = false;
					break;
				}
			}
			simAction.setEnabled(found);
		}
		IDecisiveAction causalAction = actionRegistry.getAction(WorkstepAction.actionKey("Causal_analysis"));
		if (!causalAction.isEnabled()) {
			boolean found = true;
			for (int i = 0; i < worksteps.length; i++) {
				if (worksteps[i].equals("Causal_analysis")) {
					found = false;
					break;
				}
			}
			causalAction.setEnabled(found);
		}
		IDecisiveAction exploreAction = actionRegistry.getAction(WorkstepAction.actionKey("Exploration"));
		if (!exploreAction.isEnabled()) {
			boolean found = true;
			for (int i = 0; i < worksteps.length; i++) {
				if (worksteps[i].equals("Exploration")) {
					found = false;
					break;
				}
			}
			exploreAction.setEnabled(found);
		}
		IDecisiveAction runSimAction = actionRegistry.getAction("SystemDynamics.runSimulation");
		if (!runSimAction.isEnabled()) {
			runSimAction.setEnabled(true);
		}
		logger.log(Level.FINER, "ProjectFactory,checking version: {0}", new Object[]{LicenceVersions.getVersion()});
		// In the demo version more than 20 calculation elements disable all five actions with a
		// warning; at 20 or fewer the enabled states from above remain.
		if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())) {
			List factors =
				ProjectElements.getCalculationElements(project);
			logger.log(Level.FINER, "ProjectFactory,factors size = {0}", new Object[]{new Integer(factors.size())});
			if (factors.size() > 20) {
				LogConfigurator.getErrorHandler().reportWarning("AbstractTool.too_many_factors_for_demo_{0}", new Object[] { Integer.valueOf(factors.size())});

				quantAction.setEnabled(false);
				simAction.setEnabled(false);
				runSimAction.setEnabled(false);
				exploreAction.setEnabled(false);
				causalAction.setEnabled(false);
			}
		}
		if (LicenceVersions.starterVersion.equals(LicenceVersions.getVersion())) {
		}
		ContextManager2 mgr = screenState.getModel();
		if (mgr != null) {
			// Exploration is enabled only if the context was already at project definition before
			// the workstep is set; in every case the workstep is then set to project definition.
			if (mgr.getCurrentWorkstep().getName().equals("Project_definition")) {
				mgr.setWorkstepEnabled("Exploration", true);
			}
			mgr.setWorkstep("Project_definition");
		}
	}

	/**
	 * Tries to normalize the unit of every Factor in the project; each unit that fails raises a
	 * separate user error, and loading continues.
	 */
	private void checkUnits(Group project) {
		List factors = project.findElementsByClass(Factor.class);
		UnitCollection units = UnitCollection.getInstance();
		for (Iterator iter = factors.iterator(); iter.hasNext();) {
			Factor factor = (Factor) iter.next();
			String unitName = factor.getUnit();
			try {
				units.normalizeUnit(unitName);
			} catch (UnitException e) {
				LogConfigurator.getErrorHandler().userError("ProjectFactory.Couldnt_create_unit_{0}", unitName);
			}
		}
	}

	/** standard issue: read a file
	 @return a top-level element from the XML file
	 */
	public Element2 open(String fileName) throws InvalidXmlException, IOException {
		return parseFile(fileName, null);
	}

	/** File wrapper.
	 @return a top-level element from the XML file
	 */
	public Element2 parseFile(String fileName, Project project) throws InvalidXmlException, IOException {
		checkInitialized();
		SAXParser saxParser = createParser("file:/de/fenmedor/resources/dtd/project.xsd");
		UndoStorage undoManager = new UndoStorage();
		ModelElementHandler handler = new ModelElementHandler(project, undoManager);
		configureReader(saxParser, handler);
		// Bundled resources take precedence, so a disk file whose path equals a resource name is
		// never read.
		InputSource inputSource = openInputSource(fileName);
		try {
			if (inputSource == null) {
				inputSource = createInputSource(fileName);
			}
			// The encoding is fixed to UTF-8 whatever the document declares.
			inputSource.setEncoding("UTF-8");
			// A SAXException is not passed on: the handler records every parse problem, and
			// getRootElement throws them together as an InvalidXmlException.
			saxParser.parse(inputSource, handler);
		} catch (SAXException e) {
		}
		return handler.getRootElement();
	}

	/**
	 * Same as parseFile but for an open stream and with no project given to the handler.
	 */
	public Element2 parseStream(InputStream stream) throws InvalidXmlException, IOException {
		checkInitialized();
		SAXParser saxParser = createParser("file:/de/fenmedor/resources/dtd/project.xsd");
		UndoStorage undoManager = new UndoStorage();
		ModelElementHandler handler = new ModelElementHandler(null, undoManager);
		configureReader(saxParser, handler);
		try {
			InputSource inputSource = new InputSource(stream);
			inputSource.setEncoding("UTF-8");
			saxParser.parse(inputSource, handler);
		} catch (SAXException e) {
		}
		return handler.getRootElement();
	}

	/** configure the XML reader for possible (un)marshalling.
	 If handler is <code>null</code>, marshalling only (no event handlers)
	 */
	private XMLReader configureReader(SAXParser saxParser, DefaultHandler handler) {
		XMLReader reader = null;
		try {
			reader = saxParser.getXMLReader();
		} catch (SAXException e) {
			LogConfigurator.getErrorHandler().systemError(I18N.get("Errors").getString("Projectfactory.couldnt.load"), (Object) null, e);
		}
		if (handler != null) {
			reader.setContentHandler(handler);
			reader.setErrorHandler(handler);
			reader.setEntityResolver(handler);
		}
		return reader;
	}

	//========== Helper methods ==============

	/** Creates the parser.  */
	public SAXParser createParser(String schemaName) {
		SAXParser saxParser = null;
		try {
			saxParser = saxParserFactory.newSAXParser();
			saxParser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", schemaName );

		} catch (ParserConfigurationException e) {
			LogConfigurator.getErrorHandler().systemError(I18N.get("Errors").getString("Projectfactory.couldnt.load"), (Object) null, e);
		} catch (SAXException e) {
			LogConfigurator.getErrorHandler().systemError(I18N.get("Errors").getString("Projectfactory.couldnt.load"), (Object) null, e);
		}
		logger.config(I18N.get("Errors").getString("ProjectFactory.using_XML_parser_{0}", saxParser.getClass().getName()));
		logger.config(I18N.get("Errors").getString("ProjectFactory.using_schema__1_{0}", schemaName));
		logger.config(I18N.get("Errors").getString("ProjectFactory.is_validating_{0}", "true"));

		return saxParser;
	}

    /**
     * Writes to destFileName, encrypting the whole XML when the signature asks for it. In the
     * encrypted case the XML is first written to memory. That result has no system id, so
     * confirmOverwrite lets it through without checking the file's timestamp. A failure while
     * writing the encrypted file turns into a false result. On success projectFile always moves to
     * destFileName.
     */
    public boolean save(Project project, String destFileName) {
		boolean result ;

		if (project.getSignature().encryptCheck()) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			result = writeProject(project, new StreamResult(os));
			if (result) {
				try {
					writeEncrypted(destFileName, os);
				} catch (IllegalStateException ex) {
					result = false;
				}
			}
		} else {
			result = writeProject(project, new StreamResult(destFileName));
		}
        // The dirty and hasFile flags are changed only after a successful write of the project
        // currently shown. Saving any other project is reported as an error, but the file is still written.
		if (result) {
        projectFile = new File(destFileName);
		if (project == contextManager.getProject()) {
			dirty = false;
			hasFile = true;
		} else {
			LogConfigurator.getErrorHandler().systemError("ProjectFactory.saving_external_project", (Object) null, (Throwable) null);
		}
		}
		return result;
    }

	/**
	 * Turns the in-memory XML into UTF-8 text, encrypts it with the template password from the
	 * licence resources and writes the encrypted text to the file. I/O errors are printed and
	 * rethrown as IllegalStateException, which save catches.
	 */
	private void writeEncrypted(String destFileName, ByteArrayOutputStream os) {
		String templatePassword = ResourceLoader.getLicenceString("templatePw");
		try {
			byte[] bytes = os.toByteArray();
			String templateEnc = LicenceCrypto.encrypt(new String(bytes,0,bytes.length, "UTF-8"), templatePassword);
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFileName));
			bos.write(templateEnc.getBytes());
			bos.close();

		} catch (IOException ex) {
			ex.printStackTrace();
			throw new IllegalStateException(ex.getMessage());
		}

	}

	/**
	 * Writes without touching projectFile or the dirty and hasFile flags.
	 */
	public boolean export(Project project, OutputStream stream) {
		return writeProject(project, new StreamResult(stream));
	}

	/**
	 * Before serializing, the model is pruned in place: edges missing an end, export references to
	 * other projects, loop-type curves, dangling "ref" elements, empty multiple manipulations and
	 * unused images in the project directory. These changes stay in the model even if writing
	 * later fails or is declined. Any exception is shown to the user in a message dialog, logged,
	 * and results in false.
	 */
	public boolean writeProject(Project project, Result result) {
	    checkInitialized();
	    try {
		    removeBrokenEdges(project);
            removeForeignRefs(project);
            deleteNonOrdinaryCurves("loopType");
            removeDanglingRefs(project);
            removeEmptyManips(project);
		    if ((project != null) && (!"".equals(project.getRelativeDirectory()))) {
			    deleteUnusedImages(project);
		    }
		    // If the user declines to overwrite, no signature is made, nothing is written, and
		    // the method returns false.
		    if (confirmOverwrite(result)) {
                // The signature is computed from the pruned project right before writing, so it
                // matches the written content.
                project.getSignature().createSignature(project);
                logger.log(Level.FINE, "now it is saved!!!");
			    // ModelElementWriter serves as the SAX source of an identity transform, which
			    // turns its events into indented XML with two spaces per level.
			    ModelElementWriter saxWriter = new ModelElementWriter(project);
				TransformerFactory transAttr = TransformerFactory.newInstance();
			    Transformer identity = transAttr.newTransformer();
			    InputSource inputSource = new InputSource();
			    inputSource.setEncoding("UTF-8");
			    SAXSource source = new SAXSource(saxWriter, inputSource);
			    identity.setOutputProperty(OutputKeys.INDENT, "yes");
			    identity.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			    identity.transform(source, result);
				// The new timestamp is recorded only when the latest frame for this file is this
				// frame, so the next save here does not ask about its own write.
				IApplicationFrame oldFrame = ApplicationFrameUtilities.findLatestFrameForFile(result.getSystemId());
				IApplicationFrame currentFrame = (IApplicationFrame)children.get("AppFrame");

				if ((oldFrame != null) && (oldFrame == currentFrame)) {
					ApplicationFrameUtilities.recordFileTimestamp(currentFrame, result.getSystemId());
				}

		    } else {
			    return false;
		    }
	    } catch (Exception e) {
			String title = I18N.get("Errors").getString("ProjectFactory.could_not_save_project.title");
			String message = I18N.get("Errors").getString("ProjectFactory.could_not_save_project");

			String errMsg = e.getLocalizedMessage();
		    if (errMsg != null) {
			    // Inserts "<br>" before each 100-character stretch of the growing message so the
			    // dialog wraps it. For a 250-character message, breaks go at the start and after
			    // 96 and 192 original characters; the loop stops at i=300, past the new length of
			    // 262.
			    for (int i = 0; i < errMsg.length(); i += 100) {
				    try {
					    errMsg = errMsg.substring(0, i) + "<br>" + errMsg.substring(i);
				    } catch (Exception ex) {
				    }
			    }
			    message = "<html>" + message + errMsg + "</html>";
		    }
		    screenState.getDialogHandler().showMessage(new JLabel(message), title);
		    logger.log(Level.SEVERE, I18N.get("Errors").getString("ProjectFactory.couldnt.save.project"), e);
			return false;
	    }
	    return true;
	}

	/**
	 * Returns true without asking when the result has no file name, the file does not exist, no
	 * timestamp was recorded, or the file is not newer than the recorded time. For example,
	 * recorded 1000 and actual 2000 leads to a confirmation; answer 1 allows the save, while -1, 2
	 * and any other answer decline it.
	 */
	private boolean confirmOverwrite(Result result) {
		IApplicationFrame currentFrame = (IApplicationFrame)children.get("AppFrame");
		String fileName = result.getSystemId();
		Long memory = ApplicationFrameUtilities.getFileTimestamp(currentFrame, fileName);
		boolean result2 = true;
		if (fileName == null) {
			return true;
		}
		File file = new File(fileName);
		if (!file.exists()) {
		    return  true;
		}
		long reality = file.lastModified();
		if ((memory != null) && (reality > memory.longValue())) {
			IFileDialogue dialog = (IFileDialogue)screenState.getMethods().findComponent("FileDialogue");
			int answer = dialog.confirm(null, I18N.get("GUI").getString("ProjectFactory.overwriteFileMemoryDialog_message"));
			switch(answer) {
			case -1:
			case 2:
				result2 = false;
				break;
			case 1:
				break;
			default:
				result2 = false;
			}
		}
		return result2;
	}

	private void removeDanglingRefs(Project project) {
		// Elements whose "ref" is null or belongs to another project are destroyed. In the second
		// case a target that belongs to no project is destroyed as well.
		List edges = project.findElementsByClassAndProperty(de.fenmedor.model.elems.Element2.class, "ref", null, 1);
		for (int i = 0; i < edges.size(); i++) {
			Element2 edge = (Element2) edges.get(i);
			Element2 ref = (Element2) edge.getProperty("ref");
			if (ref == null) {
				edge.destroy();
			} else {
				Element2 refsProject = ref.getProject();
				if (refsProject != project) {
					logger.log(Level.SEVERE, I18N.get("Errors").getString("ProjectFactory.elemWithoutRef_{0}_ofClass_{1}", new Object[]{edge, edge.getClass().getName()}));
					if (refsProject == null) {
						ref.destroy();
					}
					edge.destroy();
				}
			}
		}
	}


	/**
	 * Only files with one of the image extensions are considered. Such a file is deleted when no
	 * Imagebox in the project has it as its filename. A directory that cannot be listed leaves
	 * everything unchanged.
	 */
	private void deleteUnusedImages(Project project) {
		String dirName = project.getRelativeDirectory();
		File galleryDir = new File(dirName);
		String[] fileNames = galleryDir.list();
		if (fileNames == null) {
			return;
		}
		for (int i = 0; i < fileNames.length; i++) {
			String fileName = fileNames[i];
			boolean doit = false;
			for (int j = 0; j < IFileDialogue.imageExtensions.length; j++) {
				String sfx = IFileDialogue.imageExtensions[j];
				if (fileName.endsWith(sfx)) {
					doit = true;
					break;
				}
			}
			if (!doit) {
				continue;
			}
			List results = project.findElementsByClassAndProperty(Imagebox.class, "filename", fileName, 2);
			if (results.size() == 0) {
				String absName = dirName + File.separator + fileName;
				File deleteImage = new File(absName);
				if (deleteImage.exists()) {
					deleteImage.delete();
				}
			}
		}

	}

	/**
	 * Destroys every edge that lacks a source or target and logs each as severe.
	 */
	private void removeBrokenEdges(Project project) {
		List edges = project.findElementsByClass(IEdge.class);
		for (int i = 0; i < edges.size(); i++) {
			IEdge edge = (IEdge)edges.get(i);
			if ((edge.getFrom() == null) || (edge.getTo() == null)) {
				logger.log(Level.SEVERE, I18N.get("Errors").getString("ProjectFactory.edgeWithoutFromOrTo_{0}_ofClass_{1}", new Object[]{edge, edge.getClass().getName()}));
				edge.destroy();
			}
		}
	}

    /**
     * References are walked on a copy because removeRefs changes the export's own list; each
     * Element2 reference whose enclosing Project is another project is removed.
     */
    private void removeForeignRefs(Project project){
         List results = project.findElementsByClass(HTMLExport.class);
            for (int i = 0; i < results.size(); i++){
                HTMLExport export = (HTMLExport)results.get(i);
                List refs = export.getRefs();
                List copyrefs = new ArrayList(refs);
                for (int j = 0; j < copyrefs.size(); j++) {
                    Object currentRef = copyrefs.get(j);
                    if (currentRef instanceof  Element2) {
                        Element2 curr_elem = (Element2)currentRef;
                        Project curr_proj = (Project)curr_elem.getAncestorByClass(Project.class);
	                    if (curr_proj != project) {
                            export.removeRefs(curr_elem);
                            logger.log(Level.FINER, "removing " + curr_elem);
                        }
                    }
                }
            }
    }

	/**
	 * Destroys multiple manipulations that have no references or a null reference list.
	 */
	private void removeEmptyManips(Project project) {
		List manips = project.findElementsByClass(MultipleManip.class);
		for (int i = 0; i < manips.size(); i++) {
			MultipleManip manip = (MultipleManip)manips.get(i);
			List refs = manip.getRefs();
			if ((refs == null) || (refs.size() == 0)) {
				manip.destroy();
			}
		}
	}

    /**
     * Looks in the context manager's current project and scenario, not in a project passed by the
     * caller. On the first curve of the given type found in a curve group, a message is shown and
     * the Quantification workstep action is triggered once. Each such curve is then removed from
     * its group. Matching curves of the current scenario are removed from their parent, which is
     * cast to SimCockpit.
     */
    private void deleteNonOrdinaryCurves(String type) {
        boolean first = true;
        //first: curves included in CurveGroups of the project
        List result = ProjectQueries.listProjectElements(contextManager.getProject(), CurveGroup.class);
        for (Iterator it = result.iterator(); it.hasNext();) {
            CurveGroup group = (CurveGroup)it.next();
            List curves = group.getRefs();
            for (Iterator it2 = (new ArrayList(curves)).iterator(); it2.hasNext();) {
                Curve curve = (Curve)it2.next();
                if (type.equals(curve.getType())) {
                    if (first) {
                        LogConfigurator.getErrorHandler().printMessage("ProjectFactory.deleteNonOrdinaryCurves", (Object) null);
                        ((WorkstepAction)actionRegistry.getAction(WorkstepAction.actionKey("Quantification"))).actionPerformed(null);
                        first = false;
                    }
                    group.removeRefs(curve);
                }
            }
        }
        result = contextManager.getScenario().getElementsByClass(Curve.class);
        for (Iterator it2 = result.iterator(); it2.hasNext();) {
            Curve element = (Curve) it2.next();
            if (type.equals(element.getType())) {
                ((SimCockpit)element.getParentElement()).removeElement(element);
            }
        }

    }


    /**
     * Submenu built on demand with one check-box item per scenario of the current project; the
     * current scenario's item is checked, and each item wraps a ScenarioAction for that scenario.
     */
    public final IDecisiveAction showScenariosAction = new DecisiveMenu("ProjectFactory.showScenarios") {

        @Override
        public List buildItems(Object[] subjects) {
            List scenarios = contextManager.getProject().getScenarios().getElements();
            logger.finer("scenarios = " + scenarios);
            List items = new ArrayList();
            for (Iterator iter = scenarios.iterator(); iter.hasNext();) {
                Scenario scenario = (Scenario)iter.next();
                JCheckBoxMenuItem item = new ActionMenuItem2(new ScenarioAction(ProjectFactory.this, scenario));
                item.setText(scenario.getName());
                item.setState(contextManager.getScenario().equals(scenario));
                items.add(item);
            }
            return items;
        }
    };

    /**
     * Parses the workflow resource on first use and caches it. A failed parse is only logged, so
     * the method returns null and tries again on the next call.
     */
    public Workstep getWorkstepDefaults() {
        if (workflow == null) {
        try {
            workflow = (Workstep)open("de/fenmedor/resources/workflow.xml");
        } catch (InvalidXmlException ex) {
            logger.log(Level.SEVERE, I18N.get("Errors").getString("ProjectFactory.no_workflow__7"), ex);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, I18N.get("Errors").getString("ProjectFactory.no_workflow__7"), ex);
        }
        }
        return workflow;
    }

	/**
	 * Parses the file or resource only to let VersionFinderHandler pick up the version; SAX errors
	 * are swallowed and whatever the handler found is returned.
	 */
	public String getFileVersion(String fileName) throws InvalidXmlException, IOException {
		SAXParser saxParser = createParser("file:/de/fenmedor/resources/dtd/project.xsd");
		VersionFinderHandler handler = new VersionFinderHandler();
		configureReader(saxParser, handler);
		InputSource inputSource = openInputSource(fileName);
		try {
			if (inputSource == null) {
				inputSource = createInputSource(fileName);
			}
			inputSource.setEncoding("UTF-8");
			saxParser.parse(inputSource, handler);
		} catch (SAXException e) {
		}
		return handler.getVersion();
	}


	/**
	 * Stream variant of getFileVersion, with the same handling of SAX errors.
	 */
	public String readVersion(InputStream stream) throws InvalidXmlException, IOException {
		SAXParser saxParser = createParser("file:/de/fenmedor/resources/dtd/project.xsd");
		VersionFinderHandler handler = new VersionFinderHandler();
		configureReader(saxParser, handler);
		try {
			InputSource inputSource = new InputSource(stream);
			inputSource.setEncoding("UTF-8");
			saxParser.parse(inputSource, handler);
		} catch (SAXException e) {
		}
		return handler.getVersion();
	}


	/**
	 Does not close the streamReader. */
	public InputSource openInputSource(String fileName) {
		InputSource inputSource = null;
		InputStream stream = ResourceLoader.openResource(fileName);
		if (stream != null) {
			inputSource = new InputSource(stream);
			inputSource.setSystemId(fileName);
			inputSource.setPublicId("de/fenmedor/resources");
			inputSource.setEncoding("UTF-8");
		}
		return inputSource;
	}

	/** Reads the whole file into memory and wraps it as an input source. */
	private InputSource createInputSource(String fileName) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(readFile(fileName));
		InputSource inputSource = new InputSource(stream);
		inputSource.setSystemId(fileName);
		inputSource.setPublicId(fileName);
		inputSource.setEncoding("UTF-8");
		return inputSource;
	}

	/**
	 * The array is sized from the file length cast to int. The file is closed in finally even when
	 * reading fails, and a failure to close is reported but not thrown.
	 */
	private byte[] readFile(String fileName) throws IOException {
		RandomAccessFile file = null;
		byte[] bytes;
		try {
			file = new RandomAccessFile(fileName, "r");
			bytes = new byte[(int) file.length()];
			file.readFully(bytes);
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					LogConfigurator.getErrorHandler().systemError("Couldnt_close_inputfile", (Object) null, e);
				}
			}
		}
		return bytes;
	}


    /**
     * Listens to property changes of the current project and sets the enclosing factory's dirty
     * flag. projectRenamed moves the listener from the old project to the new one so that it only
     * ever watches the current project.
     */
    public class ProjectChangeListener extends ModelAdapter
                                       implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt){
            markDirty(evt);
        }

        /**
         * Once dirty is set, later events are skipped without checks; only a load or save clears
         * it again.
         */
        private void  markDirty(PropertyChangeEvent ev) {
            // Abort if we already know this is true.
            if (dirty) {
                return;
            }

            if (isIgnoredChange(ev)) {
                return;
            }


            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Changing {1} class={0} made the project dirty. event={2}",
                           new Object[]{ev.getSource().getClass(), ev.getSource(), ev});
            }
            dirty = true;
        }

        /**
         * A named property change that is not a parent change is ignored when its source is a
         * Coord or when the property lacks the "X" flag. Events without a property name and parent
         * changes are never ignored. The source is cast to Element2, so events from other source
         * types fail here.
         */
        private boolean isIgnoredChange(PropertyChangeEvent ev) {
            Element2 source = (Element2)ev.getSource();
            String propName = ev.getPropertyName();
            if (propName != null && !PropertyChanges.isParentChanged(ev)) {
                return source instanceof Coord
                    || !ModelUtilities.hasPropertyFlag(source, propName, "X");
            } else {
                return false;
            }
        }


        @Override
        public void projectRenamed(Project oldProject, Project newProject) {
            // Either argument may be null, for example when there is no previous project, and is
            // then skipped.
            if (oldProject != null) {
                oldProject.removePropertyChangeListener(this);
            }
            if (newProject != null) {
                newProject.addPropertyChangeListener(this);
            }
        }

    }



}
