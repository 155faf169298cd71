package de.fenmedor.gui.tools.exchange;

import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.ExtensionFileFilter;
import de.fenmedor.LicenceCommands;
import de.fenmedor.Resources;
import de.fenmedor.gui.FileDialogs;
import de.fenmedor.gui.GuiContext;
import de.fenmedor.gui.WaitDialog;
import de.fenmedor.gui.thread.DecisiveThread;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.GuiTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentFactory;
import de.fenmedor.methods.validation.ValidatorRegistry;
import de.fenmedor.model.ContextManager;
import de.fenmedor.model.elems.Param;
import de.fenmedor.undo.OutermostTransaction;
import de.fenmedor.util.ErrorReporter;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

abstract class PluginExchangeTool extends AbstractSingleSheetTool implements ExchangeTool {

	/**
	 * Logger
	 */
	protected Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

	/**
	 * Flag indicating whether currently importing objects (or exporting).
	 */
	protected boolean importing = true;
	
	/**
	 * Thread that runs the import asynchronously.
	 */
	protected DecisiveThread decisiveThread;
	
	/**
	 * Constructor.
	 */
	public PluginExchangeTool() {
		super(true, true);
		this.enabled = true;
	}

	/** Init all components that this tool needs to work.
	 */
	@Override
	public void initComponents() {
		super.initComponents();
		// This must run before importFile, because decisiveThread stays null until here and
		// importFile queues its work on it.
		decisiveThread = (DecisiveThread)((ComponentFactory)components.get("ComponentFactory")).getComponent("DecisiveThread");
	}
	
	/**
	 * Return the directory containing the needed jarfile(s).
	 */
	public abstract String getJarDirectory();

	/**
	 * return The extension of the file(s) containing the exported data.
	 */
	public abstract String getFileExtension();
	
	/**
	 * Import a document and add its contents to the model.
	 * 
	 * @param document
	 *            A XML document conforming
	 *            to the Fenmedor_exchange_format.xsd
	 */
	protected abstract void importDocument(Document document);
	
	/**
	 * Create a XML document representation of the objects to export.
	 * 
	 * @return a XML document containing the objects to export.
	 * @throws ParserConfigurationException
	 */
	protected abstract Document createDocument() throws ParserConfigurationException;
	

	/**
	 * File import action:
	 * converts a chosen file with the import plugin and opens the result.
	 */
	protected void runImportPlugin(final IDecisiveAction action, final ActionEvent ev) {
		// The flag is set before any dialog, so it records the direction even when the user
		// cancels.
		importing = true;
		logger.log(Level.FINE, "starting PMExchangeTool, import action");
		Param paramParam = new Param();
		paramParam.setStorage(new OutermostTransaction());
		// A null result ends the action without touching any file or process.
		paramParam = (Param)(editElement(paramParam).getAbstraction());
		if (null != paramParam) {
			String jarFile = paramParam.getValue();
			logger.log(Level.INFO, I18N.get("GUI").getString("PMExchangeTool_openAction_jarfile_{0}", jarFile));
			if (!"".equals(jarFile)) {
				// The text after the last underscore gives the file ending; e.g. "conv_XMI" has
				// index 4, giving "xmi" and then ".xmi". With no underscore (-1), or only a
				// leading one (0), nothing more happens.
				int index = jarFile.lastIndexOf("_");
				if (index > 0) {
					String fileEnding = jarFile.substring(index + 1, jarFile.length()).toLowerCase();
					// An underscore as the last character yields an empty ending, which is left
					// without a dot.
					if (fileEnding.length() > 0) {
						fileEnding = "." + fileEnding;
					}
					logger.log(Level.FINE, "PMExchangeTool, openAction: File ending = " + fileEnding);
					final FileDialogs sc = ((GuiContext) components.get("Screenstate")).getFileDialogs();
					File file = sc.chooseFile(null, 1, new ExtensionFileFilter(fileEnding, new String[] { fileEnding }), null);
					logger.log(Level.FINER, "selected file = " + file);
					if (null != file) {
						String filePath = file.getAbsolutePath().toString();
						try {
							StringBuffer commandBuf = new StringBuffer();
							commandBuf.append("java -jar ");
							commandBuf.append(getJarDirectory());
							commandBuf.append(File.separator);
							commandBuf.append(jarFile);
							commandBuf.append(".jar");
							commandBuf.append(" ");
							// Runtime.exec(String) splits the command on whitespace, so spaces in
							// the path are replaced by "#+#" to keep the path a single argument.
							commandBuf.append(filePath.replace(" ", "#+#"));
							String commandName = commandBuf.toString();
							logger.log(Level.INFO, I18N.get("GUI").getString("PMExchangeTool_openAction_commandName_{0}", commandName));
							Process process = Runtime.getRuntime().exec(commandName);
							boolean success = false;
							try {
								final InputStream out = process.getInputStream();
								// Standard output is read and discarded on a separate daemon
								// thread. The child then cannot stall on a full output pipe while
								// this thread reads standard error, and the reader does not keep
								// the JVM alive.
								Thread drainer = new Thread(new Runnable() {
									public void run() {
										try {
											byte[] buf = new byte[4096];
											while (out.read(buf) != -1) {
											}
										} catch (IOException ignored) {
										}
									}
								});
								drainer.setDaemon(true);
								drainer.start();
								// check, if the process finished normally. If yes, then the converted file should be found where it should be found, 
								// the name composed from the original imported filename plus the fixed ending ".Fenmedor.xml"
								InputStream is = process.getErrorStream();
								InputStreamReader isr = new InputStreamReader(is);
								BufferedReader br = new BufferedReader(isr);
								String line;
								StringBuffer msgBuf = new StringBuffer();
								// Reading standard error to its end blocks the caller until the
								// converter closes that stream, normally when it exits.
								while ((line = br.readLine()) != null) {
									msgBuf.append(line);
									msgBuf.append("\n");
								} // while
								br.close();
								// waitFor returns the exit code; anything other than 0 counts as
								// failure, and the warning carries the standard error text
								// collected above.
								if (0 != process.waitFor()) {
									try {
										is = process.getInputStream();
										isr = new InputStreamReader(is);
										br = new BufferedReader(isr);
										StringBuffer msgBuf2 = new StringBuffer();
										while ((line = br.readLine()) != null) {
											msgBuf2.append(line);
											msgBuf2.append("\n");
										} // while
										br.close();
										logger.log(Level.WARNING, I18N.get("Errors").getString("PMExchangeTool.OPEN_ACTION_errorInJarfile_{0}", msgBuf.toString()));
									} catch (IOException ex) {
										String msg = I18N.get("Errors").getString("PMExchangeTool.OPEN_ACTION_errorInJarfile");
										logger.log(Level.WARNING, msg);									
									}
								} else {
									success = true;
								}
								
								// process returned 0, hence it was running ok.
								if (success) {	
									// test for a certain new file: start with name of imported file, then add a certain ending				
									String exportedFile = filePath + ".Fenmedor.xml";
									File exportFile = new File(exportedFile);

									if (exportFile.exists()) {
										// The action is called with an array holding only the
										// converted file, and is run with the original event.
										action.copyWithArgs(new Object[] { exportFile }).actionPerformed(ev);
									} else {
										logger.log(Level.WARNING, I18N.get("Errors").getString("PMExchangeTool.OPEN_ACTION_fileNotThere_{0}", exportedFile));
									}
								}
							} catch (InterruptedException ex) {
								// Interruption and exec failures are only logged; no dialog or
								// exception reaches the caller.
								logger.log(Level.WARNING, I18N.get("Errors").getString("PMExchangeTool.OPEN_ACTION_InterruptedException_{0}", ex));									
							}
						} catch (IOException ex) {
							logger.log(Level.WARNING, I18N.get("Errors").getString("PMExchangeTool.OPEN_ACTION_fileNotFound_{0}", ex));
						}
					}
				}					
			} 
		}
	}
		
		
		
		
		
	/** Executes the file importing.
	 * 
	 * @param ev
	 */
	protected void importFile(ActionEvent ev, File originalFile) {

		// Choose a file with the import chooser.
		//
		final File finalFile;
		// Without a given file the user picks one limited to ".xml"; a given file skips the
		// chooser.
		if (originalFile == null) {
			// brauch einen filechooser
			final FileDialogs sc = ((GuiContext) components.get("Screenstate")).getFileDialogs();
			File file2 = sc.chooseFile(null, 1, ".xml", null);
			finalFile = file2;
		} else {
			finalFile = originalFile;
		}
			
		logger.log(Level.FINER, "selected file = " + finalFile);
		// load and validate asynchronously.
		decisiveThread.execute(new Runnable() {

			@Override
			public void run() {
				// Loading runs on decisiveThread, not on the calling thread, so importFile returns
				// before the import finishes.
				loadAndValidate(finalFile);
				
				/* delete at end 
				 */
				if (System.getProperty("developer") == null) {
					logger.log(Level.FINER, "PluginExchangeTool.now delete " + finalFile);
					finalFile.delete();
				}
			}

			@Override
			public String toString() {
				// Gives the queued task a readable name that shows the file being imported.
				return "import(" + finalFile + ") in " + super.toString();
			}});
	}

	/**
	 * Loading follows a fixed order: batch mode on, validators suspended, wait dialog, parse,
	 * schema check, importDocument, then everything restored. Each early return restores batch
	 * mode and the validators itself.
	 */
	private void loadAndValidate(File file) {
		
		/* catch errors */
		if (file == null) {
			return;
		}
			
		// Batch mode and suspended validators are undone at the end, also on the early returns on
		// parse or validation errors below.
		LicenceCommands.batchMode = true;

		// Suspend the validators while loading.
		ValidatorRegistry validators = (ValidatorRegistry) ((ComponentFactory) components
				.get("ComponentFactory")).getComponent("Validators");
		// Suspending keeps validation from running while importDocument changes the model. Every
		// exit path below calls resume to match it.
		validators.suspend();

		// Parse and validate the input stream.
		org.w3c.dom.Document czDocument = null;
		WaitDialog waitDialog = null;
		try {
			waitDialog = new WaitDialog(I18N.get("GUI")
					.getString("WaitMessage.text"));
			waitDialog.start();

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// External entities and external DTD loading are turned off, so parsing reads only the
			// given file. An unsupported feature raises ParserConfigurationException, which is
			// caught below.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			czDocument = docBuilder.parse(file);
			// The "interaction" count is computed only when INFO is enabled, so the tree walk is
			// skipped otherwise.
			if (logger.isLoggable(Level.INFO)) {
				logger.log(
						Level.INFO,
						"interactions = "
								+ czDocument
										.getElementsByTagName("interaction")
										.getLength());
			}
			SchemaFactory schemaFactory = SchemaFactory
					.newInstance("http://www.w3.org/2001/XMLSchema");
			// The schema is built from the bundled XSD resource on every load.
			Schema schema = schemaFactory
					.newSchema(new StreamSource(
							Resources
									.openResourceStream("de/fenmedor/gui/tools/exchange/Fenmedor_exchange_format.xsd")));
			Validator validator = schema.newValidator();
			try {
				// The already parsed DOM is validated. An invalid document is reported and the
				// method returns before importDocument, so the model is left unchanged.
				validator.validate(new DOMSource(czDocument));
			} catch (SAXException saxex) {
				waitDialog.destroy();
				ErrorReporter.getInstance().report(
						"PMExchangeTool_invalid_document_{0}", (Object) saxex);
				LicenceCommands.batchMode = false;
				validators.resume();
				return;
			}
		} catch (SAXException saxex) {
			// Parse errors, I/O errors and parser setup errors all take the same path: close the
			// dialog, report, and restore both flags.
			waitDialog.destroy();
			ErrorReporter.getInstance().report("PMExchangeTool_SAXException_{0}",
					(Object) saxex);
			LicenceCommands.batchMode = false;
			validators.resume();
			return;
		} catch (IOException ioex) {
			waitDialog.destroy();
			ErrorReporter.getInstance().report("PMExchangeTool_IOException_{0}",
					ioex);
			LicenceCommands.batchMode = false;
			validators.resume();
			return;
		} catch (ParserConfigurationException pocex) {
			waitDialog.destroy();
			ErrorReporter.getInstance().report(
					"PMExchangeTool_ParserConfigurationException_{0}", pocex);
			LicenceCommands.batchMode = false;
			validators.resume();
			return;
		}

		// Import the document.
		//
		if (czDocument != null) {
			importDocument(czDocument);
			
			// After an import while the diagram tool is current, its selection is cleared.
			GuiTool cur = toolManager.getCurrentTool();
			if (cur != null && cur.getName().equals("DiagramTool")) {
				cur.setSelection((Object) null);
			}
			
		}

		// Batch mode is switched off before the validators resume.
		LicenceCommands.batchMode = false;
		waitDialog.destroy();

		validators.resume();
	}


	
	
	
	/** File export action:
	 * exports the model and runs the export plugin on it.
	 * 
	 * @param ev
	 */
	protected void exportViaPlugin(ActionEvent ev) {
		// Marks the tool as exporting for the rest of this action.
		importing = false;
		logger.log(Level.FINE, "starting PMExchangeTool, import action");
		Param paramParam = new Param();
		paramParam.setStorage(new OutermostTransaction());
		paramParam = (Param)(editElement(paramParam).getAbstraction());
		if (null != paramParam) {
			String jarFile = paramParam.getValue();
			logger.log(Level.INFO, I18N.get("GUI").getString("PMExchangeTool_openAction_jarfile_{0}", jarFile));
			if (!"".equals(jarFile)) {
				// Unlike import, the ending gets no dot; e.g. "conv_XMI" gives "xmi". If the name
				// has no underscore past position 0, fileEnding stays null.
				int index = jarFile.lastIndexOf("_");
				String fileEnding = null;
				if (index > 0) {
					fileEnding = jarFile.substring(index + 1, jarFile.length()).toLowerCase();
				}
				final FileDialogs sc = ((GuiContext) components.get("Screenstate")).getFileDialogs();
				final String title = I18N.get("GUI").getString("PMExchangeTool.EXPORT_ACTION_chooserTitle");
				// generate filename
				ContextManager contextManager = (ContextManager)components.get("ContextManager");
				File nextFile = null;
				try {
					// The default destination is the current model's name plus the ending,
					// relative to the working directory; e.g. model "Shop" gives "Shop.xmi". It is
					// created empty if missing so the chooser can offer it.
					String filePath = contextManager.getCurrentModel().getName() + "." + fileEnding;
					nextFile = new File(filePath);
					if(!nextFile.exists()) {
						nextFile.createNewFile();
					}
				} catch(IOException e) {
					// A creation failure is only logged, and the chooser still receives the path
					// built above.
					logger.log(Level.INFO, I18N.get("Errors").getString("PMExchangeTool.EXPORT_ACTION_no_default_destination_file_is_created_becauseof_{0}", e));
				}
		
				File file = sc.chooseFile(nextFile, 1, new ExtensionFileFilter(fileEnding, new String[] { fileEnding }), title);
				// Cancelling the chooser ends the export before any XML is written.
				if (file == null) {
					return;
				}
				logger.log(Level.FINER, "destination file = " + file);
				// The model is written first as XML under its default name; this file is the
				// converter's input.
				File exportedFile = exportToFile(null);
				logger.log(Level.FINER, "exported file = " + exportedFile);
				StringBuffer commandBuf = new StringBuffer();
				commandBuf.append("java -jar ");
				commandBuf.append(getJarDirectory());
				commandBuf.append(File.separator);
				commandBuf.append(jarFile);
				commandBuf.append(".jar");
				commandBuf.append(" ");
				// The command ends up as "java -jar <dir>/<jar>.jar <xml file> <destination>
				// export", with spaces in both paths encoded as "#+#".
				commandBuf.append(exportedFile.toString().replace(" ", "#+#"));
				commandBuf.append(" ");
				commandBuf.append(file.toString().replace(" ", "#+#"));
				commandBuf.append(" ");
				commandBuf.append("export");
				String commandName = commandBuf.toString();
				logger.log(Level.INFO, I18N.get("GUI").getString("PMExchangeTool_openAction_commandName_{0}", commandName));
				try {
					// The converter is started without waiting, so its exit code and output are
					// not checked here.
					Runtime.getRuntime().exec(commandName);
				} catch (IOException ex) {
					String msg = I18N.get("Errors").getString("PMExchangeTool.OPEN_ACTION_errorInJarfile");
					logger.log(Level.WARNING, msg);									
				}
			} 
		}
	}

	/**
	 * Method actually doing the file export.
	 * 
	 * @return the written file
	 */
	protected File exportToFile(String filePath) {
		// f stays null if the failure comes before the file is named, e.g. when createDocument
		// throws.
		File f = null;
		
		ContextManager contextManager = (ContextManager)components.get("ContextManager");
		if(filePath == null) {
			// getFileExtension is appended as is, so any dot must be part of it; e.g. "Shop" +
			// ".xml".
			filePath = contextManager.getCurrentModel().getName() + this.getFileExtension();
		}

		// Display wait dialog.
		WaitDialog waitDialog = new WaitDialog(I18N.get("GUI").getString("WaitMessage.text"));
		// Create XML document and transform it.
		try {
			waitDialog.start();
			Document doc = createDocument();
			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer transformer = transFactory.newTransformer();
			// Output is indented line by line instead of being written as one long line.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); // indent
																		// line
																		// by
																		// line
			StreamResult result = null;
			DOMSource source = new DOMSource(doc);
			f = new File(filePath);
			// A missing target is created first; the stream below overwrites any existing content.
			if(!f.exists()) {
				f.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(f);
			result = new StreamResult(fos);
			transformer.transform(source, result);
			fos.close();
		} catch (TransformerConfigurationException e) {
			// Each failure is reported and still returns f, so callers get the path even when
			// nothing was written.
			ErrorReporter.getInstance().report("PMExchangeTool_TransformerConfigurationException_{0}", e);
			return f;
		} catch (TransformerException e) {
			ErrorReporter.getInstance().report("PMExchangeTool_TransformerException_{0}", e);
			return f;
		} catch (ParserConfigurationException e) {
			ErrorReporter.getInstance().report("PMExchangeTool_ParserConfigurationException_{0}", e);
			return f;
		} catch (IOException e) {
			ErrorReporter.getInstance().report("PMExchangeTool_IOException_{0}", e);
			return f;
		} finally {
			// The wait dialog is closed on every path, including the early returns.
			waitDialog.destroy();
		}
		return f;
	}


}
