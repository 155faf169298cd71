/*
 * Declares an empty interface extending SheetTool; implementers take on only SheetTool's contract
 * and gain no extra members.
 */
package de.fenmedor.gui.tools.importing;

import de.fenmedor.gui.tools.SheetTool;

public abstract interface RefreshImportMarker extends SheetTool
 {
 }
