package de.fenmedor.methods.exchange;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

/**
 * The mind-map exchange component ("MindMapExchangeMethods"): imports an exchange
 * document into the current scenario and exports the scenario as one.
 */
public interface ExchangeMethods2 extends ExchangeMethods3 {

	/** Returns false when the import failed. */
	public boolean importDocument(Document document);

	/**
	 * The caller supplies the builder; the returned document holds the exported scenario.
	 */
	public Document exportDocument(DocumentBuilder builder);
}
