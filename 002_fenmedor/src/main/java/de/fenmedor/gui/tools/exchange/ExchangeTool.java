package de.fenmedor.gui.tools.exchange;

import de.fenmedor.gui.tools.GuiTool;

/**
 * 
 * Common base of the import and export tools.
 * 
 */
public interface ExchangeTool extends GuiTool {

}
