/*
 * Declares an empty interface extending SheetTool, letting a tool be tagged by type while
 * inheriting only SheetTool's members.
 */
package de.fenmedor.gui.tools.importing;

import de.fenmedor.gui.tools.SheetTool;

public abstract interface SeriesImportMarker extends SheetTool
 {
 }
