/*
 * Marker type for the parameter list tool; it adds nothing to SheetTool.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation.parameters;

import de.fenmedor.gui.tools.SheetTool;

public interface ParamlistToolContract extends SheetTool {
}
