/*
 * Marker interface for help sheets, adding no members to SheetTool.
 */
package de.fenmedor.gui.tools.help;

import de.fenmedor.gui.tools.SheetTool;

public interface HelpSheet extends SheetTool
{
}
