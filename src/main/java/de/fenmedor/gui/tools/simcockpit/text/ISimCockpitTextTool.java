/*
 * Marks the sim cockpit text tool type, adding nothing to SheetTool.
 */
package de.fenmedor.gui.tools.simcockpit.text;

import de.fenmedor.gui.tools.SheetTool;

public interface ISimCockpitTextTool extends SheetTool
{
}
