package de.fenmedor.gui.tools.simcockpit;

import de.fenmedor.gui.tools.SheetTool;

/**
 * The SimCockpitTool interface, tool for creating SimCockpits
 *
 */
public interface SimCockpitToolSpec extends SheetTool {
}
