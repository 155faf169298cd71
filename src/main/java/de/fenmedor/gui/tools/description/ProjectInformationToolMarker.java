package de.fenmedor.gui.tools.description;

import de.fenmedor.gui.tools.SheetTool;

/**
 * Tool to show project information.
 *
 *
 */
public interface ProjectInformationToolMarker extends SheetTool {

}
