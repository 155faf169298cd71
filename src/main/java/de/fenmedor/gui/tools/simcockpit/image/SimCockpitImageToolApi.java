/*
 * Type for the image tool; adds nothing to SheetTool.
 */
package de.fenmedor.gui.tools.simcockpit.image;

import de.fenmedor.gui.tools.SheetTool;

public interface SimCockpitImageToolApi extends SheetTool {
}
