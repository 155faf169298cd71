/*
 * Extends SheetTool without adding any members of its own.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.gui.tools.SheetTool;

public interface ManipulatorSheetHandler extends SheetTool 
{
}
