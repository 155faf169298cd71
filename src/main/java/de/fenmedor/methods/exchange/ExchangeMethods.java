package de.fenmedor.methods.exchange;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

/**
 * The process-model exchange component ("PMExchangeMethods"): imports an exchange
 * document into the current scenario and exports the scenario as one.
 */
public interface ExchangeMethods extends ExchangeMethods3 {

	/** Returns false when the import failed. */
	public boolean importData(Document theDocument);

	/**
	 * The caller supplies the builder; the returned document holds the exported scenario.
	 */
	public Document createDocument(DocumentBuilder builder);
}
