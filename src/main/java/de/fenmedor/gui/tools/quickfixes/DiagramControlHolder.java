/*
 * Marks a sheet tool that can be handed the diagram control it works on from outside.
 */
package de.fenmedor.gui.tools.quickfixes;

import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.diagrams.IDiagramControl;

public interface DiagramControlHolder extends SheetTool {
    public void setDiagramControl(IDiagramControl diagramControl);
}
