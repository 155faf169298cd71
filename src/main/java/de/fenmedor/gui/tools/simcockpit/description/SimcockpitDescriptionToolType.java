/*
 * Declares a memberless interface whose implementers carry only the contract inherited from
 * SheetTool.
 */
package de.fenmedor.gui.tools.simcockpit.description;

import de.fenmedor.gui.tools.SheetTool;

public interface SimcockpitDescriptionToolType extends SheetTool {
  // marker interface
}
