/*
 * Plugin-selection sheet for mind-map exchange that lists the jar files in the directory resolved
 * from the modeler path, logging that directory at INFO level.
 */
package de.fenmedor.gui.tools.exchange;

import de.fenmedor.AppUtils;
import de.fenmedor.IFileDialogue;

import java.io.File;
import java.util.logging.Level;

import javax.swing.JComponent;

public class MindMapExchangeControl extends PluginExchangeControl {

  public MindMapExchangeControl(ExchangeTool tool) {
    super(tool);
  }

  /**
   * gets plugin-directory.
   */
  @Override
  protected JComponent createPresentation() {
    File pluginsDir = AppUtils.resolveJarFile(IFileDialogue.modelerPath);
    logger.log(Level.INFO, "pluginsDir = " + pluginsDir.getAbsolutePath());
    return super.createPresentation(pluginsDir);
  }

}
