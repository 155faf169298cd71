package de.fenmedor.methods.exchange;

import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;

/**
 * Methods shared by the plug-in exchange components.
 */
public interface ExchangeMethods3 {

	/**
	 * Places the box in the diagram.
	 */
	public void placeBox(Diagram diagram, Box b, boolean populateRef);
}
