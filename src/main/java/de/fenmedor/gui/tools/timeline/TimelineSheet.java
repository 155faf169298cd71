/*
 * Declares a sheet-tool subtype that inherits SheetTool and adds no members of its own.
 */
package de.fenmedor.gui.tools.timeline;

import de.fenmedor.gui.tools.SheetTool;

public interface TimelineSheet extends SheetTool
{
}
