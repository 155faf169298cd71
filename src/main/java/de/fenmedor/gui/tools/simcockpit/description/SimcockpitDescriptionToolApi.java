/*
 * Type for the description tool; adds nothing to SheetTool.
 */
package de.fenmedor.gui.tools.simcockpit.description;

import de.fenmedor.gui.tools.SheetTool;

public interface SimcockpitDescriptionToolApi extends SheetTool {

}
