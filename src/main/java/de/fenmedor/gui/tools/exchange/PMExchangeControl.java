/*
 * Plugin-selection sheet for the process modeler exchange tool, listing jar files from the
 * directory resolved from the process modeler path; because its tool is a PMExchangeTool,
 * PluginExchangeControl also adds an intermediate-format choice.
 */
package de.fenmedor.gui.tools.exchange;

import de.fenmedor.IFileDialogue;
import de.fenmedor.AppUtils;

import java.io.File;
import java.util.logging.Level;

import javax.swing.JComponent;

/**
 * Presentation of plugin directory.
 */
class PMExchangeControl extends PluginExchangeControl {

  public PMExchangeControl(PMExchangeTool tool) {
    super(tool);
  }

  /**
   * gets plugin-directory.
   */
  @Override
  protected JComponent createPresentation() {
    File pluginsDir = AppUtils.resolveJarFile(IFileDialogue.processModelerPath);
    logger.log(Level.FINE, "pluginsDir = " + pluginsDir);
    return super.createPresentation(pluginsDir);
  }

}
