/*
 * A sheet tool that builds a DiagramKitApi for a given diagram.
 */
package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.gui.tools.diagrams.kits.DiagramKitApi;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.model.elems.Diagram;

public interface DiagramKitFactory extends SheetTool {
    DiagramKitApi createKit(Diagram diagram);
}
