/*
 * Declares importing data from, and exporting data to, a DOM Document; the caller supplies the
 * builder for exports.
 */
package de.fenmedor.methods.exchange;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

public interface PluginExchange {

	public boolean importData(Document source);

	public Document exportData(DocumentBuilder docBuilder);

}
