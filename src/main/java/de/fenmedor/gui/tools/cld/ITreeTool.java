/*
 * Marker type for the tree popup tool; adds nothing to SheetTool.
 */
package de.fenmedor.gui.tools.cld;

import de.fenmedor.gui.tools.SheetTool;

public interface ITreeTool extends SheetTool {
}
