package de.fenmedor.gui.tools.exchange;

import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.ExtensionFileFilter;
import de.fenmedor.util.LogConfigurator;
import de.fenmedor.ResourceLoader;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.AppUtils;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.thread.RunnableQueue;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Param;
import de.fenmedor.undo.UndoStorage;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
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
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base class of the plugin exchange tools. It provides the import (open) and export actions,
 * which run the jar files of the plugins as external processes.
 */
abstract class PluginExchangeTool extends AbstractSingleSheetTool implements ExchangeTool {

    /**
     * The logger is named after the runtime package of the concrete subclass, so all exchange
     * tools in one package share one logger.
     */
    protected Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
    /**
     * True while an open action runs, false after an export action started; each action sets it
     * first.
     */
    protected boolean importing = true;
    protected RunnableQueue decisiveThread;

    public PluginExchangeTool() {
        super(true, true);
        hierarchical = true;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Resolved in initialize rather than the constructor because children are only looked up
        // here; the background import enqueues on this queue, so importInBackground must not run
        // before initialize.
        decisiveThread = (RunnableQueue) ((ComponentLookup) children.get("ComponentFactory")).findComponent("DecisiveThread");
    }

    /** @return directory where the jar files etc. are **/
    public abstract String getJarDirectory();

    /** @return file ending / suffix with dot and lowercase, like ".pdf", or ".xmi" **/
    public abstract String getFileSuffix();

    /** @param doc document to be imported **/
    protected abstract void importDocument(Document doc);

    /**
     * The method is called when exporting is performed.
     *
     * @return the document which should be written now. It is written automatically by writeDocument.
     * @throws ParserConfigurationException
     **/
    protected abstract Document createDocument() throws ParserConfigurationException;

    /**
     * The open action for the specific plugin.
     */
    protected void openAction(IDecisiveAction action, ActionEvent e) {
        importing = true;
        logger.log(Level.FINE, "starting PMExchangeTool, import action");
        Param p = new Param(); // to be able to call createSheetView, we create a Param view
        p.setStorage(new UndoStorage());
        // A null abstraction means no format was chosen, and the action then does nothing.
        Param jarDef = (Param) createSheetView(p).getAbstraction(); // name of the jar (Supported Formats) to be used in commandName
        if (jarDef != null) {
            String jarName = jarDef.getValue();
            I18N r = I18N.get("GUI");
            logger.log(Level.INFO, r.getString("PMExchangeTool_openAction_jarfile_{0}", jarName));
            if (!"".equals(jarName)) {
                boolean isXmiFile = false;
                int pointIndex = 0;
                ExtensionFileFilter extFilter = null;
                // The intermediate format needs no external jar: the chosen file is already the
                // exchange XML and is opened directly.
                if (I18N.get("Glossary").getString("Fenmedor.intermediate_format.name").equals(jarName)) {
                    isXmiFile = true;
                    String sEnding = ".xml";
                    extFilter = new ExtensionFileFilter(sEnding, new String[] { sEnding });
                } else {
                    // the file ending follows the last underscore of the jar name
                    pointIndex = jarName.lastIndexOf("_");
                    // An underscore at position 0 or none at all gives no ending; then no chooser
                    // is shown and the action ends silently.
                    if (pointIndex > 0) {   // underscore found
                        // Example: jar name "Import_PDF" gives the ending ".pdf"; a trailing
                        // underscore as in "Import_" leaves an empty ending without a dot.
                        String sEnding = jarName.substring(pointIndex + 1, jarName.length()).toLowerCase();
                        if (sEnding.length() > 0) {
                            sEnding = "." + sEnding;  // add point for ending
                        }
                        extFilter = new ExtensionFileFilter(sEnding, new String[] { sEnding });
                        logger.log(Level.FINE, "PMExchangeTool, openAction: File ending = " + sEnding);
                    }
                }
                // Only reached with a filter set: either the intermediate format or a jar name
                // with an underscore after position 0.
                if (isXmiFile || (pointIndex > 0)) {
                    File sourceFile = ((ScreenState2) children.get("Screenstate")).getDialogHandler().showFileDialog(null,
                        1, extFilter, null // title
                    );
                    logger.log(Level.FINER, "selected file = " + sourceFile);
                    if (sourceFile != null) {  //mglw. File-Chooser wurde abgebrochen?
                        String sourceFileString = sourceFile.getAbsolutePath().toString();
                        // The command line is split at spaces, so spaces in the path are encoded
                        // as "#+#"; the plugin jar must turn them back into spaces.
                        String sourceFileReplaced = sourceFileString.replace(" ", "#+#");

                        if (isXmiFile) {
                            performOpenAction(action, e, sourceFileString, true);
                        } else {
                            try {
                                StringBuffer sb = new StringBuffer();
                                // The plugin runs with a 256 MB start and 512 MB maximum heap in
                                // its own JVM.
                                sb.append("java -jar -Xms256m -Xmx512m ");
                                sb.append(getJarDirectory());
                                sb.append(File.separator);
                                sb.append(jarName);
                                sb.append(".jar");
                                sb.append(" ");
                                sb.append(sourceFileReplaced);
                                String commandName = sb.toString();
                                logger.log(Level.INFO, I18N.get("GUI").getString("PMExchangeTool_openAction_commandName_{0}", commandName));
                                Process process = Runtime.getRuntime().exec(commandName);
                                try {
                                    final InputStream outputStream = process.getInputStream();
                                    Thread outputDrainer = new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                byte[] buf = new byte[4096];
                                                while (outputStream.read(buf) != -1) {
                                                }
                                            } catch (IOException ignored) {
                                            }
                                        }
                                    });
                                    outputDrainer.setDaemon(true);
                                    outputDrainer.start();
                                    InputStream errorStream = process.getErrorStream();
                                    InputStreamReader errorInputStreamReader = new InputStreamReader(errorStream);
                                    BufferedReader errorBufferedReader = new BufferedReader(errorInputStreamReader);
                                    StringBuffer sbFirstTry = new StringBuffer();
                                    String sFirstTry;
                                    // The error stream is read to its end before waitFor, so the
                                    // plugin cannot block on a full stderr pipe while this thread
                                    // waits for it.
                                    while((sFirstTry = errorBufferedReader.readLine()) != null) {
                                        sbFirstTry.append(sFirstTry);
                                        sbFirstTry.append("\n");
                                    }
                                    errorBufferedReader.close();
                                    int exitValueFirstTry = process.waitFor();
                                    // A nonzero exit code counts as failure: stdout is drained and
                                    // stderr is logged, and nothing is imported.
                                    if (exitValueFirstTry != 0) {
                                        try {
                                            InputStream inputStream = process.getInputStream();
                                            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                                            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                                            StringBuffer sb2 = new StringBuffer();
                                            String sOutputLine2a;
                                            while((sOutputLine2a = bufferedReader.readLine()) != null) {
                                                sb2.append(sOutputLine2a);
                                                sb2.append("\n");
                                            }
                                            bufferedReader.close();
                                            logger.log(Level.WARNING, I18N.get("Errors").getString("PMExchangeTool.OPEN_ACTION_errorInJarfile_{0}", sbFirstTry.toString()));
                                        } catch (IOException ioExc2) {
                                            logger.log(Level.WARNING, I18N.get("Errors").getString("PMExchangeTool.OPEN_ACTION_errorInJarfile"));
                                            ioExc2.printStackTrace();
                                        }
                                    } else
                                    {
                                        // On success the plugin is expected to have written the
                                        // converted file next to the source, named source path
                                        // plus ".Fenmedor.xml".
                                        performOpenAction(action, e, sourceFileString, false);
                                    }
                                } catch (InterruptedException e1) {
                                    logger.log(Level.WARNING, I18N.get("Errors").getString("PMExchangeTool.OPEN_ACTION_InterruptedException_{0}", e1));
                                }
                            } catch (IOException e1) {
                                logger.log(Level.WARNING, I18N.get("Errors").getString("PMExchangeTool.OPEN_ACTION_fileNotFound_{0}", e1));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     *  performs the open action after a selected source file has been converted to a .xml file
     *  or the .xml file already has been named in sourceFileString
     */
    private void performOpenAction(IDecisiveAction action, ActionEvent e,String sourceFileString, boolean isXmiFile) {
        String destinationFileName = sourceFileString;
        if (!isXmiFile) {
            // Example: "C:\data\model.pdf" becomes "C:\data\model.pdf.Fenmedor.xml".
            destinationFileName += ".Fenmedor.xml";  //extension added to file if not .xml from handling from external .jar
        }
        File file = new File(destinationFileName);
        if (file.exists()) {
            // The second argument is true for a converted temporary file, so the action may delete
            // it after import; a user-picked XML file is passed with false.
            action.withArguments(new Object[] { file, !isXmiFile }).actionPerformed(e);
        } else {
            // No import is started when the expected file is missing, for example when the plugin
            // wrote nothing.
            logger.log(Level.WARNING, I18N.get("Errors").getString("PMExchangeTool.OPEN_ACTION_fileNotThere_{0}",
                    destinationFileName, !isXmiFile));
        }
    }

    /**
     * Imports the given file in the background thread.
     *
     * @param selectedFile Optional fileName to import, if null (old interface) a filechooser is opened
     * @param deleteAfter true shows if the file which is not a ".xml" file should be deleted after
     */
    protected void importInBackground(ActionEvent e, File selectedFile, boolean deleteAfter) {
        if (selectedFile == null) {
            // Only asked for when no file was passed; a cancelled chooser leaves null, which
            // importFromFile ignores.
            selectedFile = ((ScreenState2) children.get("Screenstate")).getDialogHandler().showFileDialogWithExtension(null,
                    1, ".xml", null  // title
            );
        }
        final File importFile = selectedFile;
        logger.log(Level.FINER, "selected file = " + selectedFile);
        ContextManager2 context = (ContextManager2) children.get("ContextManager");
        // The context is switched on the calling thread before the import is queued, so the
        // project definition view is active when the import runs.
        context.setWorkstep("Project_definition");
        decisiveThread.enqueue(new Runnable() {
            public void run() {
                importFromFile(importFile);
                // With the system property "developer" set, converted files are kept for
                // inspection.
                if (System.getProperty("developer") == null) {
                    if (deleteAfter) {
                        logger.log(Level.FINER, "PluginExchangeTool.now delete " + importFile);
                        // The return value of delete is ignored; a file that cannot be deleted
                        // stays without notice.
                        importFile.delete();
                    }
                }
            }

            @Override
            public String toString() {
                // Names the file in the queue entry so a queued or stuck import can be identified
                // in logs.
                return "import(" + importFile + ") in " + super.toString();
            }
        });
    }

    /**
     * Called by importInBackground()
     */
    private void importFromFile(File importedFile) {
        if (importedFile == null) {
            return;
        }
        // This flag stays true if importDocument or a later step throws, because it is only reset
        // at the end of the method.
        AppUtils.importRunning = true;
        // since this method will be called in a background thread,
        // the validation may be stopped and restarted
        ComponentLookup componentFactory = (ComponentLookup) children.get("ComponentFactory");
        ValidatorService valService = (ValidatorService) componentFactory.findComponent("Validators");
        // Validation is stopped during the import and restarted at the end, also on the early
        // returns on parse or schema errors.
        valService.stop();

        Document document = null;
        WaitDialogThread notification = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
        notification.start();

        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // imported files must not pull in external entities
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            builderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.parse(importedFile);
            NodeList interEleList = document.getElementsByTagName("interaction");
            logger.log(Level.INFO, "interactions = " + interEleList.getLength());
            SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // The document is checked against the bundled exchange schema before import; an
            // invalid document is reported and nothing is imported.
            Schema schema = sf.newSchema(new StreamSource(ResourceLoader.getResourceStream("de/fenmedor/gui/tools/exchange/Fenmedor_exchange_format.xsd")));
            Validator validator = schema.newValidator();
            try {
                validator.validate(new DOMSource(document));
            } catch (SAXException exc) {
                notification.destroy();
                LogConfigurator.getErrorHandler().userError("PMExchangeTool_invalid_document_{0}", exc);
                // Returning here resets AppUtils.importRunning and restarts validation first.
                AppUtils.importRunning = false;
                valService.start();
                return;
            }
        } catch (SAXException saxeExcp) {
            notification.destroy();
            LogConfigurator.getErrorHandler().userError("PMExchangeTool_SAXException_{0}", saxeExcp);
            AppUtils.importRunning = false;
            valService.start();
            return;
        } catch (IOException ioExcp) {
            notification.destroy();
            LogConfigurator.getErrorHandler().userError("PMExchangeTool_IOException_{0}", ioExcp);
            AppUtils.importRunning = false;
            valService.start();
            return;
        } catch (ParserConfigurationException e) {
            notification.destroy();
            LogConfigurator.getErrorHandler().userError("PMExchangeTool_ParserConfigurationException_{0}", e);
            AppUtils.importRunning = false;
            valService.start();
            return;
        }

        if (document != null) {
            importDocument(document);
            SheetTool moTool = screenState.getToolPanel();
            // if the DiagramTool is actually selected, change selection so that the imported Elements show up
            if (moTool != null) {
                // Clearing the selection of an active DiagramTool makes it show the newly imported
                // elements.
                if (moTool.getRole().equals("DiagramTool")) {
                    moTool.select(null);
                }
            }
        }
        AppUtils.importRunning = false;
        notification.destroy();
        // since this method will be called in a background thread
        // now the validation may be restarted
        valService.start();
    }

    /**
     * Exports the project with the jar file of the chosen format.
     */
    protected void exportAction(ActionEvent e) {
        importing = false;
        // importing is false from here on, which the subclasses may read while exporting.
        logger.log(Level.FINE, "starting PMExchangeTool, import action");
        Param p = new Param();// to be able to call createSheetView, we create a Param view
        p.setStorage(new UndoStorage());
        Param jarDef = (Param) createSheetView(p).getAbstraction();// name of the jar (Supported Formats) to be used in
        // commandName
        if (jarDef != null) {
            String jarName = jarDef.getValue();
            I18N r = I18N.get("GUI");
            logger.log(Level.INFO, r.getString("PMExchangeTool_openAction_jarfile_{0}", jarName));
            if (!"".equals(jarName)) {
                // the file ending follows the last underscore of the jar name
                int pointIndex = jarName.lastIndexOf("_");
                // Without an underscore after position 0 the ending stays null, so the default
                // name ends in ".null" and the filter is built from null.
                String sEnding = null;
                if (pointIndex > 0) {// underscore found
                    sEnding = jarName.substring(pointIndex + 1, jarName.length()).toLowerCase();
                }
                ConfirmDialog moHandler = ((ScreenState2) children.get("Screenstate")).getDialogHandler();
                String chooserTitle = I18N.get("GUI").getString("PMExchangeTool.EXPORT_ACTION_chooserTitle");
                ContextManager2 context = (ContextManager2) children.get("ContextManager");
                File destinationFile = null;
                try {
                    // The default file is created in the working directory so the chooser can
                    // preselect it; if the user picks another file, this empty file remains.
                    String defaultDestination = context.getProject().getName() + "." + sEnding;
                    destinationFile = new File(defaultDestination);
                    if (!destinationFile.exists()) {
                        destinationFile.createNewFile();
                    }
                } catch (IOException e1) {
                    logger.log(
                        Level.INFO,
                        I18N.get("Errors").getString(
                            "PMExchangeTool.EXPORT_ACTION_no_default_destination_file_is_created_becauseof_{0}", e1));
                }
                destinationFile = moHandler.showFileDialog(destinationFile, 1,
                    new ExtensionFileFilter(sEnding, new String[] { sEnding }), chooserTitle);
                if (destinationFile == null) {
                    return;
                }
                logger.log(Level.FINER, "destination file = " + destinationFile);
                // The project is first written as exchange XML under the project name plus the
                // tool's suffix, then handed to the plugin for conversion.
                File sourceFile = writeDocument(null);
                logger.log(Level.FINER, "exported file = " + sourceFile);
                StringBuffer sb = new StringBuffer();
                sb.append("java -jar ");
                sb.append(getJarDirectory());
                sb.append(File.separator);
                sb.append(jarName);
                sb.append(".jar");
                sb.append(" ");
                // Spaces are encoded as "#+#" because the command line is split at spaces; the
                // plugin must decode them.
                sb.append(sourceFile.toString().replace(" ", "#+#"));
                sb.append(" ");
                sb.append(destinationFile.toString().replace(" ", "#+#"));
                sb.append(" ");
                sb.append("export");
                String commandName = sb.toString();
                logger.log(Level.INFO, r.getString("PMExchangeTool_openAction_commandName_{0}", commandName));
                try {
                    // The export process is started without waiting or reading its streams, so its
                    // exit code and errors are never seen here.
                    Runtime.getRuntime().exec(commandName);
                } catch (IOException e1) {
                    logger.log(Level.WARNING, I18N.get("Errors").getString("PMExchangeTool.OPEN_ACTION_errorInJarfile"));
                }
            }
        }
    }

    /**
     * The document is written into a file with the given fileName or the name of the corresponding project (if
     * fileName is null) and with the ending of the each tool. The method is called by the plugin exchange
     * tools during the export action.
     *
     * @param fileName the name of the file which should be used for storing the generated XML.
     */
    protected File writeDocument(String fileName) {
        File file = null;
        ContextManager2 context = (ContextManager2) children.get("ContextManager");
        if (fileName == null) {
            // Example: project "Sales" with suffix ".xmi" gives "Sales.xmi", relative to the
            // working directory.
            fileName = context.getProject().getName() + getFileSuffix();
        }
        WaitDialogThread notification = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
        try {
            notification.start();
            Document doc = createDocument();
            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer = transFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(doc);
            file = new File(fileName);
            // An existing file is overwritten by the stream below, so the export always replaces a
            // file of the same name.
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream xmlfile = new FileOutputStream(file);
            StreamResult result = new StreamResult(xmlfile);
            transformer.transform(source, result);
            // The stream is closed only when transform succeeds; on an exception it is left open.
            xmlfile.close();
        } catch (TransformerConfigurationException transcE) {
            LogConfigurator.getErrorHandler().userError("PMExchangeTool_TransformerConfigurationException_{0}", transcE);
        } catch (TransformerException transE) {
            LogConfigurator.getErrorHandler().userError("PMExchangeTool_TransformerException_{0}", transE);
        } catch (ParserConfigurationException e) {
            LogConfigurator.getErrorHandler().userError("PMExchangeTool_ParserConfigurationException_{0}", e);
        } catch (IOException e) {
            LogConfigurator.getErrorHandler().userError("PMExchangeTool_IOException_{0}", e);
        } finally {
            notification.destroy();
        }
        // The file is returned even if writing failed, and it is null only when the failure came
        // before the file object was created.
        return file;
    }
}
