/*
 * Adds nothing to SheetTool; it only gives import tools a common type.
 */
package de.fenmedor.gui.tools.importing;

import de.fenmedor.gui.tools.SheetTool;

public interface ImportToolContract extends SheetTool {
    
}
