package de.fenmedor.gui.tools.importing;

import de.fenmedor.gui.tools.SheetTool;

/**
 * General import functions.
 * 
 */
public interface ImportTool extends SheetTool
{

}
