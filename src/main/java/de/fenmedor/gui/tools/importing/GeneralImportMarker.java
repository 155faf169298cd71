/*
 * Declares an empty interface extending SheetTool, so implementing it tags a tool without adding
 * any methods beyond SheetTool's own.
 */
package de.fenmedor.gui.tools.importing;

import de.fenmedor.gui.tools.SheetTool;

public abstract interface GeneralImportMarker extends SheetTool
{
}
