/*
 * Declares an empty subtype of ExchangeTool that adds no members of its own.
 */
package de.fenmedor.gui.tools.exchange;

public interface ExportExchangeTool extends ExchangeTool {

}
