/*
 * Marker type for the sheet tool that edits a producer's resources.
 */
package de.fenmedor.gui.tools.aggregate;

import de.fenmedor.gui.tools.SheetTool;

public interface ProducerResourcesTool extends SheetTool {
}
