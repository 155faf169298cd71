package de.fenmedor.gui.tools.exchange;

/**
 * 
 * Allows export actions.
 * 
 */
public interface ExportTool extends ExchangeTool {

}
