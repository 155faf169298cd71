/*
 * Marker type for the dummy tool, adding nothing to SheetTool.
 */
package de.fenmedor.gui.tools.dummy;

import de.fenmedor.gui.tools.SheetTool;

public interface DummyToolSpec extends SheetTool {
}
