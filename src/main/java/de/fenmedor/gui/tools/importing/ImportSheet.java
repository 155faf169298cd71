package de.fenmedor.gui.tools.importing;

import de.fenmedor.gui.tools.SheetTool;

/**
 * Sheet, für das Einlesen der verschiedenen Importing-Methoden.
 * 
 */
public interface ImportSheet extends SheetTool
{

}
