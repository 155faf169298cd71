/*
 * Marker type for the discussion tool, adding nothing to SheetTool.
 */
package de.fenmedor.gui.tools.discus;

import de.fenmedor.gui.tools.SheetTool;

public interface IDiscussionTool extends SheetTool {
}
