/*
 * Exchange tool that imports and exports models as mind-map exchange XML through the plugin
 * exchange base class. initialize registers four actions: the two user-facing ones hand off to the
 * base class's openAction and exportAction, while the intermediate ones start the background
 * import or write the document. The conversion is delegated to the "MindMapExchangeMethods"
 * component from the "ComponentFactory" child, which turns a DOM document into the model and back.
 * Each sheet is a new MindMapExchangeControl listing the plugins.
 */
package de.fenmedor.gui.tools.exchange;

import de.fenmedor.IFileDialogue;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.exchange.ExchangeMethods2;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.AppUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Exchange tool for reading models from MindMappgin-Tools and exporting models
 * to MindMapping-Tools.
 */
public class MindMapExchangeTool extends PluginExchangeTool implements ExchangeTool {
 
  private final IDecisiveAction intermediateImportAction = new AbstractDecisiveAction("MindMapExchangeTool.intermediateImport") {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Argument 0 must be the file to read and argument 1 a non-null Boolean, or the casts and
      // unboxing throw.
      File consistencyFile = (File)getArgument(0);
      boolean boolAddVariables = ((Boolean)getArgument(1)).booleanValue();
      importInBackground(e, consistencyFile, boolAddVariables);
    }
  };
  
  private final IDecisiveAction importAction = new AbstractDecisiveAction("MindMapExchangeTool.import") {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Hands the intermediate import action to the base class's openAction instead of importing
      // directly.
      openAction(intermediateImportAction, e);
    }
    @Override
    public void refresh() {
      // Licence gate shared by the three refresh methods: demo disables the action; starter
      // enables it only up to 20 calculation elements in the current project, so 20 stays enabled
      // and 21 disables it; any other version enables it.
      if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())) {
        setEnabled(false);
      } else if (LicenceVersions.starterVersion.equals(LicenceVersions.getVersion())) {
        List factors = ProjectElements.getCalculationElements(((ContextManager2) children.get("ContextManager")).getProject());
        logger.log(Level.FINE, "MindMapExchangeTool:factors size = " + factors.size());
        if (factors.size() > 20) {
          setEnabled(false);
        } else {
          setEnabled(true);
        }
      } else {
        setEnabled(true);
      }
    }
  };

  private final IDecisiveAction intermediateExportAction = new AbstractDecisiveAction("MindMapExchangeTool.intermediateExport") {
    @Override
    public void actionPerformed(ActionEvent e) {
      writeDocument(null);
    }
    @Override
    public void refresh() {
      if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())) {
        setEnabled(false);
      } else if (LicenceVersions.starterVersion.equals(LicenceVersions.getVersion())) {
        List factors = ProjectElements.getCalculationElements(((ContextManager2) children.get("ContextManager")).getProject());
        logger.log(Level.FINE, "MindMapExcangeTool:factors size = " + factors.size());
        if (factors.size() > 20) {
          setEnabled(false);
        } else {
          setEnabled(true);
        }
      } else {
        setEnabled(true);
      }
    }
};

  private final IDecisiveAction exportAction = new AbstractDecisiveAction("MindMapExchangeTool.export") {
    @Override
    public void actionPerformed(ActionEvent e) {
      exportAction(e);
    }
    @Override
    public void refresh() {
      if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())) {
        setEnabled(false);
      } else if (LicenceVersions.starterVersion.equals(LicenceVersions.getVersion())) {
        List factors = ProjectElements.getCalculationElements(((ContextManager2) children.get("ContextManager")).getProject());
        logger.log(Level.FINE, "MindMapExcangeTool:factors size = " + factors.size());
        if (factors.size() > 20) {
          setEnabled(false);
        } else {
          setEnabled(true);
        }
      } else {
        setEnabled(true);
      }
    }
  };

  public MindMapExchangeTool() {
    super();
  }

  @Override
  public void initialize() {
    super.initialize();
    // Registered in initialize because the "ActionRegistry" child is looked up here.
    IActionRegistry ar = (IActionRegistry) children.get("ActionRegistry");
    ar.registerAction(intermediateImportAction);
    ar.registerAction(importAction);
    ar.registerAction(intermediateExportAction);
    ar.registerAction(exportAction);
  }

  @Override
  protected ISheet instantiateSheet(Object node) {
    // A new control per call, whose abstraction is the node; PluginExchangeControl casts it to
    // Param, so the node must be a Param or null.
    ISheet s = new MindMapExchangeControl(this);
    s.setAbstraction(node);
    return s;
  }

  @Override
  public String getTitle() {
    // importing is a base-class flag; the title follows it.
    if (importing) {
      return I18N.get("GUI").getString("MindMapExchangeTool.import_title");
    } else {
      return I18N.get("GUI").getString("MindMapExchangeTool.export_title");
    }
  }

  @Override
  public String getJarDirectory() {
    return AppUtils.resolveJarFile(IFileDialogue.modelerPath).getPath();
  }
  
  @Override
  protected void importDocument(Document doc) {
    // Import and export both fetch this component on each call, so the "ComponentFactory" child
    // must be present.
    ExchangeMethods2 em = (ExchangeMethods2) ((ComponentLookup) children.get("ComponentFactory")).findComponent("MindMapExchangeMethods");
    em.importDocument(doc);
  }

  @Override
  protected Document createDocument() throws ParserConfigurationException {
    // A fresh DocumentBuilder per export; the exchange methods build and return the whole document
    // with it.
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    ExchangeMethods2 em = (ExchangeMethods2) ((ComponentLookup) children.get("ComponentFactory")).findComponent("MindMapExchangeMethods");
    return em.exportDocument(builder);
  }

  @Override
  public String getFileSuffix() {
    // Suffix this tool reports for its exchange files.
    return "_MindMapExchange.xml";
  }
}
