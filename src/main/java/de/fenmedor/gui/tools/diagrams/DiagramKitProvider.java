/*
 * Tool that supplies the DiagramKit to use for a given Diagram.
 */
package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.Tool;
import de.fenmedor.gui.tools.diagrams.kits.DiagramKit;
import de.fenmedor.model.elems.Diagram;

public interface DiagramKitProvider extends Tool {

	public DiagramKit getKitFor(Diagram x);
}
