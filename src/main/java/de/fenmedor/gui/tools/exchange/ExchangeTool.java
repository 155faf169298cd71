package de.fenmedor.gui.tools.exchange;

import de.fenmedor.gui.tools.SheetTool;

/**
 *
 * Common interface of the exchange tools.
 *
 */
public interface ExchangeTool extends SheetTool {

}
