/*
 * Marker interface that adds nothing to SheetTool beyond its type.
 */
package de.fenmedor.gui.tools.cld;

import de.fenmedor.gui.tools.SheetTool;

public interface BoxPropertiesToolBase extends SheetTool {
}
