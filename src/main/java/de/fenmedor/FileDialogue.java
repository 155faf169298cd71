/*
 * Drives the application's file commands: new, open, open recent, save, save as, print and quit,
 * each registered as an action in initialize. All collaborators come from the children map during
 * initialize, so no action or public method works before the component is initialized. Loading
 * runs from loadAction through chooseFile and the overwrite prompt to loadFileContent, which reads
 * the file in one of several ways and passes the stream to loadByVersion and then to the project
 * storage; the field currentFile carries the chosen path between these steps. Dialog answers
 * travel as ints: -1 means there was nothing to confirm, 0 means go on without saving, 1 means
 * save first and then repeat the command, 2 means cancel, and 3 means the file opened in another
 * window. Recent files are kept in ModelerSettings as one '#'-separated string.
 */
package de.fenmedor;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.print.PrintDialog;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.util.ApplicationFrameUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.licence.LicenceChecker;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.LicenceCrypto;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.InvalidXmlException;
import de.fenmedor.model.ProjectStorage;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.xml.VersionChecker;
import de.fenmedor.util.LogConfigurator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jgraph.JGraph;

class FileDialogue extends AbstractComponent implements IFileDialogue {
	private IActionRegistry actionRegistry;
	ScreenState2 screenState;

	private ProjectStorage projectStorage;
	ContextManager2 contextManager;
	private ComponentLookup componentLookup;

	private FileFilter projectFilter;
	private FileFilter htmlFilter;
	private FileFilter imageFilter;

	/**
	 * Path of the file being loaded, shared by loadAction, loadFileContent and loadByVersion;
	 * saveAs uses a local variable of the same name, so saving never changes it.
	 */
	private String currentFile;

	PrintDialog printDialog;
	/**
	 * Upper bound on the entries addRecentFile keeps, counting the file just added.
	 */
	int maxRecentFiles = 10;

	@Override
	public void initialize() {
		// The base class checks the lifecycle state first, so the lookups below run only once and
		// only after compose and parametrize.
		super.initialize();
		// Each collaborator is cast from the map filled by compose; a missing role leaves the
		// field null, and a component of another type under that key fails here with a
		// ClassCastException.
		this.projectStorage = (ProjectStorage) children.get("ProjectFactory");
		this.contextManager = (ContextManager2) children.get("ContextManager");
		this.screenState = (ScreenState2) children.get("Screenstate");
		actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		componentLookup = (ComponentLookup) children
				.get("ComponentFactory");
		logger.config(I18N.get( "Errors").getString("FileDialogue.user_home_{0}_{1}",
						System.getProperty("user.home"), System.getProperty(
								"user.dir")));

		// Filters for the file chooser, picked by filterFor from the mode string that chooseFile
		// receives.
		projectFilter = new ExtensionFileFilter(
				I18N.get( "GUI").getString(
						"FileDialogue.PROJECT_FILETYPE_DESCRIPTION"),
				new String[] { ".cons", ".fenmedor", ".con", ".xml" });
		htmlFilter = new ExtensionFileFilter(
				I18N.get( "GUI").getString(
						"FileDialogue.HTML_FILETYPE_DESCRIPTION"),
				new String[] { ".html", ".htm" });
		imageFilter = new ExtensionFileFilter(
				I18N.get( "GUI").getString(
						"FileDialogue.IMAGE_FILETYPE_DESCRIPTION"),
				imageExtensions);

		// The action objects are built by field initializers when the instance is constructed, so
		// they already exist here and only need registering.
		actionRegistry.registerAction(newItem);
		actionRegistry.registerAction(loadItem);
		actionRegistry.registerAction(loadRecentItem);
		actionRegistry.registerAction(saveItem);
		actionRegistry.registerAction(saveAsItem);
		actionRegistry.registerAction(printItem);
		actionRegistry.registerAction(quitItem);
	}

	/**
	 * Returns the answer code of the overwrite prompt, or -1 when the project was not modified; a
	 * cancelled prompt (2) matches no case and leaves everything unchanged.
	 */
	public int newDocument(){
		int mode = -1;
		logger.fine(getClass().getName() + ": Entered newAction()");
		if (projectStorage.isModified()) {
			// In the demo edition this returns 0, so unsaved work is dropped without asking.
			mode = confirmOverwriteMemory();
		}
		switch (mode) {
		case -1:
		case 0:
			ConfirmDialog confirm = screenState.getDialogHandler();


			String title = I18N.get( "GUI").getString("FileDialogue.loadAction_newWindow.title");
			// A yes starts a second application instance in place of clearing the current window;
			// any failure there is reported as a user error and this window stays as it was.
			if(confirm.confirmYesNo(I18N.get( "GUI").getString("FileDialogue.newAction_newWindow.msg"), title)){
				try {
					Main.main(new String[]{"-no_update"});
				} catch (Exception e) {
					LogConfigurator.getErrorHandler().userError("FileDialogue.loadAction_newWindow.error_{0}",
							new Object[]{e});
				}
			}
			else{
				// The return value is not used here; the window title falls back to the bare
				// edition name.
				projectStorage.getProject();
				// only the project new in this window takes this window's title
				contextManager.setTitle(LicenceVersions.getEditionName());
			}
			break;
		// Saves first and then runs the whole command again, which re-checks the modified flag; if
		// save reports 2 (cancelled) the new document is not created.
		case 1:
			mode = save();
			if (mode != 2) {
				mode = newDocument();
			}
			break;
		}

		logger.fine(getClass().getName() + ": Exiting newAction(), mode=" + mode);
		return mode;
	}

	/**
	 * Sets the window title from the edition name and the stored project title; for example a
	 * title of "Plan A" gives the edition name followed by " : Plan A", and a blank title gives
	 * just the edition name.
	 */
	public void reset() {

		String title = LicenceVersions.getEditionName();
		if (!"".equals(projectStorage.getTitle().trim())) {
			title += " : "+projectStorage.getTitle();
		}
		contextManager.setTitle(title);
	}

	public int load() {
		return loadAction(null);
	}

	/**
	 * Uses the given path, or asks the user for one when file is null; returns 2 when no file was
	 * chosen, 3 when the file went to a new window, and otherwise the code of the overwrite
	 * prompt. The screen is marked dirty for the whole call and cleared at the end.
	 */
	public int loadAction(String file) {
		screenState.setDirty(true);
		int mode = -2;
		logger.fine(getClass().getName() + ": Entered loadAction()");
		currentFile = file;
		// no file given: ask the user
		if (currentFile == null) {
			// A cancelled chooser yields null, which ends in mode 2 below.
			currentFile = chooseFile((File) null, "load");
			String oldPath = this.projectStorage.getPath();
			boolean saved = this.projectStorage.isSaved();
			// offer to open the chosen file in a new window
			if(currentFile != null && saved){
				ConfirmDialog confirm = screenState.getDialogHandler();

				String title = I18N.get( "GUI").getString("FileDialogue.loadAction_newWindow.title");
					if(confirm.confirmYesNo(
							I18N.get( "GUI").getString("FileDialogue.loadAction_newWindow.msg"), title)){
						try {
							Main.main(new String[]{currentFile, "-no_update"});
						} catch (Exception e) {
							LogConfigurator.getErrorHandler().userError("FileDialogue.loadAction_newWindow.error_{0}",
									new Object[]{e});
						}
						// Mode 3 makes the steps below skip both the overwrite prompt and loading
						// into this window.
						mode = 3;
					}
			}
		}
		// got a file, confirm overwrite if project has content
		if (currentFile != null) {
			// Mode -1 means load without asking; it stays -1 unless the project holds
			// modifications.
			if (mode != 3) {
					mode = -1;
			}
			if (projectStorage.isModified() && mode != 3) {
				mode = confirmOverwriteMemory();
			}
			// With mode 2 (cancel) or 3 (other window) no case matches, so nothing is loaded here.
			switch (mode) {
			case -1:
			case 0:
				loadFileContent();
				// only a file that was loaded becomes a recent file; a refused one is not
				if (new File(currentFile).getPath().equals(projectStorage.getPath())) {
					addRecentFile(currentFile);
				}
				break;
			// After a successful save the method calls itself with the same path, so the chooser
			// is not shown again and the modified flag is checked anew.
			case 1:
				mode = save();
				if (mode != 2) {
					mode = loadAction(currentFile);
				}
				break;
			}
		} else {
			// No path was given and none was chosen.
			mode = 2;
		}

		logger.fine(getClass().getName() + ": Exiting loadAction(), mode=" + mode);
		screenState.setDirty(false);
		return mode;
	}

	private void loadFileContent() {
		// The wait cursor is set only when the frame has a content pane; the finally block
		// restores the default cursor under the same check.
		boolean cursorChanged = screenState.getApplicationFrame().getFrame().getContentPane() != null;
		if (cursorChanged) {
			screenState.getApplicationFrame().getFrame().getContentPane().setCursor(
					GuiUtilities.getCursor(Cursor.WAIT_CURSOR));
		}
		String version = null;
		VersionChecker checker = (VersionChecker) componentLookup
				.findComponent("VersionMaintenance");
		InputStream is = null;
		try {
			// When the storage reports the "??.??.??" literal as the file's version, the content
			// is read through readFileContent, which decrypts it and decodes it with the platform
			// charset.
			if ("??.??.??".equals(projectStorage.getFileVersion(currentFile))) {
				is = readFileContent(currentFile, false);
				version = projectStorage.readVersion(is);
				// readVersion has consumed part of the in-memory stream; reset rewinds it to the
				// start so loading sees the whole content.
				is.reset();
			} else {
				is = new BufferedInputStream(new FileInputStream(currentFile));
				// This stream cannot be rewound, so after reading the version a fresh stream on
				// the same file is opened for loading.
				version = projectStorage.readVersion(is);
				is = new BufferedInputStream(new FileInputStream(currentFile));
			}
			loadByVersion(version, checker, is);
		} catch (InvalidXmlException e) {
			// Invalid XML on the first attempt triggers the decrypting read with forced UTF-8; a
			// second failure is shown to the user in place of being rethrown.
			try {
				is = readFileContent(currentFile, true);
				version = projectStorage.readVersion(is);
				is.reset();
				loadByVersion(version, checker, is);
			} catch (IOException e1) {
				LogConfigurator.getErrorHandler().userError("FileDialogue.file_{0}_not_accessible",
						(Object) currentFile);
			} catch (InvalidXmlException e1) {
				showXmlError(e1);
			}
		} catch (IOException e) {

			// retry with decryption and forced UTF-8 decoding
			try {
				is = readFileContent(currentFile, true);
				// Same fallback as for invalid XML; an IOException here means the file could not
				// be read at all and is reported as not accessible.
				version = projectStorage.readVersion(is);
				is.reset();
				loadByVersion(version, checker, is);
			} catch (IOException e1) {
				LogConfigurator.getErrorHandler().userError("FileDialogue.file_{0}_not_accessible",
						(Object) currentFile);
			} catch (InvalidXmlException e1) {
				showXmlError(e1);
			}

		} finally {
			// Runs after success and after every handled failure, so the wait cursor set above
			// does not stay on.
			if (screenState.getApplicationFrame().getFrame().getContentPane() != null) {
				screenState.getApplicationFrame().getFrame().getContentPane().setCursor(
						GuiUtilities.getCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	private void loadByVersion(String version, VersionChecker checker,
			InputStream is) throws IOException, InvalidXmlException {
		InputStream tempis;
		// The checker's result selects the case: -1 rejects the file, 0 loads it as is, 1 offers
		// an upgrade; any other value does nothing.
		switch (checker.checkVersion(version)) {
		// Versionsprüfung
		case -1:
			if (version.equals("??.??.??")) {
				showNoVersionMessage(currentFile);
			} else {
				showInvalidVersionMessage(version, internalVersion);
			}
			break;
		case 0:
			projectStorage.load(currentFile, is);
			break;
		case 1:
			if (confirmUpgrade(version, internalVersion)) {
				// A null stream from the upgrade leaves the current project in place.
				tempis = checker.upgrade(currentFile, is, true);
				if (tempis != null) {
					projectStorage.load(currentFile, tempis);
				}
			}
			break;
		}

	}

	/**
	 * Liest eine Datei ein und dekodiert ggf. mit dem Standardpw
	 */
	private InputStream readFileContent(String file, boolean force)
			throws IOException, InvalidXmlException {
		// The password is fetched from the licence strings on every call; the file is then read
		// completely into memory in chunks of 8 KiB.
		String pw = ResourceLoader.getLicenceString("templatePw");
		BufferedInputStream bufferedInputStream = new BufferedInputStream(
				new FileInputStream(file));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Fill the buffer with data from the file
		byte buf[] = new byte[1024 * 8];
		int len;
		// read returns -1 at end of file, which ends the loop.
		while ((len = (bufferedInputStream.read(buf))) > 0) {
			baos.write(buf, 0, len);
		}
		String decodedFile = "";
		try {
			byte[] bytesArray = baos.toByteArray();
			String cypherText = new String(bytesArray, 0, bytesArray.length,
					"UTF-8");
			// The raw bytes are decoded as UTF-8 text before decryption, so the file is expected
			// to hold encrypted text rather than binary data.
			decodedFile = LicenceCrypto.decryptWithPassword(cypherText, pw);
		} catch (EncryptionOperationNotPossibleException eonpe) {
			// not decryptable: the content stays empty
		}

		byte[] bytes;
		// force selects UTF-8 for turning the decrypted text back into bytes; otherwise the
		// platform default charset is used, which can differ for non-ASCII content.
		if (force) {
			bytes = decodedFile.getBytes("UTF-8");
		} else {
			bytes = decodedFile.getBytes();
		}

		return new ByteArrayInputStream(bytes);
	}

	public int save() {
		if (!LicenceVersions.demoVersion.equals(LicenceVersions
				.getVersion())) {
			logger.fine(getClass().getName() + ": Entered saveAction()");
			// A project that has never been saved to a file has no path yet, so it goes to saveAs.
			if (projectStorage.isSaved()) {
				// Save to original file
				if (contextManager.getProject() != null) {
					if (confirmCopyright(contextManager.getProject(), true)) {
						String path = projectStorage.getPath();
						// When writing to the known path fails, the user is asked for another file
						// through saveAs.
						if (!projectStorage.save(contextManager.getProject(), path)) {
							return saveAs();
						}
						addRecentFile(path);
					} else {
						return 2;
					}
				}
				contextManager.setModified(false);
			} else {
				return saveAs();
			}
		} else {
			logger.fine(getClass().getName() + ": Demo can not save!");
		}

		// Reached after saving and in the demo edition; callers treat -1 like a completed save.
		return -1;
	}
	
	/**
	 * Shows a wait dialog during the save and closes it in the finally block even when save
	 * throws; reset then refreshes the window title with the saved project's title.
	 */
	private final IDecisiveAction saveItem = new AbstractDecisiveAction("FileDialogue.save") {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					WaitDialogThread pd = new WaitDialogThread();
					try{
						pd.start();
						save();
						reset();
					}catch(Exception e){
						LogConfigurator.getErrorHandler().systemError("FileDialog.error_in_{0}", "FileDialogue.save", e);
					} finally {
						pd.destroy();
					}
				}

				@Override
				public void refresh() {
					updateEnabledState(saveItem);
				}
			};
		


	/**
	 * Chooses how the save actions get enabled from the licence edition: demo disables them, the
	 * three standard editions apply the scenario check and then the factor check, and other
	 * editions use one check chosen by the licence status or enable them outright.
	 */
	private void updateEnabledState(IDecisiveAction action) {
		String editionVersion = LicenceVersions.getVersion();
		Project model = contextManager.getProject();

		if (LicenceVersions.demoVersion.equals(editionVersion)) {
			action.setEnabled(false);
		} else if (LicenceVersions.standardVersion.equals(editionVersion)
				|| LicenceVersions.educationalStandardVersion.equals(editionVersion)
				|| LicenceVersions.studentsStandardVersion.equals(editionVersion)) {
			// The factor check runs second, so when it applies its result replaces that of the
			// scenario check.
			setEnabledByScenario(action, model);
			setEnabledByFactors(action, model);
		} else {
			// With neither status set the action is enabled without looking at the model.
			if(LicenceStatus.isOlap()) {
				setEnabledByScenario(action, model);
			}else if (LicenceStatus.isProcess()) {
				setEnabledByFactors(action, model);
			}else{
				action.setEnabled(true);
			}
		}
	}

	/**
	 * Changes the action only when the model has OLAP factors; otherwise the state set before
	 * stays. More than 20 calculation elements disable it, so 21 disables and 20 enables.
	 */
	private void setEnabledByFactors(IDecisiveAction action, Project model) {
		if(ProjectElements.hasOlapFactors(model)) {
			List factors = ProjectElements.getCalculationElements(model);
			logger.log(Level.FINE, "FactorImpactTool:factors size = "+ factors.size());
			if(factors.size() > 20) {
				action.setEnabled(false);
			}else {
				action.setEnabled(true);
			}
		}
	}

	/**
	 * The 20-element limit applies only when the default scenario has producers or resources;
	 * without them the action is enabled.
	 */
	private void setEnabledByScenario(IDecisiveAction action, Project model) {
		if(AggregateUtilities.hasProducersOrResources(model.getScenarios().getDefaultScenario())){
			List factors = ProjectElements.getCalculationElements(model);
			logger.log(Level.FINE, "FactorImpactTool:factors size = "+ factors.size());
			if(factors.size() > 20) {
				action.setEnabled(false);
			}else {
				action.setEnabled(true);
			}
		}else{
			action.setEnabled(true);
		}
	}

	/**
	 * Same enabling rule as save; exceptions from saving are reported through the error handler in
	 * place of reaching the caller.
	 */
	private final IDecisiveAction saveAsItem = new AbstractDecisiveAction("FileDialogue.saveas") {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			try{
				saveAs();
				reset();
			}catch(Exception e){
				LogConfigurator.getErrorHandler().systemError("FileDialog.error_in_{0}", "FileDialogue.saveas", e);
			}
		}

		@Override
		public void refresh() {
			updateEnabledState(saveAsItem);
		}
	};
	
	/**
	 * The dirty flag is also set and cleared inside loadAction; the finally block clears it again
	 * when load throws.
	 */
	private final IDecisiveAction loadItem = new AbstractDecisiveAction("FileDialogue.load") {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			screenState.setDirty(true);
			try{
				load();
				reset();
			}catch(Exception e){
				LogConfigurator.getErrorHandler().systemError("FileDialog.error_in_{0}", "FileDialogue.load", e);
			} finally {
				screenState.setDirty(false);
			}
		}
	};
	
	/**
	 * Runs newDocument and routes any exception to the error handler.
	 */
	public final IDecisiveAction newItem = new AbstractDecisiveAction("FileDialogue.new") {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			try{
				newDocument();
			}catch(Exception e){
				LogConfigurator.getErrorHandler().systemError("FileDialog.error_in_{0}", "FileDialogue.new", e);
			}
		}
	};
	
	/**
	 * Returns -1 after a successful save and 2 when no file was chosen or the demo edition blocks
	 * saving. A failed write asks again through recursion until the user cancels or a write
	 * succeeds.
	 */
	public int saveAs() {
		confirmCopyright(contextManager.getProject(), false);
		if (!LicenceVersions.demoVersion.equals(LicenceVersions
				.getVersion())) {
			logger.fine(getClass().getName() + ": Entered saveAsAction()");
			// The chooser starts in the directory of the current path; for save mode it appends
			// ".cons" when the name has none of the project extensions.
			String currentFile = chooseFile(
					new File(projectStorage.getPath()), "save");
			if (currentFile != null) {
				if (!projectStorage.save(contextManager.getProject(), currentFile)) {
					return saveAs();
				}
				addRecentFile(currentFile);
				// The project's data directory becomes the file path plus "_dat", for example
				// "plan.cons_dat" for "plan.cons".
				contextManager.getProject().setRelativeDirectory(currentFile + "_dat", true);
				contextManager.setModified(false);
				return -1;
			}
		} else {
			logger.fine(getClass().getName() + ": Demo (Starter with too many Factors) can not save!");
		}

		return 2;
	}
	
	private boolean confirmCopyright(Project model, boolean yesNo) {
		String t = model.getSignature().getCopyrightMessage();
		if (t.equals("")) {
			return true;
		} else {
			if (yesNo) {
				try {
					return screenState.getDialogHandler()
							.showYesNoCancel(
									I18N.get( "GUI").getString(
											"FileDialogue.template_{0}", t),
											I18N.get( "GUI").getString(
													"FileDialogue.template.title"),
													false, false);
				} catch (InterruptedException e) {
					return false;
				}
			} else {
				screenState
				.getDialogHandler()
				.showTextMessage(
						I18N.get( "GUI").getString(
								"FileDialogue.template_{0}", t));
				return true;
			}
		}
	}
	
	/**
	 * Puts file first and then copies older entries, skipping copies of file, until maxRecentFiles
	 * entries are reached. With 10 as limit and "a#b#c#" stored, adding "b" gives "b#a#c#".
	 */
	private void addRecentFile(String file) {
		StringBuffer list = new StringBuffer(1024);
		list.append(file + "#");
		int i = 1;
		String preferenceRecentFiles = ModelerSettings.getRecentFilenames();
		StringTokenizer st = new StringTokenizer(preferenceRecentFiles, "#");
		// i starts at 1 because the new file already fills the first slot.
		while (i < maxRecentFiles && st.hasMoreTokens()) {
			String newFile = st.nextToken();
			if (!newFile.equals(file)) {
				list.append(newFile + "#");
				i++;
			}
		}
		ModelerSettings.setRecentFilenames(list.toString());
	}

	/**
	 * Rebuilds the list without every entry equal to file, keeping the order of the others.
	 */
	final void removeRecentFile(String file) {
		String preferenceRecentFiles = ModelerSettings.getRecentFilenames();
		StringTokenizer st = new StringTokenizer(preferenceRecentFiles, "#");
		StringBuffer list = new StringBuffer(1024);
		while (st.hasMoreTokens()) {
			String newFile = st.nextToken();
			if (!newFile.equals(file)) {
				list.append(newFile + "#");
			}
		}
		ModelerSettings.setRecentFilenames(list.toString());
	}

	/**
	 * quit the application, ask to save data first
	 */
	public int quit() {
		// Returns the prompt code; on proceed this window is closed, and when it was the last open
		// frame the process exits and the method does not return.
		int mode = -1;
		if (projectStorage.isModified()) {
			mode = confirmOverwriteMemory();
		}
		switch (mode) {
		case -1:
		case 0:
			logger.info(I18N.get( "Errors").getString("FileDialogue.Tschuess"));
			
			// Save windows state
			saveWindowState();
			// Clears the project's relative data directory, passing whether the storage still
			// reports modifications.
			contextManager.getProject().setRelativeDirectory(null, projectStorage.isModified());
			IApplicationFrame af = ((IApplicationFrame) componentLookup.findComponent("AppFrame"));
			ApplicationFrameUtilities.unregisterFrame(af);
			af.getFrame().dispose();
			// Cleanup and saving of layout settings happen only after the last application frame
			// is closed.
			if(ApplicationFrameUtilities.getApplicationFrames().size() == 0) {
				File dir = new File(System.getProperty("java.io.tmpdir"));
				// Matches names that start with "files_dat" and are longer than it: "files_dat1"
				// matches, while "files_dat" and "xfiles_dat1" do not.
				File[] datdirs = dir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.indexOf("files_dat") == 0
								&& name.length() > "files_dat".length();
					}
				});
				for (int i = 0; i < datdirs.length; i++) {
					try {
						FileUtils.deleteDirectory(datdirs[i]);
					} catch (IOException e) {
						logger.log(
								Level.WARNING,
								I18N.get("Errors").getString("FileDialogue.could_not_remove_datdir_{0}"),
								new Object[] { datdirs[i] });
					}
				}
				// Layout values are read from the frame after it was disposed, which works as long
				// as the frame object keeps them.
				ModelerSettings.setLeftDividerLocation(af.getMainDividerLocation());
				ModelerSettings.setRightDividerLocation(af.getSideDividerLocation());
				ModelerSettings.setPanelLayout(af.getPanelLayout());
				ModelerSettings.setToolbarLayout(af.getToolbarLayout());
				ModelerSettings.setViewOptions(af.getViewOptions());
				LicenceChecker.removeInstance();
				System.exit(0);
			}
			break;
		// Saves first and then repeats the quit, which re-checks the modified flag; a cancelled
		// save (2) keeps the application open.
		case 1:
			mode = save();
			if (mode != 2) {
				mode = quit();
			}
			break;
		}
		return mode;
	}

	/**
	 * Stores the bounds of the frame found under the "AppFrame" role.
	 */
	private void saveWindowState() {
		ModelerSettings
				.saveFrameBounds(((IApplicationFrame) componentLookup
						.findComponent("AppFrame")).getFrame());
	}
	
	/**
	 * Returns the chosen path, completed with a default extension for save and export, or null
	 * when the user cancels, declines to overwrite or picks an image that is too large. Fails
	 * unless the component is initialized.
	 */
	public String chooseFile(File directory, String mode) {
		checkInitialized();
		File file = null;
		int mod;
		String outFilename;
		boolean error = false;
		
		// An unknown mode yields no filter.
		FileFilter ff = filterFor(mode);
		String filename = projectStorage.getPath();
		if (filename == null || filename.equals("")) {
			filename = "./any-dummy-filename";
		}

		do {
			// Initialisierung
			error = false;
			mod = -1;
			// Modus
			if ("load".equals(mode)) {
				mod = 1;
			} else if ("save".equals(mode) || "export".equals(mode)){
				mod = 0;
			} else if ("image".equals(mode)){
				mod = 2;
			} else {
				logger.log(
						Level.SEVERE,I18N.get("Errors").getString("FileDialogue.readFileName_wrongModus_{0}", mode));
			}
			file = screenState.getDialogHandler().showFileDialog(directory, mod, ff, null);
			if (file != null){
				if ("image".equals(mode)){
					// Image files over 400000 bytes are rejected; the warning states the limit as
					// 400.
					if (file.length() > 400000L) {
						LogConfigurator.getErrorHandler().reportWarning("FileDialogue.Image_too_big_{0}",
								new Object[] { Long.valueOf(400L) });
						return null;
					}
				}
				outFilename = file.getPath();
				// The extension test ignores case, so "plan" becomes "plan.cons" while "plan.XML"
				// is kept as it is.
				if ("save".equals(mode) && !outFilename.toLowerCase().endsWith(".xml") && !outFilename.toLowerCase().endsWith(".fenmedor")
						&& !outFilename.toLowerCase().endsWith(".cons") && !outFilename.toLowerCase().endsWith(".con")) {
					outFilename += ".cons";
				} else if ("export".equals(mode) && !outFilename.toLowerCase().endsWith(".htm")
						&& !outFilename.toLowerCase().endsWith(".html")) {
					// Only a lowercase ".xml" is stripped before ".htm" is added: "report.xml"
					// becomes "report.htm", while "report.XML" becomes "report.XML.htm".
					if (outFilename.endsWith(".xml")){
						int ext = ".xml".length();
						outFilename = outFilename.substring(0, outFilename.length()-ext);
					}
					outFilename += ".htm";
				} else if ("image".equals(mode)) {
					if (outFilename.toLowerCase().endsWith(".jpg") || outFilename.toLowerCase().endsWith(".gif") 
							|| outFilename.toLowerCase().endsWith(".png") || outFilename.toLowerCase().endsWith(".jpeg")) {
						
					} else {
						outFilename += "";
					}
				}
				file = new File(outFilename);
				// Load and image modes skip the overwrite question and return an existing file
				// directly.
				if (file.exists()) {
					// Option index 0 accepts the file; 1 shows the chooser again; 2 or a closed
					// dialog (-1) leave error false, so the loop ends and null is returned.
					switch ("export".equals(mode)
							|| "save".equals(mode) ? showOverwriteDisk(
									null,
									outFilename)
									: 0) {
								case 0:
									return outFilename;
								// Falls through to the empty cases; only error = true keeps the
								// loop going.
								case 1:
									error = true;
								case 2:
								default:
								}
				} else {
					// A name that does not yet exist is returned in every mode.
					return outFilename;
				}

			}
		} while (error);
		return null;
	}

	private FileFilter filterFor(String mode) {
		FileFilter ff = null;
		if ("export".equals(mode)) {
			ff = htmlFilter;
		} else if ("load".equals(mode)) {
			ff = projectFilter;
		} else if ("save".equals(mode)) {
			ff = projectFilter;
		} else if ("image".equals(mode)) {
			ff = imageFilter;
		}
		return ff;
	}

	/**
	 * Returns the index of the chosen option (0 to 2) or -1 when the dialog is closed; the third
	 * option is preselected.
	 */
	private int showOverwriteDisk(Component frame, String name) {
		Object[] options = {
				I18N.get( "GUI").getString("FileDialogue.overwriteDiskDialog_option_1"),
				I18N.get( "GUI").getString("FileDialogue.overwriteDiskDialog_option_2"),
				I18N.get( "GUI").getString("FileDialogue.overwriteDiskDialog_option_3") };
		int result = JOptionPane.showOptionDialog(
				frame,
				I18N.get( "GUI").getString("FileDialogue.overwriteDiskDialog_message_{0}",
								name),
						I18N.get( "GUI").getString("FileDialogue.overwriteDiskDialog_windowtitle"),
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
		// a closed dialog returns -1, which is no index into the options
		logger.fine(getClass().getName() + ": overwrite disk dialog returns "
				+ (result >= 0 ? options[result] : String.valueOf(result)));
		return result;
	}

	/**
	 * The demo edition skips the question and returns 0, the code for going on without saving.
	 */
	private int confirmOverwriteMemory() {
		if (!LicenceVersions.demoVersion.equals(LicenceVersions
				.getVersion())) {
			return confirm(null,
					I18N.get("GUI").getString(
							"FileDialogue.overwriteMemoryDialog_message"));
		} else {
			return 0;
		}
	}

	/**
	 * The old and new version numbers are inserted into the localized message.
	 */
	private boolean confirmUpgrade(String oldVersion, String newVersion) {
		return screenState.getDialogHandler()
				.confirmYesNo(
						MessageFormat
						.format(
								I18N.get( "GUI").getString(
										"FileDialogue.upgradable_version_message"),
										new Object[] { oldVersion, newVersion }),
										I18N.get( "GUI").getString(
												"FileDialogue.upgradable_version_title"));
	}

	/**
	 * The parse error can be long, so it is shown in a scrolling text area 500 pixels high.
	 */
	private void showXmlError(InvalidXmlException e) {
		JComponent text = new DecisiveTextArea(e.getLocalizedMessage(), 20, 60,
				screenState);
		JScrollPane messageBox = new JScrollPane(text);
		messageBox.setPreferredSize(new Dimension(text.getPreferredSize().width + 20, 500));
		screenState.getDialogHandler().showMessage(
				messageBox, I18N.get("Errors").getString("FileDialogue.XMLErrorMessageWindowTitle"));
	}

	private void showNoVersionMessage(String fileName) {
		screenState.getDialogHandler().showTextMessage(
				MessageFormat.format(I18N.get("Errors").getString(
						"FileDialogue.no_version_message_{0}"),
						new Object[] { fileName }));
	}

	private void showInvalidVersionMessage(String oldVersion,
			String newVersion) {
		screenState.getDialogHandler().showTextMessage(
				MessageFormat.format(I18N.get("GUI").getString(
						"FileDialogue.invalid_version_message"),
						new Object[] { oldVersion, newVersion }));
	}

	/**
	 * Maps the dialog result to this class's codes: the first option (YES, 0) gives 1 (save
	 * first), the second (NO, 1) gives 0 (go on without saving), and cancel or closing gives 2.
	 */
	public int confirm(Component frame, String message) {
		Object[] options = {
				I18N.get("GUI").getString(
						"FileDialogue.overwriteMemoryDialog_option_1"),
				I18N.get("GUI").getString(
						"FileDialogue.overwriteMemoryDialog_option_2"),
				I18N.get("GUI").getString(
						"FileDialogue.overwriteMemoryDialog_option_3") };
		int answer = JOptionPane.showOptionDialog(
				frame,
				message,
				I18N.get("GUI")
						.getString("FileDialogue.overwriteMemoryDialog_windowtitle"),
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options, options[0]);

		// 1 - answer swaps 0 and 1; every other result, including -1 for a closed dialog, becomes
		// 2.
		switch (answer) {
		case JOptionPane.YES_OPTION:
		case JOptionPane.NO_OPTION:
			answer = 1 - answer;
			break;
		case JOptionPane.CANCEL_OPTION:
		case JOptionPane.CLOSED_OPTION:
		default:
			answer = 2;
			break;
		}

		logger.fine(getClass().getName() + ": overwrite memory dialog returns "
				+ answer);
		return answer;
	}

	
	/**
	 * Stores the result of quit as the action value "quitOption", so whoever fired the action can
	 * read it afterwards; no value is stored when quit throws.
	 */
	private final IDecisiveAction quitItem = new AbstractDecisiveAction("FileDialogue.quit") {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					try{
						this.putValue("quitOption", quit());
					}catch(Exception e){
						LogConfigurator.getErrorHandler().systemError("FileDialog.error_in_{0}", "FileDialogue.quit", e);
					}
				}
			};

	/**
	 * The recent-files menu gets this instance to reach the load and recent-list methods.
	 */
	private final IDecisiveAction loadRecentItem = new FileDialogueRecentMenu(this, "FileDialogue.loadRecent");

	@SuppressWarnings("serial")
	public final IDecisiveAction printItem = new AbstractDecisiveAction("FileDialogue.print") {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Without a container the whole content pane of the frame is printed.
			Container comp = (Container) getArgument(0);
			String headline = (String) getArgument(1);
			PrintRequestAttributeSet set = (PrintRequestAttributeSet) getArgument(2);
			
			if(comp == null){
				comp = screenState.getApplicationFrame().getFrame().getContentPane();
			}
			
			// When the container holds a graph, printing goes through the graph print dialog
			// instead; it is created once and reused with the current graph.
			JGraph graph = GuiUtilities.findGraph(comp);
			
			if(graph != null) {
				if(printDialog == null) {
					printDialog = new PrintDialog(null, graph);
				}
				
				printDialog.setGraph(graph);
				printDialog.setVisible(true);
				
				return;
			}
			
			String projectName = contextManager.getProject().getName();
			String projectDescription = contextManager.getCurrentWorkstep().getDescription();
			
			// The default headline holds the project name, the current workstep description, the
			// user name ("unknown" when not set) and the current time.
			if (headline == null) {
				headline = "<html><h1>" + projectName + "<br>"
						+ projectDescription + "</h1><h2>" + "by "
						+ System.getProperty("user.name", "unknown") + " at "
						+ Calendar.getInstance().getTime().toString()
						+ "</h2></html>";
			}
		
			// On Mac the platform print dialog is used without the preview.
			if (!AppUtils.isMac()) {
				previewAndPrint(headline, comp, set);
			}else{
				printContainer(headline, comp);
			}
		}

		// Lets the user choose a print service, shows a preview of the page and prints only after
		// OK; a null attribute set is replaced by an empty one.
		private void previewAndPrint(final String headline, final Container comp, PrintRequestAttributeSet set) {
			if (set == null) {
				set = new HashPrintRequestAttributeSet();
			}
			PrintService ps = screenState.getDialogHandler().choosePrintService(
					DocFlavor.SERVICE_FORMATTED.PRINTABLE, set);
			// A null service means the choice was cancelled.
			if (ps == null) {
				return;
			}
			DocPrintJob job = ps.createPrintJob();
			HashDocAttributeSet attributes = new HashDocAttributeSet();
			
			// The same Printable draws the preview and the printed page, so both use the same
			// layout.
			Printable p = new Printable() {
				DecisiveLabel label = new DecisiveLabel(headline);
				
				{
					// The label initially takes the container's width; its size is reset to its
					// preferred size for every page drawn.
					label.setSize(comp.getWidth(), label.getHeight());
				}

				Container target = comp;

				public int print(Graphics g, PageFormat pf, int pageIndex)
						throws PrinterException {
					// Everything is placed on one page; any further page index ends the job.
					if (pageIndex != 0) {
						return NO_SUCH_PAGE;
					}

					Rectangle clip = g.getClipBounds();
					// The header takes a tenth of the printable height: a clip 600 wide and 800
					// high gives an 80-pixel header.
					int headerHeight = clip.height / 10;

					// Create border and background for header
					g.drawRect(clip.x, clip.y, clip.width - 1, clip.height - 1);
					g.drawLine(0, headerHeight, clip.width - 1, headerHeight);
					g.setColor(Color.orange);
					g.fillRect(clip.x + 1, clip.y + 1, clip.width - 2,
							headerHeight - 1);

					// Draw the title in the header: clipped inside the border,
					// shifted by 1/33 of the page width
					Graphics2D g2Headline = (Graphics2D) g.create();
					g2Headline.setClip(clip.x + 1, clip.y + 1, clip.width - 2,
							headerHeight - 2);
					// The headline starts 1/33 of the width to the right, about 18 pixels for a
					// 600-wide clip.
					g2Headline.translate((double) clip.x + clip.width / 33,
							clip.y);
					// Size the label to its preferred size
					label.updateUI();
					label.setSize(label.getPreferredSize());
					// Scale depends on height only
					double scale = (double) (headerHeight - 2)
							/ label.getHeight();
					// The headline is scaled to fit the header height: with an 80-pixel header and
					// a 39-pixel label the scale is 78/39 = 2.
					g2Headline.scale(scale, scale);
					try {
						label.print(g2Headline);
					} catch (NullPointerException e) {
						// nothing to print
					}
					g2Headline.scale(1.0 / scale, 1.0 / scale);
					g2Headline.dispose();

					Graphics2D g2 = (Graphics2D) g.create();
					// Clip to the contents section of the page
					g2.setClip(clip.x + 1, clip.y + 1 + headerHeight,
							clip.width - 2, clip.height - 2 - headerHeight);
					
					// Both ratios compare the free area with the container's size; a container of
					// zero width or height gives an infinite ratio.
					double xScale = (double) (clip.width - 2) / target.getWidth();
					double yScale = (double) (clip.height - 2 - headerHeight)
							/ target.getHeight();
					
					// The smaller ratio keeps the aspect ratio: for a 598 by 718 area and a 1196
					// by 718 container the ratios are 0.5 and 1.0, so 0.5 is used.
					scale = Math.min(xScale, yScale);
					
					// If scale is determined by yScale, shift the image so that it
					// will
					// be in the center
					double xDelta = 0;
					// With a 299 by 1436 container the ratios are 2.0 and 0.5; the scaled width is
					// 149.5, so the content is shifted (598 - 149.5) / 2 = 224.25 to the right.
					if (xScale > yScale) {
						// Shift midpoint depends on scaled length
						xDelta = ((clip.width - 2) - scale * target.getWidth()) / 2;
					}
					
					// Translate below the header, centered horizontally
					g2.translate(clip.x + xDelta, clip.y + headerHeight);

					g2.scale(scale, scale);

					try {
						target.print(g2);
					} catch (NullPointerException e) {
						// nothing to print
					}

					// Restore the scale
					g2.scale(1.0 / scale, 1.0 / scale);
					g2.dispose();
					return Printable.PAGE_EXISTS;
				}
			};
			
			// The preview draws the Printable into a 600 by 400 component inside the confirm
			// dialog.
			JComponent preview = new PrintableComponent(this, p);
			preview.setPreferredSize(new Dimension(600, 400));

			// Only OK prints; print errors are shown as error messages.
			if (JOptionPane.showConfirmDialog(null, preview,
					I18N.get("GUI").getString("FileDialogue.Preview"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
				try {
					job.print(new SimpleDoc(p,
							DocFlavor.SERVICE_FORMATTED.PRINTABLE, attributes),
							set);
				} catch (PrintException e) {
					LogConfigurator.getErrorHandler().errorMessage(e.getLocalizedMessage());
				} catch (Exception e) {
					LogConfigurator.getErrorHandler().errorMessage(e.getLocalizedMessage());
				}
			}
		}

		// Uses the same page layout as previewAndPrint, but prints through PrinterJob with its own
		// dialog and no preview.
		private void printContainer(final String headline,	final Container comp) {
			Printable p = new Printable() {
				DecisiveLabel label = new DecisiveLabel(headline);
	
				{
					// The label starts with the container's width and its current height, as in
					// the preview path.
					label.setSize(comp.getWidth(), label.getHeight());
				}

				Container target = comp;

				public int print(Graphics g, PageFormat pf, int pageIndex)
						throws PrinterException {
					if (pageIndex != 0) {
						return NO_SUCH_PAGE;
					}

					Rectangle clip = g.getClipBounds();
					int headerHeight = clip.height / 10;

					// Create border and background for header
					g.drawRect(clip.x, clip.y, clip.width - 1, clip.height - 1);
					g.drawLine(0, headerHeight, clip.width - 1, headerHeight);
					g.setColor(Color.orange);
					g.fillRect(clip.x + 1, clip.y + 1, clip.width - 2,
							headerHeight - 1);

					// Draw the title in the header: clipped inside the border,
					// shifted by 1/33 of the page width
					Graphics2D g2Headline = (Graphics2D) g.create();
					g2Headline.setClip(clip.x + 1, clip.y + 1, clip.width - 2,
							headerHeight - 2);
					g2Headline.translate((double) clip.x + clip.width / 33,
							clip.y);
					// Size the label to its preferred size
					label.updateUI();
					label.setSize(label.getPreferredSize());
					// Scale depends on height only
					double scale = (double) (headerHeight - 2)
							/ label.getHeight();
					g2Headline.scale(scale, scale);
					try {
						label.print(g2Headline);
					} catch (NullPointerException e) {
						// nothing to print
					}
					g2Headline.scale(1.0 / scale, 1.0 / scale);
					g2Headline.dispose();

					Graphics2D g2 = (Graphics2D) g.create();
					// Clip to the contents section of the page
					g2.setClip(clip.x + 1, clip.y + 1 + headerHeight,
							clip.width - 2, clip.height - 2 - headerHeight);

					double xScale = (double) (clip.width - 2) / target.getWidth();
					double yScale = (double) (clip.height - 2 - headerHeight)
							/ target.getHeight();
					scale = Math.min(xScale, yScale);
					// If scale is determined by yScale, shift the image so that it
					// will
					// be in the center
					double xDelta = 0;
					if (xScale > yScale) {
						// Shift midpoint depends on scaled length
						xDelta = ((clip.width - 2) - scale * target.getWidth()) / 2;
					}
					// Translate below the header, centered horizontally
					g2.translate(clip.x + xDelta, clip.y + headerHeight);

					g2.scale(scale, scale);

					try {
						target.print(g2);
					} catch (NullPointerException e) {
						// nothing to print
					}

					// Restore the scale
					g2.scale(1.0 / scale, 1.0 / scale);
					g2.dispose();
					return Printable.PAGE_EXISTS;
				}
			};

			// The default printer job is configured before the dialog, so the user's choices apply
			// to this Printable.
			PrinterJob printerJob = PrinterJob.getPrinterJob();
			printerJob.setPrintable(p);
			// Printing starts only when the user confirms; print failures are written to the error
			// stream.
			boolean doPrint = printerJob.printDialog();
			if (doPrint) {
			    try {
			        printerJob.print();
			    } catch (PrinterException ex) {
			       ex.printStackTrace();
			    }
			}
		}
	};
}
