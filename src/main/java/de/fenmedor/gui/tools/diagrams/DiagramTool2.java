/*
 * A marker for sheet tools that adds no methods of its own.
 */
package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.gui.tools.SheetTool;

public interface DiagramTool2 extends SheetTool {
}
