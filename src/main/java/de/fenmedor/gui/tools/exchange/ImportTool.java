package de.fenmedor.gui.tools.exchange;

/**
 * 
 * Allows import actions.
 * 
 */
public interface ImportTool extends ExchangeTool {
	
}
