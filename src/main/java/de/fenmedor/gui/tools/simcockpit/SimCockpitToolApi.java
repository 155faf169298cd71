/*
 * Declares a type that extends SheetTool without adding any members.
 */
package de.fenmedor.gui.tools.simcockpit;

import de.fenmedor.gui.tools.SheetTool;

public interface SimCockpitToolApi extends SheetTool {

}
