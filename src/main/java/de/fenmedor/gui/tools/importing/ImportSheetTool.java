package de.fenmedor.gui.tools.importing;

import de.fenmedor.gui.tools.SheetTool;

/**
 * Sheet tool interface for import tools.
 * 
 */
public interface ImportSheetTool extends SheetTool
{
}
