/*
 * Adds a process-model XML exchange to the plugin exchange tool, with four registered actions for
 * import and export. Import runs the import action, which hands the intermediate import action to
 * openAction; the intermediate action forwards a File and a Boolean argument to
 * importInBackground. Building and reading documents is delegated to the "PMExchangeMethods"
 * component from the component factory. The tool also supplies its title, sheet, jar directory and
 * file suffix. initialize must run before the actions can be reached through the registry.
 */
package de.fenmedor.gui.tools.exchange;

import de.fenmedor.IFileDialogue;
import de.fenmedor.AppUtils;
import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.exchange.ExchangeMethods;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Calendar;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

class PMExchangeTool extends PluginExchangeTool implements ExchangeTool {

    private final IDecisiveAction intermediateImportAction = new DecisiveAction(
            "PMExchangeTool.intermediateImport") {
        @Override
        public void actionPerformed(ActionEvent event) {
            // Argument 0 must be a File and argument 1 a Boolean; a null Boolean fails with
            // NullPointerException on unboxing, and other types fail with ClassCastException.
            PMExchangeTool.this.importInBackground(event, (File) getArgument(0), ((Boolean) getArgument(1)).booleanValue());
        }
    };

    private final IDecisiveAction importAction = new DecisiveAction("PMExchangeTool.import") {
        @Override
        public void actionPerformed(ActionEvent event) {
            // Import goes through openAction with the intermediate action rather than importing
            // directly, so the import itself runs only when that intermediate action is invoked.
            PMExchangeTool.this.openAction(intermediateImportAction, event);
        }
    };

    private final IDecisiveAction intermediateExportAction = new DecisiveAction(
            "PMExchangeTool.intermediateExport") {
        @Override
        public void actionPerformed(ActionEvent event) {
            PMExchangeTool.this.writeDocument(null);
        }
    };

    private final IDecisiveAction exportAction = new DecisiveAction("PMExchangeTool.export") {
        @Override
        public void actionPerformed(ActionEvent event) {
            PMExchangeTool.this.exportAction(event);
        }
    };

    public PMExchangeTool() {
    }

    @Override
    public void initialize() {
        // The base initialization runs before the "ActionRegistry" child is looked up.
        super.initialize();

        // A missing entry gives null, and registering on it throws NullPointerException.
        IActionRegistry actionRegistry = (IActionRegistry) children.get("ActionRegistry");
        actionRegistry.registerAction(intermediateImportAction);
        actionRegistry.registerAction(importAction);
        actionRegistry.registerAction(intermediateExportAction);
        actionRegistry.registerAction(exportAction);
    }

    @Override
    protected void importDocument(final Document doc) {
        Calendar.getInstance();

        // The methods component is looked up again on every call, with no caching, and the same
        // lookup is used in createDocument.
        ExchangeMethods m = (ExchangeMethods) ((ComponentLookup) children.get("ComponentFactory"))
                .findComponent("PMExchangeMethods");
        m.importData(doc);

        logger.log(Level.INFO, I18N.get("GUI").getString("PMExchangeTool.ImportFinished"));

        Calendar.getInstance();

    }

    @Override
    protected Document createDocument() throws ParserConfigurationException {
        // A new factory and builder are made for each document, then given to the methods
        // component to fill.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        ExchangeMethods m = ((ExchangeMethods) ((ComponentLookup) children.get("ComponentFactory"))
                .findComponent("PMExchangeMethods"));
        return m.createDocument(documentBuilder);
    }

    @Override
    protected ISheet instantiateSheet(Object abstraction) {
        ISheet exchangeControl = new PMExchangeControl(this);
        exchangeControl.setAbstraction(abstraction);
        return exchangeControl;
    }

    @Override
    public String getTitle() {
        // The importing flag picks the import or export title from the "GUI" bundle.
        if (importing) {
            return I18N.get("GUI").getString("PMExchangeTool.import_title");
        } else {
            return I18N.get("GUI").getString("PMExchangeTool.export_title");
        }
    }

    @Override
    public String getJarDirectory() {
        return AppUtils.resolveJarFile(IFileDialogue.processModelerPath).getPath();
    }

    @Override
    public String getFileSuffix() {
        // The suffix marks exchange files of this format.
        return "_PMExchange.xml";
    }
}
