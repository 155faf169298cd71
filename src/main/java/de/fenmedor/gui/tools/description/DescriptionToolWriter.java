package de.fenmedor.gui.tools.description;

import de.fenmedor.gui.tools.SheetTool;

/**
 * Interface for the {@link DescriptionTool}.
 *
 *
 */
public interface DescriptionToolWriter extends SheetTool {
    /** Force this view to write all entered values to the application core. */
    void writeAll();
}
